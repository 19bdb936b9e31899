/*
 * Positive-button handler for the Bluetooth recovery prompt built in BluetoothListener. It
 * disables the adapter reached through BLEManager's scanner, then sets BLEManager's
 * force-Bluetooth-on flag, and both calls use the activity's application context.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;

import com.dormetor.app.utils.BLEManager;

class BluetoothRecoveryYesListener implements DialogInterface.OnClickListener {
    final BluetoothListener listener;

    public BluetoothRecoveryYesListener(BluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BLEManager.getInstance(listener.fragment.mActivity.getApplicationContext()).getBLEScanner(listener.fragment.mActivity.getApplicationContext()).getBluetoothAdapter().disable();
        BLEManager.getInstance(listener.fragment.mActivity.getApplicationContext()).setForceBluetoothToOn(true);
    }
}
