/*
 * Passes the app's own RTC state action to a caller's receiver through LocalBroadcastManager, so
 * only senders in this process that use LocalBroadcastManager can reach it. Register and
 * unregister share mIsRegistered, and each acts only when the flag allows.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalRtcStateChange implements IPalReceiverStateChange {

    private final Context mContext;
    private Boolean mIsRegistered = false;

    public PalRtcStateChange(Context context) {
        mContext = context;
    }

    /**
     * Register a broadcast receiver to listen for RTC state changes.
     */
    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.dormetor.app.rtcState");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);

            mIsRegistered = true;
        }
    }

    /**
     * Unregister the broadcast receiver.
     */
    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            // Unlike Context.unregisterReceiver, LocalBroadcastManager.unregisterReceiver does not
            // throw for an unknown receiver. The flag still keeps this object's state in step with
            // register.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }

}
