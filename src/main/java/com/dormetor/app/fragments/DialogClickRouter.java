/*
 * Dispatches a dialog click to one of two static handlers by kind; no fragment or target is held,
 * so those handlers work only from the dialog and button index passed in.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

public final class DialogClickRouter implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogClickRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                DeviceLinkFragment.cancelDialog(dialog, which);
                break;
            default:
                GateOptionsFragment.onChangeNameCancel(dialog, which);
                break;
        }
    }
}
