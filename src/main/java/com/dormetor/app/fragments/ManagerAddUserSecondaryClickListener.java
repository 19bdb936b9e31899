/*
 * A second click listener for the add-user fragment, choosing by kind between the option handler
 * for kind 0 and the more handler for all other kinds.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class ManagerAddUserSecondaryClickListener implements View.OnClickListener {
    public final int kind;
    public final ManagerAddUserFragment fragment;

    public ManagerAddUserSecondaryClickListener(ManagerAddUserFragment managerAddUserFragment, int n) {
        this.kind = n;
        this.fragment = managerAddUserFragment;
    }

    @Override
    public final void onClick(View view) {
        // Any value besides 0, negatives included, selects the more handler, so only two
        // behaviours are reachable.
        switch (this.kind) {
            case 0: {
                ManagerAddUserFragment.onOptionClick(this.fragment, view);
                return;
            }
        }
        ManagerAddUserFragment.onMoreClick(this.fragment, view);
    }
}
