/*
 * Forwards a compound button's checked-state change to one of two fragment handlers, chosen by the
 * kind fixed at construction, and passes the button and its new state through unchanged.
 */
package com.dormetor.app.fragments;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Fragment fragment;

    public CheckedChangeDispatcher(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean bl) {
        // Only kind 0 reaches the gates toggle handler; any other value, such as 1 or -5, falls
        // through to the map-options handler, so the stored fragment must have the matching type
        // or the cast throws ClassCastException.
        switch (this.kind) {
            case 0: {
                GatesFragment.onToggleChanged((GatesFragment)this.fragment, compoundButton, bl);
                return;
            }
        }
        GoogleMapOptionsFragment.onSwitchChanged((GoogleMapOptionsFragment)this.fragment, compoundButton, bl);
    }
}
