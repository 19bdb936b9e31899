/*
 * Routes a checked-state change to one of two fragment handlers chosen by the kind fixed at
 * construction, casting the stored fragment to the type that handler expects.
 */
package com.dormetor.app.fragments;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public final class CheckedChangeRouter implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final Fragment fragment;

    public CheckedChangeRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                AbsUserFragment.onLocalOnlyToggled((AbsUserFragment) fragment, button, checked);
                break;
            // Every kind other than 0 lands here, so the fragment must then be a
            // GateOptionsFragment or the cast throws ClassCastException.
            default:
                GateOptionsFragment.onConfirmationChecked((GateOptionsFragment) fragment, button, checked);
                break;
        }
    }
}
