/*
 * Sends the button and its checked flag to the fragment method selected by kind, with three
 * handlers of its own.
 */
package com.dormetor.app.fragments;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public final class FragmentCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;

    public final Fragment fragment;

    public FragmentCheckedListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Kind 0 needs an AbsUserFragment, kind 1 a GateOptionsFragment, and anything else a
        // GatesFragment.
        switch (kind) {
            case 0: AbsUserFragment.onAdminToggled((AbsUserFragment) fragment, compoundButton, b); break;
            case 1: GateOptionsFragment.onPinAuthChecked((GateOptionsFragment) fragment, compoundButton, b); break;
            default: GatesFragment.onFilterChip5Checked((GatesFragment) fragment, compoundButton, b);
        }
    }
}
