/*
 * Sends checked-state changes from a compound button to either the gate-options handler or the
 * gates handler, selected once by the constructor's kind.
 */
package com.dormetor.app.fragments;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public final class GateCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Fragment fragment;

    public GateCheckedChangeListener(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean bl) {
        // Only kind 0 reaches the gate-options handler; every other value goes to the gates switch
        // handler, and the fragment is cast to match, so a mismatch throws when the switch is
        // toggled.
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.onSwitchChanged((GateOptionsFragment)this.fragment, compoundButton, bl);
                return;
            }
        }
        GatesFragment.onSwitchChanged((GatesFragment)this.fragment, compoundButton, bl);
    }
}
