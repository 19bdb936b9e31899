/*
 * Forwards the dialog and button index to AbsUserFragment for kind 0, or to GatesFragment for any
 * other kind.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public final class FragmentDialogListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Fragment fragment;

    public FragmentDialogListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A fragment of the wrong class for the chosen kind raises ClassCastException on the first
        // click, not at construction.
        switch (kind) {
            case 0: AbsUserFragment.uncheckLatchOutputTwo((AbsUserFragment) fragment, dialog, which); break;
            default: GatesFragment.resetBtLockOnDialog((GatesFragment) fragment, dialog, which);
        }
    }
}
