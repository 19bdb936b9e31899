/*
 * Registers and unregisters a broadcast receiver supplied by the caller.
 */
package com.dormetor.app.interfaces;

import android.content.BroadcastReceiver;

public interface IPalReceiverStateChange {

    void register(BroadcastReceiver PmBroadcastReceiver);
    void unregister(BroadcastReceiver PmBroadcastReceiver);
}
