/*
 * Registers the caller's receiver for the Bluetooth SCO audio state updates that AudioManager
 * broadcasts, and removes it again on unregister.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalBluetoothScoReceiverStateChange implements IPalReceiverStateChange {

    private Context mContext;
    private Boolean mIsRegistered = false;

    public PalBluetoothScoReceiverStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        // While the flag is set, any further register call is skipped, even one that passes a
        // different receiver, so only the first receiver stays attached until unregister runs.
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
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
