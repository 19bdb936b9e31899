/*
 * Forwards each result value, cast to c3.i_2, to a stored GatesFragment; kind 0 picks one fragment
 * handler and any other kind picks the other.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class GatesCallbackHandler implements i0 {

    public final int kind;

    public final GatesFragment gates;

    public GatesCallbackHandler(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.gates = fragment;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0: GatesFragment.playSuccessAnimation(gates, (c3.i_2) value); break;
            default: GatesFragment.applyLoadingComposition(gates, (c3.i_2) value);
        }
    }
}
