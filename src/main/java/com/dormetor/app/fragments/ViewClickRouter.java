/*
 * Routes a view click, with the clicked view, to one of four fragment handlers chosen by kind,
 * casting the stored fragment to the type each branch needs.
 */
package com.dormetor.app.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class ViewClickRouter implements View.OnClickListener {

    public final int kind;
    public final Fragment fragment;

    public ViewClickRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GatesFragment.toggleFilterType((GatesFragment) fragment, view);
                break;
            case 1:
                GoogleMapFragment.onFabClicked((GoogleMapFragment) fragment, view);
                break;
            case 2:
                ManagerEditUserFragment.onRemoveUserClicked((ManagerEditUserFragment) fragment, view);
                break;
            // Kind 3 and any larger value reach handleMicClick, so the fragment must be an
            // RtcCallFragment or the cast throws ClassCastException.
            default:
                RtcCallFragment.handleMicClick((RtcCallFragment) fragment, view);
                break;
        }
    }
}
