/*
 * Passes each observed change for the gate-options fragment to either a flag handler or an integer
 * value handler, depending on the kind.
 */
package com.dormetor.app.fragments;

import androidx.lifecycle.Observer;

public final class GateOptionsObserver implements Observer {
    public final int kind;
    public final GateOptionsFragment fragment;

    public GateOptionsObserver(GateOptionsFragment gateOptionsFragment, int n) {
        this.kind = n;
        this.fragment = gateOptionsFragment;
    }

    @Override
    public final void onChanged(Object object) {
        // The observed value's type must match the kind: kind 0 expects a Boolean and any other
        // kind an Integer, otherwise the cast throws ClassCastException; a null value passes
        // either cast.
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.onFlagChanged(this.fragment, (Boolean)object);
                return;
            }
        }
        GateOptionsFragment.onValueChanged(this.fragment, (Integer)object);
    }
}
