/*
 * Wraps one of three gates-fragment jobs in a Runnable, fixed by the kind given at construction.
 */
package com.dormetor.app.fragments;

public final class GatesRunnable2 implements Runnable {
    public final int kind;
    public final GatesFragment fragment;

    public GatesRunnable2(GatesFragment gatesFragment, int n) {
        this.kind = n;
        this.fragment = gatesFragment;
    }

    @Override
    public final void run() {
        // Kind 0 runs the update and kind 1 the refresh; any other value, such as 2 or 7, runs the
        // check.
        switch (this.kind) {
            case 0: {
                GatesFragment.runScheduledUpdate(this.fragment);
                return;
            }
            case 1: {
                GatesFragment.runScheduledRefresh(this.fragment);
                return;
            }
        }
        GatesFragment.runScheduledCheck(this.fragment);
    }
}
