/*
 * Routes clicks to four static handlers by kind. The target is an Object, so it can be a fragment
 * or another handler object, and it is cast only when the click happens.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class OptionsClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * The kind comes before the target here, as in ClickDispatcher.
     */
    public OptionsClickDispatcher(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 2 have their own handlers; any other kind, such as 3, goes to the users
        // handler with the target cast to a users fragment.
        switch (this.kind) {
            case 0: {
                VerifyPhoneFragment$7.onSecondaryClick((VerifyPhoneFragment$7)this.target, view);
                return;
            }
            case 1: {
                GoogleMapOptionsFragment.onButtonClick((GoogleMapOptionsFragment)this.target, view);
                return;
            }
            case 2: {
                InfoFragment.onButtonClick((InfoFragment)this.target, view);
                return;
            }
        }
        UsersFragment.onButtonClick((UsersFragment)this.target, view);
    }
}
