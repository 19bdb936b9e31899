/*
 * Listens for Bluetooth adapter state changes, such as the adapter turning on or off, by
 * registering the caller's receiver on the given Context. mIsRegistered turns repeated register or
 * unregister calls into no-ops.
 */
package com.dormetor.app.implementations;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalBluetoothReceiverStateChange implements IPalReceiverStateChange {

    private final Context mContext;
    private Boolean mIsRegistered = false;

    public PalBluetoothReceiverStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(receiver, intentFilter);
            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            // The flag check matters here, because Context.unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }
}
