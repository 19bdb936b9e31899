/*
 * Registers the caller's receiver for Bluetooth headset profile connection state changes on the
 * given Context. mIsRegistered records the registration, so each direction is acted on only once
 * in a row.
 */
package com.dormetor.app.implementations;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalBluetoothStateChange implements IPalReceiverStateChange {

    private final Context mContext;
    private Boolean mIsRegistered = false;

    public PalBluetoothStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(receiver, intentFilter);
            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            // Pass the same receiver object that was registered, since Context matches
            // registrations by receiver instance.
            mContext.unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }

}
