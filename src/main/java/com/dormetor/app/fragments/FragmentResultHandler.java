/*
 * Forwards each result object to a static showSmallAnimation helper on one of two fragment
 * classes, chosen by the mode fixed at construction: 0 picks AddNewGateFragment_4 and any other
 * value picks DeviceLinkFragment, so the held fragment must match the mode.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

import c3.i0;
import c3.i_2;

public final class FragmentResultHandler implements i0 {
    public final int mode;
    public final Fragment fragment;

    public FragmentResultHandler(Fragment fragment, int i) {
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object obj) {
        int i = this.mode;
        Fragment fragment = this.fragment;
        switch (i) {
            case 0:
                AddNewGateFragment_4.showSmallAnimation((AddNewGateFragment_4) fragment, (i_2) obj);
                return;
            default:
                DeviceLinkFragment.showSmallAnimation((DeviceLinkFragment) fragment, (i_2) obj);
                return;
        }
    }
}
