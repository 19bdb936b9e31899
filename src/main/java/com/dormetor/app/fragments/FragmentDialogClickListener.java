/*
 * Dialog click listener bound to one fragment; kind decides whether the click, dialog and button
 * index go to an AbsUserFragment handler or a GatesFragment handler.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public final class FragmentDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Fragment fragment;

    public FragmentDialogClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 casts the fragment to GatesFragment.
        switch (kind) {
            case 0: AbsUserFragment.uncheckLatchOutputOne((AbsUserFragment) fragment, dialog, which); break;
            default: GatesFragment.onLanguageSelected((GatesFragment) fragment, dialog, which);
        }
    }
}
