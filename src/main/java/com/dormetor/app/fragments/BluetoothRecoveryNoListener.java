/*
 * Click handler for the recovery prompt's negative button; it only dismisses the dialog stored on
 * the fragment and leaves Bluetooth untouched.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

class BluetoothRecoveryNoListener implements DialogInterface.OnClickListener {
    final BluetoothListener listener;

    public BluetoothRecoveryNoListener(BluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.fragment.alertDialog.dismiss();
    }
}
