/*
 * Attaches the caller's receiver to the app's own start-scan action through LocalBroadcastManager.
 * It then sees only intents sent in this process with LocalBroadcastManager.sendBroadcast, not
 * system broadcasts or ones sent with Context.sendBroadcast.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalBluetoothStartScanStateChange implements IPalReceiverStateChange {

    private Context mContext;
    private Boolean mIsRegistered = false;

    public PalBluetoothStartScanStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.dormetor.app.startBleScan");
            // LocalBroadcastManager.getInstance returns one instance per process, so register and
            // unregister reach the same registry even though each call looks it up again.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        if (mIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            mIsRegistered = false;
        }
    }
}
