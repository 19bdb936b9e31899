/*
 * Sends a dialog button press to one of three static handlers by kind; holding no target, each
 * handler receives only the dialog and the button index.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

public final class DismissDialogClickRouter implements DialogInterface.OnClickListener {

    public final int kind;

    public DismissDialogClickRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AbsUserFragment.dismissDialog(dialog, which);
                break;
            case 1:
                DeviceLinkFragment.dismissDialog(dialog, which);
                break;
            // Reached for every kind other than 0 and 1.
            default:
                ManagerEditUserFragment.onCancelDialogClicked(dialog, which);
                break;
        }
    }
}
