/*
 * Wraps one of two gate-options update steps as a Runnable for code that takes one; kind 0 runs
 * the UI update and every other kind runs the state update.
 */
package com.dormetor.app.fragments;

public final class GateOptionsRunnable implements Runnable {
    public final int kind;
    public final GateOptionsFragment fragment;

    public GateOptionsRunnable(GateOptionsFragment gateOptionsFragment, int n) {
        this.kind = n;
        this.fragment = gateOptionsFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.runUiUpdate(this.fragment);
                return;
            }
        }
        GateOptionsFragment.runStateUpdate(this.fragment);
    }
}
