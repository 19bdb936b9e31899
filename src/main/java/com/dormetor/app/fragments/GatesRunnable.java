/*
 * Posts one of two GatesFragment actions on the stored fragment: kind 0 calls setLoadStatusLoading
 * and any other kind calls unlockNetOpen.
 */
package com.dormetor.app.fragments;

public final class GatesRunnable implements Runnable {

    public final int kind;

    public final GatesFragment gates;

    public GatesRunnable(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.gates = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: GatesFragment.setLoadStatusLoading(gates); break;
            default: GatesFragment.unlockNetOpen(gates);
        }
    }
}
