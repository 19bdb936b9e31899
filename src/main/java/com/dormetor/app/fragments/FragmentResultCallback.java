/*
 * Bridges two callback styles to fixed fragment types: activity results go to DeviceLinkFragment
 * and chip-group changes go to GoogleMapOptionsFragment.
 */
package com.dormetor.app.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public final class FragmentResultCallback implements ActivityResultCallback, NavigationView.a_2, ChipGroup.d_2 {

    /**
     * There is no kind field, so this single reference must be the right fragment type for
     * whichever callback is called on it.
     */
    public final Fragment fragment;

    public FragmentResultCallback(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object value) {
        DeviceLinkFragment.handleDecoderResult((DeviceLinkFragment) fragment, (ActivityResult) value);
    }

    @Override
    public final void c(ChipGroup chipGroup, ArrayList selectedIds) {
        GoogleMapOptionsFragment.onDistanceChipsChanged((GoogleMapOptionsFragment) fragment, chipGroup, selectedIds);
    }
}
