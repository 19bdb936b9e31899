/*
 * Registers the caller's receiver for the SMS Retriever API's retrieved-message broadcast, limited
 * to senders that hold SmsRetriever.SEND_PERMISSION. A flag makes repeated register or unregister
 * calls no-ops.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.dormetor.app.interfaces.IPalReceiverStateChange;
import com.google.android.gms.auth.api.phone.SmsRetriever;

public class PalSmsReceiverStateChange implements IPalReceiverStateChange {

    private Context mContext;
    private Boolean mIsRegistered = false;

    public PalSmsReceiverStateChange(Context context) {
        mContext = context;
    }

    @Override
    public void register(BroadcastReceiver receiver) {
        if (!mIsRegistered) {
            IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            // The permission argument limits who may deliver the broadcast, and the null scheduler
            // runs onReceive on the main thread.
            mContext.registerReceiver(receiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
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
