/*
 * Reacts to Bluetooth link-level connect and disconnect broadcasts to run an auto-open background
 * service while the device whose name matches the saved auto-open name is connected. onReceive
 * dispatches on the action. A matching connect, with auto-open allowed and enabled, registers an
 * adapter-state listener, cancels any pending stop and starts the service if it is not running. A
 * matching disconnect removes that listener and schedules a stop 10 seconds later on a background
 * handler thread. All state, including the singleton, the listener and the handler, is static and
 * shared by every instance, so a reconnect within the delay cancels the scheduled stop.
 */
package com.dormetor.app.broadcastreceivers;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dormetor.app.R;
import com.dormetor.app.implementations.PalBluetoothReceiverStateChange;
import com.dormetor.app.interfaces.IPalReceiverStateChange;
import com.dormetor.app.services.PalAutoOpenBeaconService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;


import timber.log.Timber;

public class BluetoothConnectionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    @Nullable
    private static BluetoothConnectionBroadcastReceiver sBluetoothConnectionBroadcastReceiver;
    /**
     * Becomes true the first time getInstance builds the singleton and is never reset in this
     * class; isRegistered reports it.
     */
    private static Boolean sIsRegistered = false;
    @Nullable
    private static IPalReceiverStateChange mBluetoothStateChange;
    @Nullable
    private static BroadcastReceiver mBluetoothBroadcastReceiver;

    /**
     * Runs the delayed stop posted on disconnect; both ACL branches clear its queue, so only the
     * most recently posted stop can still be pending.
     */
    @Nullable
    private static Handler sAutoOpenDisconnectHandler;
    @Nullable
    private static HandlerThread sBluetoothDisconnectHandlerThread;

    public BluetoothConnectionBroadcastReceiver() {
    }

    /**
     * Builds the receiver on the first call and marks it registered at that point; later calls
     * return the same object.
     */
    public static BluetoothConnectionBroadcastReceiver getInstance() {
        if (sBluetoothConnectionBroadcastReceiver == null) {
            sBluetoothConnectionBroadcastReceiver = new BluetoothConnectionBroadcastReceiver();
            sIsRegistered = true;
        }
        return sBluetoothConnectionBroadcastReceiver;
    }

    /**
     * Starts the background thread and its handler once; later calls see the non-null thread and
     * return. onReceive calls it first so the handler exists before either ACL branch uses it.
     */
    private void initHandlerThread() {
        if (sBluetoothDisconnectHandlerThread == null) {
            Timber.i("initHandlerThread: bluetoothDisconnectThread");
            sBluetoothDisconnectHandlerThread = new HandlerThread("bluetoothDisconnectThread");
            sBluetoothDisconnectHandlerThread.start();
            sAutoOpenDisconnectHandler = new Handler(
                    sBluetoothDisconnectHandlerThread.getLooper());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        initHandlerThread();
        // Broadcasts without an action or without extras are ignored entirely, so both branches
        // can read extras without a null check.
        if (intent.getAction() != null && intent.getExtras() != null) {
            String action = intent.getAction();
            BluetoothDevice bleDev;
            Preferences settings;
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Timber.i("ACTION_ACL_CONNECTED event");
                    bleDev = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // From Android 12 (API 31), reading device names needs BLUETOOTH_CONNECT;
                    // without it the receiver shows a toast and returns before touching
                    // preferences or the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Timber.i("App needs permission");
                        Toast.makeText(context, context.getString(R.string.app_need_permission),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (bleDev != null) {
                        Timber.i("ACTION_ACL_CONNECTED to: %s", bleDev.getName());
                    }
                    settings = Preferences.from(context);
                    String bleForAutoOpen = settings.getAutoOpenBleName();


                    // Any NullPointerException thrown inside this block is reported to Crashlytics
                    // rather than propagated, so the broadcast ends quietly.
                    try {
                        Timber.i("isAutoOpenAllowed: %s |\nisAutoOpenEnabled: %s |\n"
                                        + "bleDev: %s |\nautoOpenBleName: %s",
                                Preferences.from(context).isAutoOpenAllowed(),
                                DataBaseManager.getInstance().isAutoOpenEnabled(),
                                bleDev != null ? bleDev.getName() : "", bleForAutoOpen);

                        // Both the preference flag and the database flag must be true; if either
                        // is false, the connect event produces only log output.
                        if (Preferences.from(context).isAutoOpenAllowed()
                                && DataBaseManager.getInstance().isAutoOpenEnabled()) {

                            // Names are compared ignoring case, so a saved name "MyCar" matches a
                            // device reporting "MYCAR"; a device with no name never matches.
                            if (bleForAutoOpen != null && bleDev != null
                                    && bleDev.getName() != null
                                    && bleDev.getName().equalsIgnoreCase(bleForAutoOpen)) {
                                // Watches the adapter state, so the service is also stopped if
                                // Bluetooth is turned off while the device is still linked.
                                registerBluetoothRelated(context);
                                // Cancels a stop still pending from an earlier disconnect; for
                                // example, disconnecting and reconnecting 4 seconds later leaves
                                // the service running.
                                sAutoOpenDisconnectHandler.removeCallbacksAndMessages(null);

                                if (!Utils.isServiceAlive(context,
                                        PalAutoOpenBeaconService.class)) {
                                    Timber.i("Starting PalAutoOpenBeaconService");
                                    final Intent i = new Intent(context,
                                            PalAutoOpenBeaconService.class);
                                    i.setAction("startScanLocationAndBeaconService");
                                    // From Android 8 (API 26) a background start must go through
                                    // startForegroundService; older versions use plain
                                    // startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ContextCompat.startForegroundService(context, i);
                                    } else {
                                        context.startService(i);
                                    }
                                } else {
                                    Timber.i("PalAutoOpenBeaconService already started");
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        FirebaseCrashlytics.getInstance()
                                .log("Exception occurred");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Timber.i("ACTION_ACL_DISCONNECTED Event");
                    final Bundle extras = intent.getExtras();
                    bleDev = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    // Same permission gate as the connect branch; without it nothing is
                    // unregistered or scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context,
                                context.getString(R.string.app_need_permission), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (bleDev != null) {
                        Timber.i("ACTION_ACL_DISCONNECTED from: %s", bleDev.getName());
                    }
                    settings = Preferences.from(context);

                    String bleForAutoOpen2 = settings.getAutoOpenBleName();
                    // Without a saved name or a device extra, the disconnect is ignored.
                    if (bleForAutoOpen2 != null && bleDev != null) {
                        try {
                            if (bleDev.getName() != null && bleDev.getName()
                                    .equalsIgnoreCase(bleForAutoOpen2)) {

                                // Stops listening to adapter state; the next matching connect
                                // registers a fresh listener.
                                unregisterBluetoothRelated();

                                // Drops any earlier pending stop before posting the new one, so
                                // repeated disconnects restart the 10 second countdown instead of
                                // stacking stops.
                                sAutoOpenDisconnectHandler.removeCallbacksAndMessages(null);
                                // Runs on the background thread 10000 ms from now unless a
                                // matching connect clears the queue first; the stop is sent only
                                // if the service is still alive then.
                                sAutoOpenDisconnectHandler.postDelayed(() -> {
                                    stopBeaconServiceNow(context);
                                }, 10000);
                            }
                        } catch (NullPointerException e) {
                            FirebaseCrashlytics.getInstance()
                                    .log("Exception occurred");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Registers a listener that stops the service when the adapter turns off. The state-change
     * helper is created once on the application context, but the receiver is rebuilt on every call,
     * after any earlier one is unregistered, and unregisterBluetoothRelated acts on the latest one.
     */
    private void registerBluetoothRelated(Context context) {
        if (mBluetoothStateChange == null) {
            mBluetoothStateChange = new PalBluetoothReceiverStateChange(
                    context.getApplicationContext());
        }
        // Removes any previously registered receiver first, so at most one adapter-state receiver
        // is held through the helper.
        unregisterBluetoothRelated();
        mBluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra yields ERROR, which matches neither case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Utils.isServiceAlive(context,
                                PalAutoOpenBeaconService.class)) {
                            Timber.i("Stopping PalAutoOpenBeaconService from "
                                    + "STATE changed");
                            final Intent i = new Intent(context,
                                    PalAutoOpenBeaconService.class);
                            i.setAction(
                                    "stopAutoOpenService");
                            // The stop is sent as an intent carrying the stop action through
                            // startService, not through stopService.
                            context.startService(i);
                        }
                        break;
                }
            }
        };
        mBluetoothStateChange.register(mBluetoothBroadcastReceiver);
    }

    /**
     * Does nothing unless both the helper and a receiver exist; clearing the field afterwards
     * makes a second call a no-op.
     */
    private void unregisterBluetoothRelated() {
        if (mBluetoothStateChange != null && mBluetoothBroadcastReceiver != null) {
            mBluetoothStateChange.unregister(mBluetoothBroadcastReceiver);
            mBluetoothBroadcastReceiver = null;
        }
    }

    /**
     * Sends the stop action only when the service is alive and otherwise just logs; the delayed
     * disconnect task and stopAutoOpenService both use it.
     */
    private static void stopBeaconServiceNow(Context context) {
        if (Utils.isServiceAlive(context,
                PalAutoOpenBeaconService.class)) {
            Timber.i("Stopping PalAutoOpenBeaconService");
            final Intent i = new Intent(context,
                    PalAutoOpenBeaconService.class);
            i.setAction(
                    "stopAutoOpenService");
            context.startService(i);
        } else {
            Timber.i("PalAutoOpenBeaconService already stopped");
        }
    }


    /**
     * Stops at once, without the 10 second delay; it does not clear a delayed stop already pending
     * on the handler.
     */
    public static void stopAutoOpenService(Context context) {
        stopBeaconServiceNow(context);
    }


    /**
     * True once getInstance has created the singleton; nothing else in this class sets or clears
     * the flag.
     */
    public static Boolean isRegistered() {
        return sIsRegistered;
    }
}
