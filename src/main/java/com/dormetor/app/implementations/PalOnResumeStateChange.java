/*
 * Listens for the app's own skip-on-resume action, delivered in this process by
 * LocalBroadcastManager, so a sender can signal the registered receiver without a system-wide
 * broadcast.
 */
package com.dormetor.app.implementations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.interfaces.IPalReceiverStateChange;

public class PalOnResumeStateChange implements IPalReceiverStateChange {

  private Context mContext;
  private Boolean mIsRegistered = false;

  public PalOnResumeStateChange(Context context) {
    mContext = context;
  }

  @Override
  public void register(BroadcastReceiver receiver) {
    if (!mIsRegistered) {
      IntentFilter intentFilter = new IntentFilter("com.dormetor.app.skipOnResume");
      // Only intents sent through LocalBroadcastManager.sendBroadcast with this exact action reach
      // the receiver. The filter has no categories or data, so the action alone decides the match.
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
      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
      mIsRegistered = false;
    }
  }
}
