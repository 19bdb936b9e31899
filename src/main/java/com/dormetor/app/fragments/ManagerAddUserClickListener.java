/*
 * Click listener for the add-user fragment that calls its primary handler for kind 0 and its
 * secondary handler for every other kind, passing the clicked view through.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class ManagerAddUserClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Held as the concrete fragment type, so no cast happens when a click arrives.
     */
    public final ManagerAddUserFragment fragment;

    public ManagerAddUserClickListener(ManagerAddUserFragment managerAddUserFragment, int n) {
        this.kind = n;
        this.fragment = managerAddUserFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ManagerAddUserFragment.onPrimaryClick(this.fragment, view);
                return;
            }
        }
        ManagerAddUserFragment.onSecondaryClick(this.fragment, view);
    }
}
