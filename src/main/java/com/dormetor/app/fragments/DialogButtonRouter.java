/*
 * Forwards a dialog button press, with the dialog and the pressed button index, to one of three
 * handlers chosen by kind, casting the stored target to the type each handler takes.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

public final class DialogButtonRouter implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogButtonRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                GoogleMapBluetoothFragment$2.confirmExit((GoogleMapBluetoothFragment$2) target, dialog, which);
                break;
            case 1:
                GoogleMapFragment.onExitConfirmed((GoogleMapFragment) target, dialog, which);
                break;
            // Any kind above 1 goes to VerifyPhoneFragment, so its target must be that fragment or
            // the cast fails.
            default:
                VerifyPhoneFragment.onAlertDialogCancel((VerifyPhoneFragment) target, dialog, which);
                break;
        }
    }
}
