/*
 * Checked-change listener that passes the button and its new state to one of three fragment
 * handlers; kind fixes both the handler and the fragment's expected type.
 */
package com.dormetor.app.fragments;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public final class FragmentCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;

    public final Fragment target;

    public FragmentCheckListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.target = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Kind 0 needs a GateOptionsFragment, kind 1 a GatesFragment, and any other value a
        // TermsAndConditionsFragment.
        switch (kind) {
            case 0: GateOptionsFragment.onNoAuthChecked((GateOptionsFragment) target, compoundButton, b); break;
            case 1: GatesFragment.onFilterChip4Checked((GatesFragment) target, compoundButton, b); break;
            default: TermsAndConditionsFragment.onAgreementChanged((TermsAndConditionsFragment) target, compoundButton, b);
        }
    }
}
