/*
 * Drives a home-screen widget that opens one gate when tapped. updateAppWidget draws the gate
 * linked to a widget id and attaches a broadcast PendingIntent whose action depends on the device
 * type. The tap comes back to onReceive, which puts the widget into its progress state and starts
 * a Bluetooth-only open, a network-only open, or a combined open that goes through
 * TimeStampCallback and runs both channels. Results reach postWidgetClickOperation, which shows a
 * toast and restores the widget unless shouldSkipStatusUpdate hides the result of one channel of a
 * combined open. Static fields (mAction, widgetInProgress, mToast, mTranslationManager,
 * bleHandler) are shared by all instances; mCurrentEpochTime keys the combined-open record in
 * DualOpenStatusManager.
 */
package com.dormetor.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.DualOpenStatus;
import com.dormetor.app.utils.DualOpenStatusManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implementation of Home Screen Widget gates.
 */
public class PalWidget extends AppWidgetProvider {
    /**
     * Built at most once per instance in openBleDevice and posted 30 seconds after each scan
     * start; it stops the scan and returns the widget to state 1.
     */
    private Runnable bleScanStopRunnable;
    /**
     * Status store keyed by mCurrentEpochTime that holds the Bluetooth ("BT") and network
     * ("NETWORK") results of one combined open; shouldSkipStatusUpdate reads both.
     */
    final DualOpenStatusManager mDualOpenStatusManager = DualOpenStatusManager.getInstance();
    /**
     * Key of the current combined open in mDualOpenStatusManager. Zero means no combined open, and
     * shouldSkipStatusUpdate then lets every result through; the Bluetooth-only and 3g paths in
     * onReceive reset it to zero.
     */
    long mCurrentEpochTime;
    /**
     * Last state code passed to updateRemoteView; shared by all instances because it is static.
     * shouldSkipStatusUpdate treats 2 as "progress still showing".
     */
    private static int mAction;
    /**
     * Keeps openBleDevice from starting a second scan on this instance until a listener callback
     * clears it; onReceive also clears it on each broadcast.
     */
    private boolean isBluetoothOngoing;
    private AsyncTask<Void, Void, String> runningTask;
    /**
     * The toast currently shown; showToast cancels it before showing the next one, so a new
     * message replaces the old one instead of queuing behind it.
     */
    private static Toast mToast;
    /**
     * True from the moment any widget enters state 2 until one returns to state 1. While true,
     * onReceive ignores broadcasts and updateAppWidget draws gates in state 4, which has no click
     * target.
     */
    private static boolean widgetInProgress;
    /**
     * Sequences the scan start, the 2-second range check and the 30-second scan stop posted by
     * openBleDevice.
     */
    private static final Handler bleHandler = new Handler();
    /**
     * Created lazily in updateAppWidget and onReceive; TimeStampCallback reads it as well, so it
     * must be set before that callback runs.
     */
    static TranslationManager mTranslationManager;

