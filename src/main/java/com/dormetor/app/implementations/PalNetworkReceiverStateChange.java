/*
 * Registers the caller's receiver for ConnectivityManager.CONNECTIVITY_ACTION, the system
 * broadcast sent when network connectivity changes, and removes it on unregister.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalNetworkReceiverStateChange  implements IPalReceiverStateChange {

    private final Context mContext;
    private Boolean mIsRegistered = false;

    public PalNetworkReceiverStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        // Both methods share one plain flag, so the class tracks one registration at a time: a
        // second register is skipped until unregister clears the flag.
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(receiver, intentFilter);

            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            mContext.unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }

}
