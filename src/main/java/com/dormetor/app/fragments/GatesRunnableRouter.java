/*
 * Runnable that, when run, invokes one of three static GatesFragment actions on the stored
 * fragment, chosen by kind; kind 2 and any larger value fall through to setLoadStatusReady.
 */
package com.dormetor.app.fragments;

public final class GatesRunnableRouter implements Runnable {

    public final int kind;
    public final GatesFragment fragment;

    public GatesRunnableRouter(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GatesFragment.applyTermsTransition(fragment);
                break;
            case 1:
                GatesFragment.finishHostActivity(fragment);
                break;
            default:
                GatesFragment.setLoadStatusReady(fragment);
                break;
        }
    }
}
