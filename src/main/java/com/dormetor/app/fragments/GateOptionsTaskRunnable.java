/*
 * Packages a gate-options task as a Runnable, running the pending task for kind 0 and the
 * follow-up task for any other kind, each on the fragment captured at construction.
 */
package com.dormetor.app.fragments;

public final class GateOptionsTaskRunnable implements Runnable {
    public final int kind;
    public final GateOptionsFragment fragment;

    public GateOptionsTaskRunnable(GateOptionsFragment gateOptionsFragment, int n) {
        this.kind = n;
        this.fragment = gateOptionsFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.runPendingTask(this.fragment);
                return;
            }
        }
        GateOptionsFragment.runFollowUpTask(this.fragment);
    }
}
