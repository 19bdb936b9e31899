/*
 * Click listener bound to one fragment that forwards the clicked view to AbsUserFragment,
 * GateOptionsFragment or GoogleAssistantFragment, depending on kind.
 */
package com.dormetor.app.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentViewClickListener implements View.OnClickListener {

    public final int kind;

    public final Fragment fragment;

    public FragmentViewClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Any kind other than 0 or 1 casts the fragment to GoogleAssistantFragment.
        switch (kind) {
            case 0: AbsUserFragment.onSearchResetClick((AbsUserFragment) fragment, view); break;
            case 1: GateOptionsFragment.onRemoveMeClick((GateOptionsFragment) fragment, view); break;
            default: GoogleAssistantFragment.openTutorials((GoogleAssistantFragment) fragment, view);
        }
    }
}
