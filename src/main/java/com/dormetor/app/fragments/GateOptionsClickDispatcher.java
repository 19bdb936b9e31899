/*
 * Turns a click into a call on one of two gate-options handlers: kind 0 picks the primary action
 * and any other kind the secondary one.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class GateOptionsClickDispatcher implements View.OnClickListener {
    public final int kind;
    /**
     * Typed as the gate-options fragment, so unlike the generic dispatchers no cast is needed when
     * a click arrives.
     */
    public final GateOptionsFragment fragment;

    public GateOptionsClickDispatcher(GateOptionsFragment gateOptionsFragment, int n) {
        this.kind = n;
        this.fragment = gateOptionsFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.onPrimaryClick(this.fragment, view);
                return;
            }
        }
        GateOptionsFragment.onSecondaryClick(this.fragment, view);
    }
}
