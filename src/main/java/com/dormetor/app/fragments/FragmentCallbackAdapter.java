/*
 * Adapts one fragment to several callback interfaces at once; for each interface method, kind
 * decides which fragment handler receives the call and which type the fragment is cast to.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.interfaces.IPalCountryList;
import com.google.android.material.chip.ChipGroup;

import gj.b_2;

import java.util.ArrayList;

public final class FragmentCallbackAdapter
        implements b_2, ChipGroup.d_2, p6.a_2.a_3, IPalCountryList {

    public final int kind;

    public final Fragment fragment;

    public FragmentCallbackAdapter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void a(Object value) {
        // Kind 0 treats value as a String for an AbsUserFragment. Any other kind treats it as Void
        // for an RtcCallFragment.
        switch (kind) {
            case 0:
                AbsUserFragment.postOnMainThread((AbsUserFragment) fragment, (String) value);
                break;
            default:
                RtcCallFragment.handleHangupClick((RtcCallFragment) fragment, (Void) value);
        }
    }

    @Override
    public final void c(ChipGroup group, ArrayList value) {
        // This switch tests for kind 1, not 0: kind 1 goes to GatesFragment and every other kind,
        // including 0, goes to GoogleMapOptionsFragment.
        switch (kind) {
            case 1:
                GatesFragment.onFilterChipsChecked((GatesFragment) fragment, group, value);
                break;
            default:
                GoogleMapOptionsFragment.onConfirmChipsChanged((GoogleMapOptionsFragment) fragment, group, value);
        }
    }

    @Override
    public final void onCountryChosen(CountryDetails countryDetails) {
        // Ignores kind, so the fragment must be a ManagerAddUserFragment whenever this adapter is
        // used as a country listener.
        ManagerAddUserFragment.onCountrySelected((ManagerAddUserFragment) fragment, countryDetails);
    }
}
