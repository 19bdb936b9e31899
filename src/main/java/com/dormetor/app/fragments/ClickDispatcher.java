/*
 * Routes a view click to one of seven static handlers picked by the kind given to the constructor,
 * passing on the stored target and the clicked view. The target is typed Object, so one listener
 * class can serve fragments and other handler objects alike.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * The kind comes first and the target second, the reverse of the fragment-based listeners in
     * this package.
     */
    public ClickDispatcher(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 5 each return after their own handler; any other kind, such as 6, reaches the
        // verify-phone handler below. A target whose class does not match its kind fails the cast
        // with ClassCastException when the click happens, not at construction.
        switch (this.kind) {
            case 0: {
                VerifyPhoneFragment$7.onPrimaryClick((VerifyPhoneFragment$7)this.target, view);
                return;
            }
            case 1: {
                AbsUserFragment.onButtonClick((AbsUserFragment)this.target, view);
                return;
            }
            case 2: {
                GoogleMapBluetoothFragment.onButtonClick((GoogleMapBluetoothFragment)this.target, view);
                return;
            }
            case 3: {
                ManagerEditUserFragment.onActionClick((ManagerEditUserFragment)this.target, view);
                return;
            }
            case 4: {
                RtcCallFragment.onButtonClick((RtcCallFragment)this.target, view);
                return;
            }
            case 5: {
                RtcIncomingCallFragment.onButtonClick((RtcIncomingCallFragment)this.target, view);
                return;
            }
        }
        VerifyPhoneFragment.onButtonClick((VerifyPhoneFragment)this.target, view);
    }
}
