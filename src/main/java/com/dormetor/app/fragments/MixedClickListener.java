/*
 * Lets one click listener class serve two fragment types: kind 0 calls the gate-options option
 * handler and every other kind calls the edit-user option handler.
 */
package com.dormetor.app.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class MixedClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public MixedClickListener(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The fragment is cast only after the kind is read, so a fragment of the wrong type fails
        // with ClassCastException on the first click rather than at construction.
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.onOptionClick((GateOptionsFragment)this.fragment, view);
                return;
            }
        }
        ManagerEditUserFragment.onOptionClick((ManagerEditUserFragment)this.fragment, view);
    }
}
