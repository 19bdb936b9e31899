/*
 * Dispatches a dialog click to one of three static handlers by kind; it holds no target, so each
 * handler receives only the dialog and the pressed button index.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

public final class SimpleDialogClickRouter implements DialogInterface.OnClickListener {

    public final int kind;

    public SimpleDialogClickRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                GoogleMapBluetoothFragment$2.cancelDialog(dialog, which);
                break;
            case 1:
                GoogleMapFragment.cancelDialog(dialog, which);
                break;
            default:
                UsersFragment.dismissDialog(dialog, which);
                break;
        }
    }
}
