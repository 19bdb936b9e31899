/*
 * Defers one of two gates-fragment jobs as a Runnable: kind 0 runs the delayed update and every
 * other kind runs the delayed check, on the fragment passed in.
 */
package com.dormetor.app.fragments;

public final class GatesTaskRunnable implements Runnable {
    public final int kind;
    public final GatesFragment fragment;

    public GatesTaskRunnable(GatesFragment gatesFragment, int n) {
        this.kind = n;
        this.fragment = gatesFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GatesFragment.runDelayedUpdate(this.fragment);
                return;
            }
        }
        GatesFragment.runDelayedCheck(this.fragment);
    }
}
