/*
 * Watches for location provider changes, such as GPS or network location being switched on or off,
 * by registering the caller's receiver on the given Context. mIsRegistered keeps register and
 * unregister from running twice in a row.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalLocationReceiverStateChange implements IPalReceiverStateChange {

    private Context mContext;
    private Boolean mIsRegistered = false;

    public PalLocationReceiverStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            // Android reports a receiver as leaked when it was registered on an Activity Context
            // that is destroyed without a matching unregister.
            mContext.registerReceiver(receiver, intentFilter);

            mIsRegistered = true;
        }
    }

    /**
     * Unregister the broadcast receiver.
     */
    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            mContext.unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }
}
