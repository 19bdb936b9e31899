/*
 * Routes a view click to a GatesFragment or GoogleMapOptionsFragment handler picked by kind,
 * passing the Chip captured at construction along with the clicked view.
 */
package com.dormetor.app.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

public final class ChipClickRouter implements View.OnClickListener {

    public final int kind;
    public final Fragment fragment;
    public final Chip chip;

    public ChipClickRouter(Fragment fragment, Chip chip, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.chip = chip;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GatesFragment.onUserNameChipClick((GatesFragment) fragment, chip, view);
                break;
            // Reached for every kind except 0; a fragment that is not a GoogleMapOptionsFragment
            // makes this cast throw ClassCastException.
            default:
                GoogleMapOptionsFragment.onSaveClicked((GoogleMapOptionsFragment) fragment, chip, view);
                break;
        }
    }
}
