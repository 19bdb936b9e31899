/*
 * Registers and unregisters one broadcast receiver for the fetch-user-image action through
 * LocalBroadcastManager, so delivery stays inside the app process. A flag records whether a
 * registration is active and turns repeated register or unregister calls into no-ops. Callers
 * should pair each register with an unregister using the same receiver.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers one receiver for the "com.dormetor.app.fetchUserImage" action with LocalBroadcastManager.
 */
public class PalUserImageStateChange implements IPalReceiverStateChange {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    PROPERTIES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Boolean mIsRegistered = false;
    private Context mContext;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                    CONSTRUCTOR
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public PalUserImageStateChange(Context pmContext)
    {
        mContext = pmContext;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///                                       LOGIC
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void register(BroadcastReceiver PmBroadcastReceiver)
    {
        // While the flag is set, a second register call is skipped even with a different receiver,
        // so only the first receiver stays registered.
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.dormetor.app.fetchUserImage");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(PmBroadcastReceiver, intentFilter);
            mIsRegistered = true;
        }
    }

    @Override
    public void unregister(BroadcastReceiver PmBroadcastReceiver)
    {
        if (mIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(PmBroadcastReceiver);
            // Clearing the flag lets a later register call register again.
            mIsRegistered = false;
        }
    }
}
