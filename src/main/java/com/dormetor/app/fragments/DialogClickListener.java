/*
 * Dialog button listener that routes a click, with its dialog and button index, to one of three
 * static handlers chosen by kind.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // For kind 1 the target is a Runnable rather than a fragment, so each branch's cast must
        // match what the constructor received.
        switch (kind) {
            case 0: GatesFragment$11.invokeLatchOnGate5((GatesFragment$11) target, dialogInterface, i); break;
            case 1: GateOptionsFragment.onPinDialogCancel((Runnable) target, dialogInterface, i); break;
            default: GateOptionsFragment.onRemoveUserConfirmed((GateOptionsFragment) target, dialogInterface, i);
        }
    }
}
