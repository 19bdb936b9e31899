/*
 * Registers one BroadcastReceiver with the app-local LocalBroadcastManager for the
 * numberOfBleDevices action, and unregisters it again. A flag makes repeated register or
 * unregister calls do nothing.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalNumberOfBluetoothDevicesStateChange implements IPalReceiverStateChange {
    private Context mContext;
    /**
     * The flag does not record which receiver was registered. So a second receiver passed to
     * register while one is active is ignored, and unregister removes whatever receiver it is
     * given.
     */
    private Boolean mIsRegistered = false;

    public PalNumberOfBluetoothDevicesStateChange(Context context)
    {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver)
    {
        if (!mIsRegistered) {
            IntentFilter newIntentFilter = new IntentFilter("com.dormetor.app.numberOfBleDevices");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    receiver,
                    newIntentFilter);
            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver receiver)
    {
        if (mIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }
}