    /**
     * Builds the tap intent for a widget. Device type code 1 maps to btOpen, 0 to 3gOpen and 4 to
     * 4gBtOpen; any other code leaves the action null, and onReceive then does nothing with the
     * tap. The extras carry the device, the relay ("2" when the second-relay setting is on, else
     * "1"), the views and the widget id.
     */
    private static PendingIntent createPendingIntent(Context context, Device device, RemoteViews views, int appWidgetId) {
        Intent intent = new Intent(context, PalWidget.class);
        switch (Utils.getDeviceType(device)) {
            case 1:
                intent.setAction("com.dormetor.app.broadcast.btOpen");
                break;
            case 0:
                intent.setAction("com.dormetor.app.broadcast.3gOpen");
                break;
            case 4:
                intent.setAction("com.dormetor.app.broadcast.4gBtOpen");
                break;
        }
        String _relayToOpen = Utils.isInSecondRelaySetting(device.getId()) ? "2" : "1";
        intent.putExtra("device", device);
        intent.putExtra("relayToOpen", _relayToOpen);
        intent.putExtra("view", views);
        intent.putExtra("appWidgetId", appWidgetId);
        // A random request code separates the PendingIntents of different widgets; with one shared
        // code, FLAG_UPDATE_CURRENT would overwrite every widget's extras with the last ones
        // built. Codes lie in 0 to 543253, so two draws can still coincide, and the later extras
        // then replace the earlier ones.
        int max = 543254;
        Random r = new Random();
        int notificationId = r.nextInt(max);
        // From Android 12 (API 31) on, a PendingIntent must declare its mutability, so
        // FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Installs a SquiDB open-helper creator bound to the given context, but only when none is set
     * yet; later calls keep the first creator. Each entry point calls it before touching
     * DataBaseManager.
     */
    private static void initDb(Context context) {
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate factoryFactory, int version) {
                    return new AndroidOpenHelper(context, name, factoryFactory, version);
                }
            });
        }
    }

    /**
     * The listener is registered before the scan starts so that results from this scan reach the
     * widget flow; the scan is also flagged as started from outside the app screens.
     */
    private static void startBleScan(Context context, BLEManager.WidgetListener listener) {
        BLEManager.getInstance(context.getApplicationContext()).setWidgetListener(listener);
        BLEManager.getInstance(context.getApplicationContext()).startScanWrapper(context);
        Utils.setBluetoothScanExternally(context, true);
    }

    /**
     * Checks the relay picked by the second-relay setting, in this order: output disabled, latch
     * active, SIM not activated (only when a SIM status exists). The first check that matches
     * shows its toast, returns the widget to state 1 and returns true so the caller stops. A
     * disabled output therefore reports the admin-lock message even when the latch is also set.
     */
    private boolean notEligibleForOpen(Context context, Device device, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String deviceName, String deviceIcon, String deviceColor, String completeDeviceId) {
        boolean latchStatus = Utils.isInSecondRelaySetting(completeDeviceId) ? device.getOutput2LatchStatus() : device.getOutput1LatchStatus();
        boolean disabled = Utils.isInSecondRelaySetting(completeDeviceId) ? device.getOutput2Disabled() : device.getOutput1Disabled();
        if (disabled) {
            showToast(context, mTranslationManager.getTranslationString("output_admin_lock_error"), Toast.LENGTH_LONG);
            updateRemoteView(context, appWidgetManager, appWidgetId, views, deviceName, deviceIcon, deviceColor, createPendingIntent(context, device, views, appWidgetId), 1);
            return true;
        } else if (latchStatus) {
            showToast(context, mTranslationManager.getTranslationString("latch_failed"), Toast.LENGTH_LONG);
            updateRemoteView(context, appWidgetManager, appWidgetId, views, deviceName, deviceIcon, deviceColor, createPendingIntent(context, device, views, appWidgetId), 1);
            return true;
        } else if (device.getSimStatus() != null && !SharedUtils.isSimActivated(device.getSimStatus())) {
            showToast(context, mTranslationManager.getTranslationString("sim_not_activated"), Toast.LENGTH_LONG);
            updateRemoteView(context, appWidgetManager, appWidgetId, views, deviceName, deviceIcon, deviceColor, createPendingIntent(context, device, views, appWidgetId), 1);
            return true;
        }
        return false;
    }

    /**
     * Sends the network open, passing mCurrentEpochTime in hex (1700000000 becomes "6553f100").
     * Every outcome except the battery-dialog branch writes a NETWORK status under that key before
     * posting. Code 3 goes with the success message, 8 with group violation, 12 with timer event
     * and 4 with failure, so shouldSkipStatusUpdate can compare it with the Bluetooth result.
     */
    final void open4gDevice(Context context, String completeDeviceId, String relayToOpen, Device device, RemoteViews views, int appWidgetId, AppWidgetManager appWidgetManager, String deviceName, String deviceIcon, String deviceColor) {
        ConnectionManager.getInstance().deviceOpenGate4G(MainApplication.applicationContext, completeDeviceId, 100, relayToOpen, Long.toHexString(mCurrentEpochTime), new Response() {
            public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
            }

            public void onFailed(Object obj) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // When the app is still under battery optimization, the dialog activity is opened
                // instead; in that branch no status is written and the widget is not restored.
                // NEW_TASK is required to start an activity from a non-activity context.
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    Intent intent = new Intent(context, HomeScreenBatteryOptimizationDialog.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4);
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_fail"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                }
            }

            public void onResponse(Object obj) {
                // On success the current local time, formatted like "05/03/2024, 14:07", goes into
                // lastOpen for relay "1" and into lastOpen2 for any other non-null relay; a null
                // relay stores nothing. The row is matched by the complete device id.
                if (((OpenGateRes) obj).isConfirmed()) {
                    initDb(context);
                    DormeTorDevice dormeTorDevice = new DormeTorDevice();
                    String format = new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(Calendar.getInstance().getTime());
                    if (relayToOpen != null) {
                        if (relayToOpen.equals("1")) {
                            dormeTorDevice.setLastOpen(format);
                        } else {
                            dormeTorDevice.setLastOpen2(format);
                        }
                    }
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(completeDeviceId), dormeTorDevice);
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 3);
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_success"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                } else if (((OpenGateRes) obj).isGroupViolation()) {
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 8);
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("3g_group_violation"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                } else if (((OpenGateRes) obj).isTimerEvent()) {
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 12);
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("timer_event_enabled"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                } else {
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4);
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_fail"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                }
            }
        });
    }

    /**
     * Runs only when no Bluetooth flow is active on this instance. It builds a listener for the
     * open result, posts the scan start, checks after 2 seconds whether the gate was found and
     * hands that flag to callback, then connects. A stop is posted for 30 seconds later.
     * TimeStampCallback uses the callback flag to decide whether the network open also runs.
     */
    final void openBleDevice(final Context context, Device device, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String deviceName, String deviceIcon, String deviceColor, String completeDeviceId, String userId, BLEManager.BluetoothScanner callback) {
        if (!isBluetoothOngoing) {
            isBluetoothOngoing = true;
            BLEManager.WidgetListener widgetListener = new BLEManager.WidgetListener() {
                public void onGateOpened(String gateId, String logReasonCode, long timeStamp) {

                    isBluetoothOngoing = false;
                    // The log operation names the relay from the gate id: "sr2" when the
                    // second-relay setting is on, else "sr1".
                    String relayToOpen = Utils.isInSecondRelaySetting(gateId) ? "sr2" : "sr1";
                    String normalizedDeviceId = Utils.deviceIdNormalizer(gateId);
                    LogBody logRecordObject = new LogBody();
                    logRecordObject.setDeviceId(normalizedDeviceId);
                    logRecordObject.setOperation(relayToOpen);
                    logRecordObject.setLogReason(Integer.parseInt(logReasonCode));
                    // A zero timestamp from the gate is replaced by local seconds plus the stored
                    // server offset; local 1000000 with offset 50 gives 1000050.
                    logRecordObject.setTime(timeStamp == 0 ? (System.currentTimeMillis() / 1000L) + (long) Preferences.from(context).getLong("timeStampLong") : timeStamp);
                    logRecordObject.setOpenBy(8);
                    Utils.getLogReasonString(Integer.parseInt(logReasonCode));
                    boolean gsmBtDeviceFrom4gBtSerialPrefix = SharedUtils.is4gBtBySerial(normalizedDeviceId);
                    // Reason codes 0 and 61 count as success. Any other code is a failure: 10, 11
                    // and 12 show group violation, 15 shows timer event, and the rest show the
                    // generic failure.
                    if (Integer.parseInt(logReasonCode) != 0 && Integer.parseInt(logReasonCode) != 61) {
                        // Only devices whose serial marks them as 4G/BT write a BT status, and
                        // mCurrentEpochTime then takes the gate's timestamp as the key.
                        if (gsmBtDeviceFrom4gBtSerialPrefix) {
                            mCurrentEpochTime = timeStamp;
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                        }
                        if (Integer.parseInt(logReasonCode) == 12 || Integer.parseInt(logReasonCode) == 11 || Integer.parseInt(logReasonCode) == 10) {
                            String logReasonCode2 = mTranslationManager.getTranslationString("3g_group_violation");
                            postWidgetClickOperation(context, logReasonCode2, device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                        } else if (Integer.parseInt(logReasonCode) == 15) {
                            String logReasonCode3 = mTranslationManager.getTranslationString("timer_event_enabled");
                            postWidgetClickOperation(context, logReasonCode3, device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                        } else {
                            postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_fail"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                        }
                    } else {
                        if (gsmBtDeviceFrom4gBtSerialPrefix) {
                            mCurrentEpochTime = timeStamp;
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 3);
                        }
                        postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_success"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                    }
                    // For 4G/BT devices the log is sent right away; other devices first fetch
                    // server time so that the log time can be corrected. Any send or fetch failure
                    // stores the log in the pending-log store under a new random UUID.
                    if (Utils.is4gBtDevice(device)) {
                        ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{logRecordObject}, new Response() {
                            public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
                            }

                            public void onFailed(Object obj) {
                                PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logRecordObject);
                            }

                            public void onResponse(Object obj) {
                            }
                        });
                        return;
                    }
                    // The user id is reduced to its digits before the request, so "u-12ab3"
                    // becomes "123".
                    ConnectionManager.getInstance().getTimeStamp(userId.replaceAll("[^0-9]", ""), new Response() {
                        public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
                        }

                        public void onFailed(Object obj) {
                            PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logRecordObject);
                        }

                        public void onResponse(Object obj) {
                            Long serverTime = Long.valueOf(((TimeStampResponse) obj).getTs());
                            // Offset = server seconds minus local seconds (server 1000050, local
                            // 1000000 gives 50). It is stored under "timeStampLong" and reused for
                            // zero gate timestamps and by TimeStampCallback.
                            Long timeOffset = Long.valueOf(serverTime.longValue() - (System.currentTimeMillis() / 1000));
                            Preferences.from(context).setLong("timeStampLong", timeOffset.longValue());
                            logRecordObject.setTime((System.currentTimeMillis() / 1000) + Preferences.from(context).getLong("timeStampLong"));
                            ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{logRecordObject}, new Response() {
                                public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
                                }

                                public void onFailed(Object obj) {
                                    PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logRecordObject);
                                }

                                public void onResponse(Object obj) {
                                }
                            });
                        }
                    });
                }

                // A BT failure status is written only when the listener passes true; the failure
                // toast goes through the skip check either way.
                public void onGateOpenFailed(boolean clearLatchDelay) {
                    isBluetoothOngoing = false;
                    if (clearLatchDelay) {
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                    }
                    postWidgetClickOperation(context, mTranslationManager.getTranslationString("open_device_fail"), device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);

                }

                // Clears the busy flag without posting any result, so the widget is restored only
                // by the 30-second stop.
                public void onResetGates() {
                    isBluetoothOngoing = false;
                    BLEManager.getInstance(context.getApplicationContext()).resetInRange();
                }
            };
            bleHandler.post(() -> startBleScan(context, widgetListener));
            // after the scan has run, connect if the gate was found in range
            bleHandler.postDelayed(() -> {
                // With a null device id nothing runs here, and callback is never invoked.
                // Otherwise the device must already have a row in the database, because the first
                // element is read without a size check.
                if (completeDeviceId != null) {
                    ArrayList<DormeTorDevice> gate = DataBaseManager.getInstance().getDevice(device);
                    boolean isInRange = gate.get(0).isInRange();
                    callback.onBluetoothScanDone(isInRange);
                    if (isInRange) {
                        SharedPreferences dataBasePreferences = context.getSharedPreferences("NoConnection", Context.MODE_PRIVATE);
                        // The counter is updated first and then read, and a connection is
                        // attempted only while it is below 5; from 5 on, the user is asked to go
                        // online first.
                        Utils.updateOfflineOpenCounter(dataBasePreferences);
                        Integer offlineCounter = Utils.getOfflineConnectionCounter(dataBasePreferences);
                        if (offlineCounter < 5) {
                            Utils.setBluetoothOpenFromWidget(context, true);
                            BLEManager.getInstance(context.getApplicationContext()).connect(context, mCurrentEpochTime, 8, gate.get(0));
                        } else {
                            String translationString = mTranslationManager.getTranslationString("establish_connection_before_continuing");
                            postWidgetClickOperation(context, translationString, device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                        }
                    } else {
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                        // Besides the range failure, the message depends on location permission:
                        // "not in range" when permitted, otherwise the permission-settings hint.
                        String translationString2 = mTranslationManager.getTranslationString(BLEManager.getInstance(context).isLocationPermitted() ? "device_not_in_range" : "location_permission_settings");
                        postWidgetClickOperation(context, translationString2, device, views, appWidgetId, appWidgetManager, deviceName, deviceIcon, deviceColor, 1);
                    }
                }
            }, 2000);
            // Created only once per instance, so it keeps the widget, views and device of the
            // first call; any later call on the same instance restores that first widget.
            if(bleScanStopRunnable == null) {
                bleScanStopRunnable = () -> {
                    BLEManager.getInstance(context.getApplicationContext()).stopScanWrapper(context);
                    Utils.setBluetoothScanExternally(context, false);
                    updateRemoteView(context, appWidgetManager, appWidgetId, views, deviceName, deviceIcon, deviceColor, createPendingIntent(context, device, views, appWidgetId), 1);
                };
            }
            // Posted on every call whatever the outcome, so the scan stops after at most 30
            // seconds and the widget is put back in state 1 even after a result was already shown.
            bleHandler.postDelayed(bleScanStopRunnable, 30000L);
        }
    }

    /**
     * All open results funnel through here. The toast and the redraw are both skipped when
     * shouldSkipStatusUpdate says this channel's result should stay hidden.
     */
    final void postWidgetClickOperation(Context context, String message, Device device, RemoteViews views, int appWidgetId, AppWidgetManager appWidgetManager, String deviceName, String deviceIcon, String deviceColor, int action) {
        if (!shouldSkipStatusUpdate()) {
            showToast(context, message, Toast.LENGTH_LONG);
            updateRemoteView(context, appWidgetManager, appWidgetId, views, deviceName, deviceIcon, deviceColor, createPendingIntent(context, device, views, appWidgetId), action);
        }
    }

    /* decides whether a result of one channel (Bluetooth or network) of a dual open is not shown */
    private boolean shouldSkipStatusUpdate() {
        // Zero means a single-channel open, so the result is always shown. A non-zero key with no
        // record is hidden.
        if (mCurrentEpochTime == 0) return false;
        if (!mDualOpenStatusManager.doesExists(mCurrentEpochTime)) return true;
        if (mDualOpenStatusManager.getManager().containsKey(mCurrentEpochTime) && mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null && mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null &&
                mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null && mDualOpenStatusManager.getManager().get(mCurrentEpochTime).isBtStarted() &&
                mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null && mDualOpenStatusManager.getManager().get(mCurrentEpochTime).isNetworkStarted()) {

            // Both channels have started. Trace: BT 4, network 3 with mAction 2 gives different
            // states and a success while in progress, so it is shown. Once that redraw sets
            // mAction to 1, a later result is hidden: matching states are hidden outright, and any
            // remaining 1 or 4 is hidden as well. States not covered fall through and are shown.
            int bleState = mDualOpenStatusManager.getManager().get(mCurrentEpochTime).getBtStatus();
            int _4gState = mDualOpenStatusManager.getManager().get(mCurrentEpochTime).getNetworkStatus();

            /*both channels failed while the widget shows progress*/
            if (bleState == 4 && _4gState == 4 && mAction == 2) return false;

            /*both channels reported the same status*/
            if (bleState == _4gState) return true;

            /*one channel succeeded while the widget shows progress*/
            if ((bleState == 3 || _4gState == 3) && mAction == 2) return false;

            if (bleState == 1 || _4gState == 1) return true;

            if (bleState == 4 || _4gState == 4) return true;
        }
        return false;
    }

    private void showGateEstablishInternet(Context context) {
        Toast.makeText(context, mTranslationManager.getTranslationString("establish_connection_before_continuing"), Toast.LENGTH_LONG).show();
    }

    private void showGateNotInRange(Context context) {
        Toast.makeText(context, mTranslationManager.getTranslationString("device_not_in_range"), Toast.LENGTH_LONG).show();
    }

    /**
     * Static redraw for one widget id from the database row linked to it. With no row or a null
     * device id, the widget shows the error state 3, which has no click target. Otherwise it draws
     * the gate name, icon and color in state 1, or in state 4 while another widget is in progress,
     * so a second open cannot start.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ArrayList<DormeTorDevice> gateList = DataBaseManager.getInstance().gateByWidgetId(appWidgetId);
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(context);
        }
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.pal_widget_new);
        if (gateList == null || gateList.size() == 0) {
            updateRemoteView(context, appWidgetManager, appWidgetId, remoteView, null, null, null, null, 3);
            return;
        }
        String deviceId = gateList.get(0).getDeviceId();
        if (deviceId == null) {
            updateRemoteView(context, appWidgetManager, appWidgetId, remoteView, null, null, null, null, 3);
            return;
        }
        String deviceName = gateList.get(0).getDisplayName();
        String widgetIcon = "";
        String widgetColor = "";
        Device device = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(gateList.get(0));
        Intent intent = new Intent(context, PalWidget.class);
        switch (Utils.getDeviceType(device)) {
            case 1:
                intent.setAction("com.dormetor.app.broadcast.btOpen");
                break;
            case 0:
                intent.setAction("com.dormetor.app.broadcast.3gOpen");
                break;
            case 4:
                intent.setAction("com.dormetor.app.broadcast.4gBtOpen");
                break;
        }

        Pair<String, String> defaultAndErrorIcon = Utils.getDefaultIconAndColor(device);
        if (Utils.isInSecondRelaySetting(deviceId)) {
            // Null or empty icon and color values fall back to the device defaults; the nested
            // color ternary also reduces to "null or empty gives the default", so "" becomes the
            // default color and "#FF0000" is kept.
            widgetIcon = device.getOutput2Icon() == null || device.getOutput2Icon().equals("") ? defaultAndErrorIcon.first : device.getOutput2Icon();
            widgetColor = device.getOutput2Color() == null || (device.getOutput2Color().equals("") ? "" : device.getOutput2Color()).equals("") ? defaultAndErrorIcon.second : device.getOutput2Color();
        } else {
            widgetIcon = device.getOutput1Icon() == null || device.getOutput1Icon().equals("") ? defaultAndErrorIcon.first : device.getOutput1Icon();
            widgetColor = device.getOutput1Color() == null || (device.getOutput1Color().equals("") ? "" : device.getOutput1Color()).equals("") ? defaultAndErrorIcon.second : device.getOutput1Color();
        }
        updateRemoteView(context, appWidgetManager, appWidgetId, remoteView, deviceName, widgetIcon, widgetColor, createPendingIntent(context, device, remoteView, appWidgetId), widgetInProgress ? 4 : 1);
    }

    /**
     * Applies one of four states and always pushes the views at the end: 2 shows progress, 1 shows
     * the gate and is clickable, 3 shows the error text and is not clickable, 4 shows the gate
     * without a click target. Any other code only records mAction and pushes the views unchanged.
     */
    private static void updateRemoteView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, String text, String icon, String color, PendingIntent pendingIntent, int action) {
        mAction = action;
        switch (action) {
            case 2:
                // Setting the flag before redrawing the other widgets makes their updateAppWidget
                // calls pick state 4. The progress bar is indeterminate, so 100 and 0 are ignored.
                widgetInProgress = true;
                remoteViews.setViewVisibility(R.id.widgetInactive, View.INVISIBLE);
                remoteViews.setProgressBar(R.id.widget_progressBar, 100, 0, true);
                remoteViews.setViewVisibility(R.id.progressBar_container, View.VISIBLE);
                remoteViews.setTextViewText(R.id.appwidget_text, text);
                remoteViews.setOnClickPendingIntent(R.id.widgetIcon, pendingIntent);

                /*tell other view widgets to update*/
                Utils.updateAllWidgetsExceptCurrent(context, appWidgetId);
                break;
            case 1:
                remoteViews.setViewVisibility(R.id.widgetInactive, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar_container, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.appwidget_text, text);
                remoteViews.setTextColor(R.id.appwidget_text, context.getResources().getColor(R.color.white));
                remoteViews.setOnClickPendingIntent(R.id.widgetIcon, pendingIntent);
                remoteViews.setImageViewResource(R.id.widgetIcon, SharedUtils.getGateDrawable(icon));
                // Color.parseColor throws for text it cannot parse, so state 1 and state 4 need a
                // valid color string.
                remoteViews.setInt(R.id.widgetColor, "setColorFilter", Color.parseColor(color));
                // Only the step out of progress redraws the other widgets, and since the flag is
                // now false they come back in state 1.
                if(widgetInProgress) {
                    widgetInProgress = false;
                    Utils.updateAllWidgetsExceptCurrent(context, appWidgetId);
                }
                break;
            case 3:
                remoteViews.setViewVisibility(R.id.progressBar_container, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widgetInactive, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.widgetIcon, null);
                remoteViews.setTextViewText(R.id.appwidget_text, mTranslationManager.getTranslationString("widget_error"));
                remoteViews.setTextColor(R.id.appwidget_text, context.getResources().getColor(R.color.gate_red));
                break;
            case 4:
                remoteViews.setViewVisibility(R.id.widgetInactive, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar_container, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.appwidget_text, text);
                remoteViews.setTextColor(R.id.appwidget_text, context.getResources().getColor(R.color.white));
                remoteViews.setOnClickPendingIntent(R.id.widgetIcon, null);
                remoteViews.setImageViewResource(R.id.widgetIcon, SharedUtils.getGateDrawable(icon));
                remoteViews.setInt(R.id.widgetColor, "setColorFilter", Color.parseColor(color));
                break;
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Same icon and color fallback as updateAppWidget, but the relay is chosen from
     * device.getId().
     */
    public Pair<String, String> getDeviceIconAndColor(Device device) {
        Pair<String, String> errorIconAndColor = Utils.getDefaultIconAndColor(device);
        String icon, color;
        if (Utils.isInSecondRelaySetting(device.getId())) {
            icon = device.getOutput2Icon() == null || device.getOutput2Icon().equals("") ? errorIconAndColor.first : device.getOutput2Icon();
            color = device.getOutput2Color() == null || (device.getOutput2Color().equals("") ? "" : device.getOutput2Color()).equals("") ? errorIconAndColor.second : device.getOutput2Color();
        } else {
            icon = device.getOutput1Icon() == null || device.getOutput1Icon().equals("") ? errorIconAndColor.first : device.getOutput1Icon();
            color = device.getOutput1Color() == null || (device.getOutput1Color().equals("") ? "" : device.getOutput1Color()).equals("") ? errorIconAndColor.second : device.getOutput1Color();
        }
        return new Pair<>(icon, color);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize simply redraws the widget from the database.
        initDb(context);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Unlinks each deleted widget id from its gate; ids with no linked gate are skipped.
        initDb(context);
        for (int appWidgetId : appWidgetIds) {
            ArrayList<DormeTorDevice> gate = DataBaseManager.getInstance().gateByWidgetId(appWidgetId);
            if (gate.size() == 0) {
                continue;
            }
            DataBaseManager.getInstance().deleteWidgetFromGate(context, gate.get(0).getDeviceId(), appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While any widget is in progress, every broadcast is dropped here, including those the
        // default branch would pass to super.onReceive.
        if(widgetInProgress) return;
        isBluetoothOngoing = false;
        initDb(context);
        String completeUserId = Preferences.from(context).getString("userId");
        if (intent.getAction() != null) {
            String completeDeviceId = "";
            String relayToOpen = null;
            RemoteViews views = null;
            String widgetIcon = "";
            String widgetColor = "";
            String gateName="";
            String action = intent.getAction();
            if (mTranslationManager == null)
                mTranslationManager = TranslationManager.getInstance(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetId = -1;
            Device device = null;
            // Without extras, the id stays -1 and device stays null. With extras but no
            // "appWidgetId", getInt returns 0.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                device = bundle.getParcelable("device");
                completeDeviceId = device != null ? device.getId() : "";
                relayToOpen = bundle.getString("relayToOpen");
                views = bundle.getParcelable("view");
                appWidgetId = bundle.getInt("appWidgetId");
            }
            // The progress state is drawn before dispatching, and only when the intent carried
            // views. Icon, color and name stay empty when the device is missing.
            if (views != null) {
                if(device != null) {
                    Pair<String, String> iconAndColor = getDeviceIconAndColor(device);
                    widgetIcon = iconAndColor.first;
                    widgetColor = iconAndColor.second;
                    gateName=device.getDisplayName();
                }
                updateRemoteView(context, appWidgetManager, appWidgetId, views, gateName, widgetIcon, widgetColor, null, 2);
            }

            switch (action) {
                case "com.dormetor.app.broadcast.btOpen":
                    // Single-channel paths reset the key to zero so every result is shown. This
                    // branch does not check device for null before using it.
                    mCurrentEpochTime=0;
                    initDb(context);
                    openBleDevice(context, device, appWidgetManager, appWidgetId, views, gateName, widgetIcon, widgetColor, completeDeviceId, completeUserId, scanDone -> {});
                    break;
                case "com.dormetor.app.broadcast.4gBtOpen":
                    if (completeDeviceId == null || device == null) break;
                    // After a failed check, return has the same effect as break, because nothing
                    // follows the switch.
                    if(notEligibleForOpen(context, device, appWidgetManager, appWidgetId, views, gateName, widgetIcon, widgetColor, completeDeviceId)) return;
                    // The network work runs on a new single-thread executor. The values are copied
                    // into effectively final locals because the lambda can only capture those.
                    Executor executor1 = Executors.newSingleThreadExecutor();
                    Device openDevice = device;
                    RemoteViews openViews = views;
                    int openAppWidgetId = appWidgetId;
                    String openGateName = gateName;
                    String openWidgetIcon = widgetIcon;
                    String openWidgetColor = widgetColor;
                    String openDeviceId = completeDeviceId;
                    String openRelayToOpen = relayToOpen;
                    executor1.execute(() -> syncTimeAndOpen(context, openDevice, appWidgetManager, openAppWidgetId, openViews, openGateName, openWidgetIcon, openWidgetColor, openDeviceId, openRelayToOpen, completeUserId));
                    break;
                case "com.dormetor.app.broadcast.3gOpen":
                    mCurrentEpochTime=0;
                    if (completeDeviceId == null || device == null) break;
                    if(notEligibleForOpen(context, device, appWidgetManager, appWidgetId, views, gateName, widgetIcon, widgetColor, completeDeviceId)) return;
                    RemoteViews finalViews = views;
                    String finalCompleteDeviceId = completeDeviceId;
                    Device finalDevice = device;
                    AppWidgetManager finalAppWidgetManager = appWidgetManager;
                    int finalAppWidgetId = appWidgetId;
                    String finalGateName = gateName;
                    Executor executor = Executors.newSingleThreadExecutor();
                    String finalWidgetIcon3 = widgetIcon;
                    String finalWidgetColor3 = widgetColor;
                    String finalRelayToOpen = relayToOpen;
                    // The 3g path writes no dual status, so with the key at zero each result is
                    // shown.
                    executor.execute(() -> open3gDevice(completeUserId, context, finalCompleteDeviceId, finalRelayToOpen, finalDevice, finalViews, finalAppWidgetId, finalAppWidgetManager, finalGateName, finalWidgetIcon3, finalWidgetColor3));
                    break;
                default:
                    super.onReceive(context, intent);
            }
        }
    }

    /**
     * Fetches server time; TimeStampCallback then sets the combined-open key and starts the
     * Bluetooth and network opens.
     */
    private void syncTimeAndOpen(Context context, Device device, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String deviceName, String deviceIcon, String deviceColor, String completeDeviceId, String relayToOpen, String completeUserId) {
        ConnectionManager.getInstance().getTimeStamp(completeUserId.replaceAll("[^0-9]", ""), new TimeStampCallback(this, context, device,appWidgetManager, appWidgetId,views, deviceName, deviceIcon, deviceColor, completeDeviceId, completeUserId, relayToOpen));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws every listed widget id from its linked gate.
        initDb(context);
        for (int i : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Network-only open: fetch server time, store the offset, then send the open. A failed time
     * fetch reports failure without sending any open. The widget is restored to state 1 before the
     * result toast.
     */
    private void open3gDevice(String completeUserId, Context context, String finalCompleteDeviceId, String finalRelayToOpen, Device finalDevice, RemoteViews finalExpandedView, int finalWidgetId, AppWidgetManager appWidgetManager, String finalGateName, String finalWidgetIcon, String finalWidgetColor) {
        ConnectionManager.getInstance().getTimeStamp(completeUserId.replaceAll("[^0-9]", ""), new Response() {
            public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
            }

            public void onFailed(Object obj) {
                updateRemoteView(context, appWidgetManager, finalWidgetId, finalExpandedView, finalGateName, finalWidgetIcon, finalWidgetColor, createPendingIntent(context, finalDevice, finalExpandedView, finalWidgetId), 1);
                showToast(context, mTranslationManager.getTranslationString("open_device_fail"), Toast.LENGTH_LONG);
            }

            public void onResponse(Object obj) {
                Long serverTime = Long.valueOf(((TimeStampResponse) obj).getTs());
                Long timeOffset = Long.valueOf(serverTime.longValue() - (System.currentTimeMillis() / 1000));
                Preferences.from(context).setLong("timeStampLong", timeOffset.longValue());
                ConnectionManager.getInstance().deviceOpenGate3G(MainApplication.applicationContext, finalCompleteDeviceId, 100, finalRelayToOpen, new Response() {
                    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
                    }

                    public void onFailed(Object obj) {
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // Unlike open4gDevice, the failure is still shown after the battery dialog
                        // opens.
                        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                            Intent intent = new Intent(context, HomeScreenBatteryOptimizationDialog.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        updateRemoteView(context, appWidgetManager, finalWidgetId, finalExpandedView, finalGateName, finalWidgetIcon, finalWidgetColor, createPendingIntent(context, finalDevice, finalExpandedView, finalWidgetId), 1);
                        showToast(context, mTranslationManager.getTranslationString("open_device_fail"), Toast.LENGTH_LONG);
                    }

                    public void onResponse(Object obj) {
                        updateRemoteView(context, appWidgetManager, finalWidgetId, finalExpandedView, finalGateName, finalWidgetIcon, finalWidgetColor, createPendingIntent(context, finalDevice, finalExpandedView, finalWidgetId), 1);
                        if (((OpenGateRes) obj).isConfirmed()) {
                            initDb(context);
                            DormeTorDevice dormeTorDevice = new DormeTorDevice();
                            String date = new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(Calendar.getInstance().getTime());
                            if (finalRelayToOpen != null) {
                                if (finalRelayToOpen.equals("1")) {
                                    dormeTorDevice.setLastOpen(date);
                                } else {
                                    dormeTorDevice.setLastOpen2(date);
                                }
                            }
                            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(finalCompleteDeviceId), dormeTorDevice);
                            showToast(context, mTranslationManager.getTranslationString("open_device_success"), Toast.LENGTH_LONG);
                        } else if (((OpenGateRes) obj).isGroupViolation()) {
                            showToast(context, mTranslationManager.getTranslationString("3g_group_violation"), Toast.LENGTH_LONG);
                        } else {
                            showToast(context, mTranslationManager.getTranslationString("open_device_fail"), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts to the main looper because callers run on executor and network callback threads; the
     * previous toast is cancelled first.
     */
    public void showToast(Context context, CharSequence text, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(context, text, duration);
            mToast.show();
        });
    }
}
