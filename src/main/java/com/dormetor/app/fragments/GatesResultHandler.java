/*
 * Casts each value to c3.i_2 and sends it, with the stored GatesFragment, to playLoadingAnimation
 * for kind 0 or setLoadingComposition otherwise.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class GatesResultHandler implements i0 {

    public final int kind;

    public final GatesFragment gates;

    public GatesResultHandler(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.gates = fragment;
    }

    @Override
    public final void onResult(Object composition) {
        switch (kind) {
            case 0: GatesFragment.playLoadingAnimation(gates, (c3.i_2) composition); break;
            default: GatesFragment.setLoadingComposition(gates, (c3.i_2) composition);
        }
    }
}
