/*
 * Runs a started Android service that watches location updates and picks the nearest auto-open
 * device from the local database. Once the phone is close enough, or a timer runs out, it tries to
 * open that device over Bluetooth and, after the device is seen in range, over the network as
 * well. It reports every stage on one notification with id 50. onStartCommand dispatches on the
 * intent action and stores it in mCurrentService, which the scan, stop and location code later
 * consult; the service sends intents to itself to move between the location-watching and opening
 * stages. Each open attempt is keyed by mCurrentEpochTime in the shared DualOpenStatusManager,
 * where Bluetooth ("BT") and "NETWORK" results are recorded and later read to choose notifications
 * and retry delays. Timing runs on Handlers whose pending work is cleared when the service stops.
 */
package com.dormetor.app.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.DualOpenStatus;
import com.dormetor.app.utils.DualOpenStatusManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.Preferences;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.GeoFence;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.yahoo.squidb.data.SquidDatabase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import l0.m_2;

import nf.b_2;

import timber.log.Timber;

import v0.c_2;

/**
 * Never bound (onBind returns null); it is driven only by startService or startForegroundService
 * with one of the action constants below, and keeps its state in instance fields between those
 * calls.
 */
public class PalAutoOpenService extends Service {

    /**
     * Intent actions understood by onStartCommand; a second intent with the same action as the one
     * currently stored in mCurrentService is ignored.
     */
    public static final String START_SCAN_LOCATION_SERVICE = "startScanLocationService";
    public static final String START_OPEN_DEVICE_SERVICE = "startOpenDeviceService";
    public static final String START_OPEN_DEVICE_CONFIRMATION_SERVICE = "startOpenDeviceConfirmationService";
    public static final String DISMISS_SERVICE = "dismissService";
    public static final String DISMISS_SERVICE_WITH_CONFIRMATION = "dismissServiceWithConfirmation";
    public static final String STOP_SCAN_AUTO_OPEN_SERVICE = "stopScanAutoOpenService";
    public static final String STOP_NO_PERMISSIONS = "stopNoPermissions";

    /**
     * Guards openBleDevice so that only one Bluetooth attempt runs at a time; it is cleared by the
     * listener callbacks, by the global stop runnable and by the scan callback in openDevice.
     */
    boolean isBluetoothOngoing;
    final DualOpenStatusManager mDualOpenStatusManager;
    /**
     * Device of the last confirmed open; onLocationUpdatesBase will not trigger a new open of the
     * same device id while it is set, and setLastSuccessfulDevice clears it after
     * LAST_SUCCESSFUL_DEL_TIMEOUT.
     */
    private Device mLastSuccessfulDevice;

    /**
     * Keeps the 2-second range check loop in checkIfInRange alive; set when the start runnable is
     * fetched and cleared when the intermediate stop runnable is fetched, at call time rather than
     * when the runnables run.
     */
    private boolean mScanning;

    /**
     * Holds the most recent range check runnable; it is replaced on every iteration of
     * checkIfInRange.
     */
    private Runnable mBleDelayedRunnable;
    private Runnable mBleScanStartRunnable;
    private Runnable mBleScanStopIntermediateRunnable;
    private Runnable mBleScanStopRunnable;

    private NotificationManager mNotificationManager;
    private static TranslationManager mTranslationManager;

    private Runnable mStartOpenDeviceServiceRunnable;

    /**
     * Last accepted intent action; the stop runnable, startDeviceScanningService,
     * onLocationUpdatesBase and onDestroy branch on it, and it is null until the first intent with
     * an action arrives.
     */
    private String mCurrentService;
    private String mUserId;
    private String mCurrentDirection;
    /**
     * Fallback window before an open is started without a location fix; onStartCommand sets it to
     * 10000 ms.
     */
    private int mStartBluetoothScanDelay;
    /**
     * Wall-clock deadline of the pending fallback open; onLocationUpdatesBase only ever moves it
     * later.
     */
    private long mStartBluetoothScanEndTime;
    private GeoFence mGeoFence;

    /**
     * Server-aligned time in seconds for the current attempt; it keys the DualOpenStatusManager
     * record and is sent in hex with the network open.
     */
    long mCurrentEpochTime;
    /**
     * Relay chosen for the attempt, 1 or 2; 0 means no enabled geofence has been found yet and
     * startOpenDeviceService then aborts.
     */
    int relayToOpen;

    Device mDevice;
    /**
     * Set when a new action arrives while SUCCESS is shown, so the next foreground notification
     * waits 10 seconds and leaves the success message visible.
     */
    private boolean mDelayNotificationUpdate;
    private boolean mRegisteredToLocationUpdates;

    /**
     * Type currently shown; shouldSkipNotification compares against it and stopService and
     * onDestroy reset it to NOT_STARTED.
     */
    private int mCurrentNotificationType = NotificationType.NOT_STARTED;
    private float mCurrentMinDistance;
    private int mCurrentLocationNullCounter;
    private LocationManager mLocationManager;
    /**
     * Nearest device from the last location fix; startOpenDeviceService converts it into mDevice.
     */
    private DormeTorDevice mCurrentDevice;

    /**
     * Static, so shared by every instance of the service; the no-argument Handler binds to the
     * looper of the thread that first initializes the class, and removeCallbacksAndMessages(null)
     * on it clears all queued work.
     */
    private static final Handler sBleHandler = new Handler();
    private static final Handler sScanningHandler = new Handler();
    private static final Handler sSuccessOpenResetHandler = new Handler();

    /**
     * Carries the fallback open runnable and the delayed start of location requests; stopService
     * clears it.
     */
    private final Handler sLastLocationHandler = new Handler(Looper.getMainLooper());

    /**
     * Total Bluetooth window per attempt; a quarter of it (5000 ms) is the pause between scan
     * bursts in scanInLoopTick.
     */
    private final int BLUETOOTH_SCAN_TIMEOUT = 20000; // 20 seconds
    /**
     * Retry delays passed to startDeviceScanningService, which stores them in mDelay;
     * onStartCommand then waits that long before listening for location again.
     */
    private final int DELAY_AFTER_OPEN = 120000; // 120 seconds
    private final int DELAY_AFTER_FAILURE = 5000; // 5 seconds
    private final int MAX_LOCATION_ATTEMPTS_FROM_GPS = 2;
    private final int MIN_LOCATION_INTERVAL = 5000; // 5 seconds for Location services
    private final int MIN_LOCATION_REQUEST_DELAY = 100;
    /**
     * Distance in meters under which the nearest device is opened at once; also subtracted when
     * computing how long to wait before the next fix.
     */
    private final float MIN_DISTANCE_FROM_DEVICE = 300; // Interval of distance from device for location callback in meters
    private final float MIN_DISTANCE_NETWORK = 2500;
    /**
     * RSSI the device must exceed in the "out" direction; the "in" direction uses the geofence's
     * own RSSI instead.
     */
    private final int MIN_RSSI_OUT_DIR = -80;
    /**
     * Delay before location requests start after a scan-location intent; starts at 100 ms and is
     * overwritten by startDeviceScanningService.
     */
    private int mDelay = MIN_LOCATION_REQUEST_DELAY;

    /**
     * Assumed driving speed used to turn remaining distance into a wait time.
     */
    private final float EXPECTED_CAR_SPEED = 60; //in km/h

    /**
     * Set once the phone is inside the threshold so the open is posted only once per approach;
     * startOpenDeviceService clears it.
     */
    private boolean sInLocationRange =  false;

    /**
     * 2 minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final long LAST_SUCCESSFUL_DEL_TIMEOUT = 1000 * 60 * 2; // 2min

    /**
     * Single BLEManager listener, built on the first openBleDevice call and handed to BLEManager
     * each time a scan burst starts.
     */
    private BLEManager.WidgetListener mBleListener;

    public PalAutoOpenService() {
        mDualOpenStatusManager = DualOpenStatusManager.getInstance();
    }

    /**
     * Polls the BLE scan every 2 seconds while mScanning is true: each tick reads the database
     * range flag and the current RSSI, reports the result, and either connects and ends the whole
     * Bluetooth window or schedules the next tick. A tick that finds mScanning false schedules
     * nothing, which is how a scan burst's checks stop.
     */
    private void checkIfInRange(final Device device, final BLEManager.BluetoothScanner bluetoothScannerConnection, Context context) {
        if (mScanning) {
            Timber.d("checkIfInRange deviceId: %s", device.getId());
            // The device counts as found only when the first database entry reports in range and
            // the RSSI beats the direction's threshold; with direction "out", -75 passes and -85
            // does not.
            mBleDelayedRunnable = () -> {
                Timber.d("Checking if in range...");
                if (device.getId() != null) {
                    boolean found = false;
                    final ArrayList<DormeTorDevice> inRangeDevices = DataBaseManager.getInstance().isInRange(device);
                    int currentRssi = BLEManager.getInstance(PalAutoOpenService.this).getScanResultsForDevice(device.getId());
                    Timber.d("%s current RSSI is: %s", device.getId(), currentRssi);
                    // Outgoing direction uses a fixed RSSI threshold
                    if (inRangeDevices != null && inRangeDevices.get(0) != null && inRangeDevices.get(0).isInRange() && (mCurrentDirection.equalsIgnoreCase("out") ? currentRssi > MIN_RSSI_OUT_DIR : currentRssi > mGeoFence.getRssi())) {
                        found = true;
                    }
                    // The caller hears every check, not only the final one, so a callback reacting
                    // to false runs on each miss.
                    bluetoothScannerConnection.onBluetoothScanDone(found);
                    if (found) {
                        Timber.d("Device %s found", device.getId());
                        final DormeTorDevice deviceInRange = inRangeDevices.get(0);

                        // The offline counter in the "NoConnection" preferences is updated before
                        // it is read, so this attempt is included in the comparison.
                        SharedPreferences preferences = context.getSharedPreferences("NoConnection", Context.MODE_PRIVATE);
                        Utils.updateOfflineOpenCounter(preferences);

                        // Below 5 the gate is opened over a Bluetooth connection with the current
                        // epoch time and the value 8; otherwise only the ESTABLISH_CONNECTION
                        // notification is shown.
                        if (Utils.getOfflineConnectionCounter(preferences) < 5) {
                            Utils.setBluetoothOpenFromWidgetToSp(context, true);
                            BLEManager.getInstance(context.getApplicationContext()).connect(context, deviceInRange, mCurrentEpochTime, 8);
                        } else {
                            updateNotification(NotificationType.ESTABLISH_CONNECTION);
                        }
                        Timber.d("%s in range, stop scanning and remove remaining runnables...", device.getId());
                        // Clears every queued burst and check before the stop runnable runs, so no
                        // later tick can reconnect or restart a scan.
                        sBleHandler.removeCallbacksAndMessages(null);
                        sBleHandler.post(mBleScanStopRunnable);
                    } else {
                        Timber.d("%s not in range, run another iteration...", device.getId());
                        // Re-entering checkIfInRange posts the next tick 2 seconds later only if
                        // mScanning is still true at that moment.
                        checkIfInRange(device, bluetoothScannerConnection, context);
                    }
                }
            };
            // First check runs 2 seconds after the burst starts, giving the scanner time to
            // collect results.
            sBleHandler.postDelayed(mBleDelayedRunnable, 2000);
        }
    }

    /**
     * Colors the action label only on Android 7.1 and later; on older versions the plain text is
     * returned unchanged.
     */
    private Spannable getActionText(String text, int color) {
        Spannable s = new SpannableString(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            s.setSpan(new ForegroundColorSpan(getColor(color)), 0, s.length(), 0);
        }
        return s;
    }

    /**
     * Builds the start-burst runnable once and reuses it; setting mScanning here, when the caller
     * fetches it, means the range check posted right after already sees true.
     */
    private Runnable getBleScanStartRunnable(Context context) {
        if (mBleScanStartRunnable == null) {
            mBleScanStartRunnable = () -> {
                Timber.d("Starting BLE scan for 5 seconds");
                BLEManager.getInstance(context.getApplicationContext()).setWidgetListener(mBleListener);
                BLEManager.getInstance(context.getApplicationContext()).startScanWrapper(context);
            };
        }

        mScanning = true;
        return mBleScanStartRunnable;
    }

    /**
     * Fetching this runnable clears mScanning immediately, so range checks stop rescheduling even
     * before the scan itself is stopped.
     */
    private Runnable getBleScanStopIntermediateRunnable(Context context) {
        if (mBleScanStopIntermediateRunnable == null) {
            mBleScanStopIntermediateRunnable = () -> {
                Timber.d("Stop Ble scan after 5 seconds");
                BLEManager.getInstance(context.getApplicationContext()).stopScanWrapper(context);
            };
        }

        mScanning = false;
        return mBleScanStopIntermediateRunnable;
    }

    /**
     * Ends the whole Bluetooth window: clears every BLE runnable, stops scanning, frees the
     * isBluetoothOngoing guard and, unless the user stopped or dismissed, returns to location
     * watching after DELAY_AFTER_OPEN.
     */
    private Runnable getBleScanStopRunnable(Context context) {
        if (mBleScanStopRunnable == null) {
            mBleScanStopRunnable = () -> {
                Timber.d("Global Stop Ble scanning after %s minutes", (BLUETOOTH_SCAN_TIMEOUT));
                sBleHandler.removeCallbacksAndMessages(null);
                BLEManager.getInstance(context.getApplicationContext()).stopScanWrapper(context);
                isBluetoothOngoing = false;
                // Without these exclusions a dismissal would be followed by a new scan-location
                // intent that restarts the service.
                if (!mCurrentService.equals(STOP_SCAN_AUTO_OPEN_SERVICE) && !mCurrentService.equals(DISMISS_SERVICE) && !mCurrentService.equals(DISMISS_SERVICE_WITH_CONFIRMATION)) {
                    startDeviceScanningService(context, DELAY_AFTER_OPEN);
                }
            };
        }

        return mBleScanStopRunnable;
    }

    /**
     * Shared fallback runnable; both the 10-second timeout and the in-range detection post this
     * same instance, so removeCallbacksAndMessages on sLastLocationHandler cancels either.
     */
    private Runnable getStartOpenDeviceServiceRunnable() {
        if (mStartOpenDeviceServiceRunnable == null) {
            mStartOpenDeviceServiceRunnable = () -> {
                Timber.d("Location callback not called within 10sec - start open");
                startOpenDeviceService(true);
            };
        }

        return mStartOpenDeviceServiceRunnable;
    }

    /**
     * Installs the database open-helper creator only when none is set yet, so repeated calls keep
     * the first one.
     */
    private static void initDb(final Context context) {

        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {

                @Override
                public com.yahoo.squidb.data.e createOpenHelper(String databaseName, SquidDatabase.d_2 schema, int version) {
                    return new ud.a_2(context, databaseName, schema, version);
                }
            });
        }
    }

    /**
     * Stops the current burst at once and starts the next one BLUETOOTH_SCAN_TIMEOUT / 4 = 5000 ms
     * later.
     */
    private void scanInLoopTick(final Context context, final Device device, final BLEManager.BluetoothScanner bluetoothScannerConnection) {
        sBleHandler.post(getBleScanStopIntermediateRunnable(context));
        sBleHandler.postDelayed(() -> startScanInLoop(device, bluetoothScannerConnection, context), BLUETOOTH_SCAN_TIMEOUT / 4);
    }

    /**
     * Checks, in order, the admin disable flag and the latch status of the relay picked by
     * isInSecondRelaySetting, then the SIM status; the first hit shows its notification and
     * returns true. A null SIM status passes.
     */
    private boolean notEligibleForOpen(Device device) {
        Timber.d("Latch1Status: " + device.getOutput1LatchStatus() + " Latch2Status: " + device.getOutput2LatchStatus());
        Timber.d("Latch1Disabled: " + device.getOutput1Disabled() + " Latch2Disabled: " + device.getOutput2Disabled());
        if(Utils.isInSecondRelaySetting(device.getId()) ? device.getOutput2Disabled() : device.getOutput1Disabled()) {
            updateNotification(NotificationType.ADMIN_LOCK);
            return true;
        } else if (Utils.isInSecondRelaySetting(device.getId()) ? device.getOutput2LatchStatus() : device.getOutput1LatchStatus()) {
            updateNotification(NotificationType.LATCH_DISABLED);
            return true;
        } else if (device.getSimStatus() != null && !SharedUtils.isSimActivated(device.getSimStatus())) {
            updateNotification(NotificationType.SIM_NOT_ACTIVATED);
            return true;
        }

        return false;
    }

    /**
     * Handles each location fix: opens at once when the nearest device is within
     * MIN_DISTANCE_FROM_DEVICE, otherwise pushes the fallback open back by the expected driving
     * time, and finally re-requests updates at a distance-based interval.
     */
    private void onLocationUpdatesBase(Location location) {
        // Accuracy is added to the distance as a safety margin; a fix without accuracy counts as
        // exact.
        final float confidence = location.hasAccuracy() ? location.getAccuracy() : 0;
        final float speedInMeters = location.getSpeed() * 3.6f;
        final float threshold = MIN_DISTANCE_FROM_DEVICE;
        final String provider = location.getProvider();
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        // Asks the database for the nearest auto-open device; the float in the pair is treated as
        // its distance in meters.
        c_2<DormeTorDevice, Float> currentPair =
                DataBaseManager.getInstance().getAutoOpenMinValue(location);

        String deviceName = currentPair.a.getDeviceId();


        // Example: 250 m plus 20 m accuracy is 270, under 300, so the open is triggered when the
        // other conditions hold.
        float distanceInMeters = currentPair.b + confidence;

        // Close enough to the device - start opening right away
        if (distanceInMeters < threshold && mCurrentService.equals(START_SCAN_LOCATION_SERVICE) && (mLastSuccessfulDevice == null || !currentPair.a.getDeviceId().equals(mLastSuccessfulDevice.getId())) && !sInLocationRange) {
            // Set before posting so later fixes inside the threshold do not post the open again.
            sInLocationRange = true;
            // Drops any pending fallback so the open runs right away instead of at its scheduled
            // time.
            sLastLocationHandler.removeCallbacksAndMessages(null);
            sLastLocationHandler.post(getStartOpenDeviceServiceRunnable());
        }

        // Still outside the threshold - postpone opening by the expected driving time
        if (currentPair.b - (threshold * 1) - confidence > 0) {
            if (!sInLocationRange) {
                // Time left until the currently scheduled fallback open; it may be negative once
                // the deadline has passed.
                final long remainToBtScanEnd = mStartBluetoothScanEndTime - System.currentTimeMillis();
                // Example: 1300 m, 0 accuracy: (1300 - 300) / (60 / 3.6) = 60 s, so 60000 ms. At
                // 350 m with 20 m accuracy the wait is 30 / 16.67 = 1.8 s; at 310 m with 20 m
                // accuracy the remainder is negative and neither branch applies.
                final long nextInterval = (long)(((currentPair.b - (threshold * 1) - confidence) / (EXPECTED_CAR_SPEED / 3.6f)) * 1000);
                // The fallback is only moved later, never earlier, so a near fix cannot shorten a
                // wait set by a farther one.
                if (nextInterval > remainToBtScanEnd) {
                    sLastLocationHandler.removeCallbacksAndMessages(null);
                    sLastLocationHandler.postDelayed(getStartOpenDeviceServiceRunnable(), nextInterval);
                    mStartBluetoothScanEndTime = System.currentTimeMillis() + nextInterval;
                }
            }
        }

        // Re-registers the provider of this fix with a new interval computed from the same
        // nearest-device distance.
        startLocationRequests(location);
    }

    /**
     * All three listeners forward to onLocationUpdatesBase; separate instances let
     * startLocationRequests re-register GPS and network independently.
     */
    private final LocationListener mGpsLocationListener = location -> {
        onLocationUpdatesBase(location);
    };

    private final LocationListener mNetworkLocationListener = location -> {
        onLocationUpdatesBase(location);
    };

    private final LocationListener mPassiveLocationListener = location -> {
        onLocationUpdatesBase(location);
    };

    /**
     * Opens the gate through the network: marks NETWORK with 1 for this attempt, sends the open
     * request, then records 3, 8, 12 or 4 and shows the matching notification. Every server
     * response ends with a return to location watching after DELAY_AFTER_OPEN.
     */
    final void open4gDevice(
            final Context context,
            String deviceId,
            int relayToOpen) {
        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 1);
        // The token is looked up by the tokenType stored in Preferences.
        final String token = Utils.getToken(context, Preferences.from(context.getApplicationContext()).getInt("tokenType"));
        String completeDeviceId = deviceId;
        int finalRelayToOpen = relayToOpen;
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // The relay goes as a decimal string and the epoch time in lowercase hex, for example 255
        // becomes "ff"; 108 is passed unchanged.
        connectionManager.deviceOpenGate4G(token,
                completeDeviceId,
                108,
                String.valueOf(finalRelayToOpen),
                Long.toHexString(mCurrentEpochTime), new Response() {
                    @Override
                    public void onSubscribed(b_2 d) {
                    }

                    @Override
                    public void onResponse(@NonNull Object response) {
                        OpenGateRes openGateRes = (OpenGateRes) response;
                        if (openGateRes.isConfirmed()) {
                            Timber.d("Success");
                            // Marks this device so the location path will not reopen it for the
                            // next two minutes.
                            setLastSuccessfulDevice(mDevice);
                            initDb(context);
                            DormeTorDevice myDevice = new DormeTorDevice();
                            DateFormat df = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                            final String date = df.format(Calendar.getInstance().getTime());
                            // Relay 1 stores the date as lastOpen; any other value stores it as
                            // lastOpen2. The date uses the "dd/MM/yyyy, HH:mm" pattern.
                            if (finalRelayToOpen == 1) {
                                myDevice.setLastOpen(date);
                            } else {
                                myDevice.setLastOpen2(date);
                            }
                            // A fresh DormeTorDevice carrying just the formatted date goes to
                            // DataBaseManager.update together with the DEVICE_ID criterion built
                            // from completeDeviceId.
                            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.i(completeDeviceId), myDevice);
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 3);
                            updateNotification(NotificationType.SUCCESS);
                        } else if (openGateRes.isGroupViolation()) {
                            Timber.d("Failed, group violation");
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 8);
                            updateNotification(NotificationType.GROUP_VIOLATION);
                        } else if (openGateRes.isTimerEvent()) {
                            Timber.d("Failed, timer event");
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 12);
                            updateNotification(NotificationType.TIMER_EVENT);
                        } else {
                            Timber.d("No confirmation. Failed, try again");
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4);
                            updateNotification(NotificationType.FAIL);
                        }
                        startDeviceScanningService(context, DELAY_AFTER_OPEN);
                    }

                    @Override
                    public void onFailed(Object error) {
                        Timber.d("Failure");

                        Timber.d("Failed, try again");
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4);
                        // No notification is shown here; the retry comes after DELAY_AFTER_OPEN if
                        // the Bluetooth side already completed this attempt, otherwise after
                        // DELAY_AFTER_FAILURE (5 s).
                        startDeviceScanningService(context, mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime) ? DELAY_AFTER_OPEN : DELAY_AFTER_FAILURE);
                    }
                });
    }

    /**
     * Starts one Bluetooth attempt: builds the listener if needed, marks BT with 1, starts the
     * burst loop, and schedules the global stop after BLUETOOTH_SCAN_TIMEOUT. While an attempt is
     * running, further calls only log.
     */
    final void openBleDevice(final Context context, final Device device, final BLEManager.BluetoothScanner bluetoothScannerConnection) {
        Timber.d("openBleDevice DeviceID: %s", device.getId());
        if (!isBluetoothOngoing) {
            isBluetoothOngoing = true;

            // Built once, so its callbacks keep the context from the first call.
            if (mBleListener == null) {
                mBleListener = new BLEManager.WidgetListener() {

                    @Override
                    public void onGateOpenFailed(boolean isLockedOutOfService) {
                        Timber.d("[onReceive] onGateOpenFailed");
                        isBluetoothOngoing = false;
                        // Only a locked-out failure is recorded as 4; any other failure leaves the
                        // BT status as it was.
                        if (isLockedOutOfService) {
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                        }
                        Timber.d("[onReceive] Device open fail");
                        // Returns to location watching after 120 s if the network side succeeded,
                        // otherwise after 5 s.
                        startDeviceScanningService(context, mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime) ? DELAY_AFTER_OPEN : DELAY_AFTER_FAILURE);
                    }

                    @Override
                    public void onGateOpened(String deviceId, String reason, long timeStamp) {
                        setLastSuccessfulDevice(mDevice);
                        isBluetoothOngoing = false;

                        // The log operation names the relay: "sr2" when the device is set to its
                        // second relay, otherwise "sr1".
                        String operation = Utils.isInSecondRelaySetting(deviceId) ? "sr2" : "sr1";

                        String completeDeviceID = Utils.deviceIdNormalizer(deviceId);

                        final LogBody logBody = new LogBody();
                        logBody.setDeviceId(completeDeviceID);
                        logBody.setOperation(operation);
                        // The reason must be a numeric string; Integer.parseInt throws
                        // NumberFormatException otherwise.
                        int reasonInt = Integer.parseInt(reason);
                        logBody.setLogReason(reasonInt);

                        // A zero timestamp is replaced by local seconds plus the stored server
                        // offset "timeStampLong"; for example 1000 local and an offset of 5 gives
                        // 1005.
                        logBody.setTime(timeStamp == 0 ? System.currentTimeMillis() / 1000 + Preferences.from(context).getLong("timeStampLong") : timeStamp);
                        logBody.setOpenBy(8);
                        Timber.d("[onReceive] Device %s operation with reason %s", completeDeviceID, Utils.getLogReasonString(reasonInt));
                        int finalReasonInt = reasonInt;
                        // Reasons 0 and 61 count as success (3), 10 to 12 as group violation (8),
                        // 15 as timer event (12), and any other value as failure (4); this runs on
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (finalReasonInt == 0 || finalReasonInt == 61) { //Success Open
                                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 3);
                                updateNotification(NotificationType.SUCCESS);
                            } else if (finalReasonInt == 12 || finalReasonInt == 11 || finalReasonInt == 10) {
                                updateNotification(NotificationType.GROUP_VIOLATION);
                                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 8);
                            } else if (finalReasonInt == 15){
                                updateNotification(NotificationType.TIMER_EVENT);
                                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 12);
                            } else {
                                updateNotification(NotificationType.FAIL);
                                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                            }
                        });

                        // Uploads the log entry; a failed upload is stored under a random UUID in
                        // the "PendingUploadHistory" preferences.
                        ConnectionManager.getInstance().userLogDB(Utils.getToken(context, Preferences.from(context.getApplicationContext()).getInt("tokenType")), new LogBody[]{logBody}, new Response() {

                            @Override
                            public void onSubscribed(b_2 d) {
                            }

                            @Override
                            public void onResponse(Object result) {
                                Timber.d("onResponse from Log");
                            }

                            @Override
                            public void onFailed(Object error) {
                                Utils.saveLogToSharedPreferences(UUID.randomUUID(), context.getSharedPreferences("PendingUploadHistory", Context.MODE_PRIVATE), logBody);
                            }
                        });
                        // Runs right after the upload request is sent, without waiting for its
                        // result.
                        startDeviceScanningService(context, DELAY_AFTER_OPEN);
                    }

                    @Override
                    public void onResetGates() {
                        Timber.d("onResetGates");
                        isBluetoothOngoing = false;
                        // Frees the Bluetooth guard and clears BLEManager's in-range state so the
                        // next attempt starts fresh.
                        BLEManager.getInstance(context.getApplicationContext()).resetInRange();
                    }
                };
            }

            // Recorded before scanning starts, so shouldSkipNotification sees a BT record for this
            // epoch time.
            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 1);

            startScanInLoop(device, bluetoothScannerConnection, context);

            // The global stop ends the loop after 20 s: bursts at 0-5 s and 10-15 s, with range
            // checks at 2, 4, 6, 12, 14 and 16 s.
            sBleHandler.postDelayed(getBleScanStopRunnable(context), BLUETOOTH_SCAN_TIMEOUT);
        } else {
            Timber.d("Bluetooth ongoing, existing");
        }
    }

    /**
     * Syncs time with the server on a new thread, then opens. On success the offset is saved,
     * mCurrentEpochTime is set and Bluetooth starts, with the network open chained to the device
     * being found. On failure the stored offset is used, NETWORK is marked failed and only
     * Bluetooth is tried.
     */
    private void openDevice(final String userId, final Device device) {
        String selectedDeviceId = device.getId();
        new Thread(() -> {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            // Only the digits of the user id are sent; "ab12-3" becomes "123".
            connectionManager.getTimeStamp(userId.replaceAll("[^0-9]", ""), new Response() {

                @Override
                public void onSubscribed(b_2 d) {
                }

                @Override
                public void onFailed(Object error) {
                    // Falls back to the offset saved by an earlier successful sync, or 0 if none
                    // was stored.
                    mCurrentEpochTime = System.currentTimeMillis() / 1000 + Preferences.from(PalAutoOpenService.this).getLong("timeStampLong");
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4);

                    // Without a server response the network channel is skipped, so a missed check
                    // shows FAIL and frees the Bluetooth guard.
                    openBleDevice(PalAutoOpenService.this, mDevice, found -> {
                        if (!found) {
                            updateNotification(NotificationType.FAIL);
                            isBluetoothOngoing = false;
                        }
                    });
                }

                @Override
                public void onResponse(Object result) {
                    TimeStampResponse timestampR = (TimeStampResponse) result;
                    final Long local = System.currentTimeMillis() / 1000;
                    final Long server = timestampR.getTs();
                    // Offset in seconds; server 1010 and local 1000 give a delta of 10, which is
                    // saved for offline attempts.
                    final Long delta = server - local;
                    Timber.d("Local TS is: %s", local);
                    Timber.d("Server TS is: %s", server);
                    Timber.d("Delta TS is: %s", delta);
                    Preferences.from(PalAutoOpenService.this).setLong("timeStampLong", delta);
                    mCurrentEpochTime = System.currentTimeMillis() / 1000 + delta;
                    // The network open starts only when a range check finds the device, and it
                    // uses relayToOpen as it is at that moment.
                    openBleDevice(PalAutoOpenService.this, device, found -> {
                        if (found) {
                            open4gDevice(PalAutoOpenService.this, selectedDeviceId, relayToOpen);
                        }
                    });
                }
            });
        }).start();


    }

    /**
     * Cancels the pending global stop and posts it again, restarting the 20-second Bluetooth
     * window.
     */
    private void resetBluetoothScanTimeout() {
        Timber.d("Re-arming Bluetooth timeout timer");
        sBleHandler.removeCallbacks(getBleScanStopRunnable(this));
        sBleHandler.postDelayed(getBleScanStopRunnable(this), BLUETOOTH_SCAN_TIMEOUT);
    }

    /**
     * Decides whether a new notification type should be suppressed, using the current type and the
     * BT/NETWORK record for mCurrentEpochTime. A repeat of the same type is always skipped, and
     * any type replaces NOT_STARTED.
     */
    private boolean shouldSkipNotification(int newNotificationType) {
        if (newNotificationType == mCurrentNotificationType) {
            Timber.d("Same notification from type %s - skipping", getNotificationTypeString(newNotificationType));
            return true;
        }

        // Nothing is shown yet, so any new type is allowed.
        if (mCurrentNotificationType == NotificationType.NOT_STARTED) {
            return false;
        }

        // Without a record for the current epoch time, every change other than a repeat is shown.
        if (mDualOpenStatusManager.getManager().containsKey(mCurrentEpochTime) && mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null) {
            // Status 3 - opened successfully, status 4 - failed
            int btStatus = ((DualOpenStatus) mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus();
            int networkStatus = ((DualOpenStatus) mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus();


            // BT / Network succeeded while still in progress - show the result
            if (btStatus == 3 || networkStatus == 3) {
                if (mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION || mCurrentNotificationType == NotificationType.IN_PROGRESS) {
                    return false;
                }
            }

            // While LISTEN is shown, a success on either channel is not displayed.
            if ((btStatus == 3 || networkStatus == 3) && mCurrentNotificationType == NotificationType.LISTEN) {
                return true;
            }

            // Only one of BT / Network failed - keep the in-progress notification
            if ((btStatus == 4 && networkStatus != 4) || (btStatus != 4 && networkStatus == 4)) {
                // Example: BT 4, NETWORK 1, showing IN_PROGRESS, new FAIL: skipped, so the network
                // side can still finish. If both are 4, FAIL is shown; if either is 3, the success
                // rule above has already returned.
                if (mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION || mCurrentNotificationType == NotificationType.IN_PROGRESS) {
                    return true;
                }
            }

        }

        // Every remaining combination is shown.
        return false;
    }

    /**
     * Returns the service to location watching by sending START_SCAN_LOCATION_SERVICE to itself,
     * unless that is already the current action.
     */
    private void startDeviceScanningService(Context context, int delay) {
        // if scanning is already initiated, do nothing
        if (mCurrentService.equals(START_SCAN_LOCATION_SERVICE)) {
            Timber.d("Already initiated scanning. Current service: %s, isRegisteredToLocationUpdates: %s", mCurrentService, mRegisteredToLocationUpdates);
        } else {
            // onStartCommand waits mDelay before requesting location, so this sets the pause
            // before the next listen.
            mDelay = delay;
            // Posted on sScanningHandler so stopBleScanning can cancel it before it runs.
            sScanningHandler.post(() -> {
                Intent startScanLocationService = new Intent(context, PalAutoOpenService.class);
                startScanLocationService.setAction(START_SCAN_LOCATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, startScanLocationService);
                } else {
                    context.startService(startScanLocationService);
                }
            });
        }
    }

    /**
     * Registers location updates. With a fix, it re-registers only that provider at an interval
     * scaled to the distance from the nearest device. Without one, it registers GPS and network at
     * MIN_LOCATION_INTERVAL.
     */
    @SuppressLint("MissingPermission")
    private void startLocationRequests(Location location) {
        if (location != null) {
            Timber.d("Starting location requests for provider %s", location.getProvider());
            final c_2<DormeTorDevice, Float> currentPair =
                    DataBaseManager.getInstance().getAutoOpenMinValue(location);

            // Stores the nearest device so startOpenDeviceService can build the open intent from
            // it.
            mCurrentMinDistance = currentPair.b;
            mCurrentDevice = currentPair.a;
            Timber.d("Current Distance for device: %s is: %s", mCurrentDevice.getDisplayName(), currentPair.b);
            float distanceInMeters = currentPair.b;

            float confidence = 0;
            if (location.hasAccuracy()) {
                confidence = location.getAccuracy();
            }

            final float accuracyInMeters = (confidence);
            // Example: 2100 m with no accuracy gives 99000 ms; see getNextLocationInterval.
            long delay = (long)getNextLocationInterval(distanceInMeters, accuracyInMeters);

            Timber.d("Setting next interval to %s for provider %s", delay, location.getProvider());
            // Providers other than "gps" and "network" fall back to the GPS listener.
            LocationListener locationListenerToRemove = mGpsLocationListener;

            switch (location.getProvider()) {
                case "gps":
                    locationListenerToRemove = mGpsLocationListener;
                    break;
                case "network":
                    locationListenerToRemove = mNetworkLocationListener;
                    break;
            }

            // Minimum distance 0, so only the time interval limits callbacks; they arrive on the
            // main looper.
            mLocationManager.requestLocationUpdates(location.getProvider(), delay, 0, locationListenerToRemove, Looper.getMainLooper());
        } else {
            Timber.d("Starting location requests - current location is null");

            // The GPS listener is removed before both providers are registered again at 5-second
            // intervals.
            mLocationManager.removeUpdates(mGpsLocationListener);

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_LOCATION_INTERVAL, 0, mGpsLocationListener, Looper.getMainLooper());
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_LOCATION_INTERVAL, 0, mNetworkLocationListener, Looper.getMainLooper());

            mRegisteredToLocationUpdates = true;
        }

    }

    /**
     * Sends a START_OPEN_DEVICE_SERVICE intent for the nearest device with a direction and relay.
     * Geofence 1 wins if enabled, otherwise geofence 2. Nothing is sent while relayToOpen is 0.
     */
    private void startOpenDeviceService(boolean startBluetooth) {
        sInLocationRange = false;
        if (mCurrentDevice != null) {
            // mDevice keeps its earlier value when no nearest device has been stored yet.
            mDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(mCurrentDevice);
        }
        Intent openDeviceServiceIntent = new Intent(getApplicationContext(), PalAutoOpenService.class);
        if (mDevice != null) {
            openDeviceServiceIntent.putExtra("device", mDevice);
            // true gives "out", which switches the range check to the fixed MIN_RSSI_OUT_DIR
            // threshold; the only caller in this class passes true.
            openDeviceServiceIntent.putExtra("direction", startBluetooth ? "out" : "in");
            openDeviceServiceIntent.setAction(START_OPEN_DEVICE_SERVICE);
            if (mDevice.getGeoFence1() != null && mDevice.getGeoFence1().getEnabled()) {
                relayToOpen = 1;
            } else if (mDevice.getGeoFence2() != null && mDevice.getGeoFence2().getEnabled()) {
                relayToOpen = 2;
            }
        } else {
            Timber.d("No matching device - exiting");
        }
        // Aborts before starting the service when no relay has been chosen.
        if (relayToOpen != 0) {
            openDeviceServiceIntent.putExtra("relayToOpen", relayToOpen);
        } else {
            Timber.d("Looks like no relay to open is disabled");
            return;
        }
        // Android O and later need startForegroundService for a service started from the
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(openDeviceServiceIntent);
        } else {
            startService(openDeviceServiceIntent);
        }
    }

    /**
     * Order matters: the start runnable is fetched first, setting mScanning, so the range check
     * posted next keeps polling; the tick 5000 ms later ends this burst and schedules the next
     * one.
     */
    private void startScanInLoop(final Device device, final BLEManager.BluetoothScanner bluetoothScannerConnection, Context context) {
        sBleHandler.post(getBleScanStartRunnable(context)); // Start scanning for 5 seconds and stop again.
        sBleHandler.post(() -> checkIfInRange(device, bluetoothScannerConnection, context)); // Check the scan results periodically.
        sBleHandler.postDelayed(() -> scanInLoopTick(context, device, bluetoothScannerConnection), 5000); // Stop scanning after 5 seconds, then restart the loop.
    }

    /**
     * Runs the global stop runnable, if it was ever built, after clearing every BLE job; it stops
     * the scan and frees the Bluetooth guard.
     */
    private void stopBleScanning() {
        if (mBleScanStopRunnable != null) {
            Timber.d("dismissing notification, stop scanning and remove remaining runnables...");
            sBleHandler.removeCallbacksAndMessages(null);
            sBleHandler.post(mBleScanStopRunnable);
        }

        // Drops any pending restart of location watching.
        sScanningHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops scanning, timers and the service. inProgress decides whether the foreground
     * notification is removed with it.
     */
    private void stopService(boolean inProgress) {
        stopBleScanning();
        mCurrentNotificationType = NotificationType.NOT_STARTED;
        sLastLocationHandler.removeCallbacksAndMessages(null);
        // false keeps the notification visible after the service leaves the foreground, which the
        // NO_PERMISSIONS path relies on.
        stopForeground(inProgress);
        stopSelf();
    }

    /**
     * Builds and shows the notification for a NotificationType with id 50. Progress types
     * (IN_PROGRESS, IN_PROGRESS_WITH_CONFIRMATION, LISTEN) go through startForeground; the rest
     * are posted with notify. Repeats and suppressed changes are dropped first by
     * shouldSkipNotification.
     */
    final void updateNotification(int newNotificationType) {
        if (shouldSkipNotification(newNotificationType)) {
            Timber.d("Skipping notification...");
            return;
        }

        mCurrentNotificationType = newNotificationType;
        Timber.d("updateNotification with type %s", getNotificationTypeString(newNotificationType));

        // "120" matches the channel id onStartCommand creates on Android O and later.
        m_2 builder = new m_2(this, "120");

        // App Icon
        builder.x.icon = R.drawable.ic_notification_pal_logo; // Icon
        builder.x.when = System.currentTimeMillis();

        builder.e(mTranslationManager.getTranslationString("auto_open"));
        builder.k = 2; // Priority - max
        builder.f(Notification.FLAG_ONGOING_EVENT, true);
        builder.y = false;
        builder.f(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.q = Notification.CATEGORY_CALL;
        String channelId = "120";
        builder.u = channelId;
        builder.v = 1; // Visibility

        // Actions added below go into the builder's own list, so they become part of the built
        // notification.
        ArrayList<l0.j_2> actions = builder.b;

        l0.s_2[] mRemoteInputs;
        l0.s_2[] mDataOnlyRemoteInputs;

        switch (newNotificationType) {
            // Result types carry only a translated message and clear the ongoing flag so the user
            // can swipe them away.
            case NotificationType.SUCCESS:
                builder.d(mTranslationManager.getTranslationString("open_device_success"));

                builder.o = m_2.c(mDevice.getDisplayName());
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.GROUP_VIOLATION:
                builder.d(mTranslationManager.getTranslationString("3g_group_violation"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.TIMER_EVENT:
                builder.d(mTranslationManager.getTranslationString("timer_event_enabled"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.FAIL:
                builder.d(mTranslationManager.getTranslationString("open_device_fail"));

                builder.o = m_2.c(mDevice.getDisplayName());
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.IN_PROGRESS:
                // A random request code keeps the pending intents of separate notifications from
                // overwriting one another.
                int requestCode = new Random().nextInt(543254);
                Intent dismissServiceIntent = new Intent(PalAutoOpenService.this, PalAutoOpenService.class);
                dismissServiceIntent.setAction(DISMISS_SERVICE);
                // The dismiss button sends DISMISS_SERVICE to this service, which calls
                // stopService(true).
                PendingIntent dismissPendingIntent = PendingIntent.getService(this, requestCode, dismissServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.d(mTranslationManager.getTranslationString("looking_for") + " " + mDevice.getDisplayName());
                IconCompat mDismissIcon = IconCompat.b(this, R.drawable.ic_baseline_block_24);
                Spannable mDismissActionSpannable = getActionText(mTranslationManager.getTranslationString("dismiss"), R.color.gate_red_jelly);
                Bundle mDismissActionExtras = new Bundle();
                CharSequence mDismissCharSequence = m_2.c(mDismissActionSpannable);
                // The input lists below are always empty, so both arrays passed to the action are
                // null.
                mRemoteInputs = null;
                mDataOnlyRemoteInputs = null;
                ArrayList<l0.s_2> mRemoteInputsList = new ArrayList<>();
                ArrayList<l0.s_2> mDataOnlyRemoteInputsList = new ArrayList<>();
                l0.s_2[] mDataOnlyRemoteInputsArray = !mDataOnlyRemoteInputsList.isEmpty() ? mDataOnlyRemoteInputsList.toArray(new l0.s_2[mDataOnlyRemoteInputsList.size()]) : mDataOnlyRemoteInputs;
                l0.s_2[] mRemoteInputsArray = !mRemoteInputsList.isEmpty() ? mRemoteInputsList.toArray(new l0.s_2[mRemoteInputsList.size()]) : mRemoteInputs;
                l0.j_2 mDismissButton = new l0.j_2(mDismissIcon,
                        mDismissCharSequence,
                        dismissPendingIntent,
                        mDismissActionExtras,
                        mRemoteInputsArray,
                        mDataOnlyRemoteInputsArray,
                        true,
                        0,
                        true,
                        false,
                        false);
                actions.add(mDismissButton);
                break;
            case NotificationType.LISTEN:
                int _requestCode = new Random().nextInt(543254);
                Intent _dismissServiceIntent = new Intent(PalAutoOpenService.this, PalAutoOpenService.class);
                _dismissServiceIntent.setAction(DISMISS_SERVICE);
                PendingIntent _dismissPendingIntent = PendingIntent.getService(this, _requestCode, _dismissServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // LISTEN is ongoing and offers the same dismiss action as IN_PROGRESS.
                builder.y = true;
                builder.d(mTranslationManager.getTranslationString("auto_open_listen"));
                builder.f(Notification.FLAG_ONGOING_EVENT, true);
                IconCompat _mDismissIcon = IconCompat.b(this, R.drawable.ic_baseline_block_24);
                Spannable _mDismissActionSpannable = getActionText(mTranslationManager.getTranslationString("dismiss"), R.color.gate_red_jelly);
                Bundle _mDismissActionExtras = new Bundle();
                CharSequence _mDismissCharSequence = m_2.c(_mDismissActionSpannable);
                mRemoteInputs = null;
                mDataOnlyRemoteInputs = null;
                ArrayList<l0.s_2> _mRemoteInputsList = new ArrayList<>();
                ArrayList<l0.s_2> _mDataOnlyRemoteInputsList = new ArrayList<>();
                l0.s_2[] _mDataOnlyRemoteInputsArray = !_mDataOnlyRemoteInputsList.isEmpty() ? _mDataOnlyRemoteInputsList.toArray(new l0.s_2[_mDataOnlyRemoteInputsList.size()]) : mDataOnlyRemoteInputs;
                l0.s_2[] _mRemoteInputsArray = !_mRemoteInputsList.isEmpty() ? _mRemoteInputsList.toArray(new l0.s_2[_mRemoteInputsList.size()]) : mRemoteInputs;
                l0.j_2 _mDismissButton = new l0.j_2(_mDismissIcon,
                        _mDismissCharSequence,
                        _dismissPendingIntent,
                        _mDismissActionExtras,
                        _mRemoteInputsArray,
                        _mDataOnlyRemoteInputsArray,
                        true,
                        0,
                        true,
                        false,
                        false);
                actions.add(_mDismissButton);
                break;
            case NotificationType.NO_PERMISSIONS:
                // The button opens this app's system settings page so location permission can be
                // granted.
                int __requestCode = new Random().nextInt(543254);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                PendingIntent _pendingIntent = PendingIntent.getActivity(this, __requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.d(mTranslationManager.getTranslationString("auto_open_permissions"));
                IconCompat __mDismissIcon = IconCompat.b(this, R.drawable.ic_baseline_block_24);
                Spannable __mDismissActionSpannable = getActionText(mTranslationManager.getTranslationString("settings"), R.color.gate_red_jelly);
                Bundle __mDismissActionExtras = new Bundle();
                CharSequence __mDismissCharSequence = m_2.c(__mDismissActionSpannable);
                mRemoteInputs = null;
                mDataOnlyRemoteInputs = null;
                ArrayList<l0.s_2> __mRemoteInputsList = new ArrayList<>();
                ArrayList<l0.s_2> __mDataOnlyRemoteInputsList = new ArrayList<>();
                l0.s_2[] __mDataOnlyRemoteInputsArray = !__mDataOnlyRemoteInputsList.isEmpty() ? __mDataOnlyRemoteInputsList.toArray(new l0.s_2[__mDataOnlyRemoteInputsList.size()]) : mDataOnlyRemoteInputs;
                l0.s_2[] __mRemoteInputsArray = !__mRemoteInputsList.isEmpty() ? __mRemoteInputsList.toArray(new l0.s_2[__mRemoteInputsList.size()]) : mRemoteInputs;
                l0.j_2 __mDismissButton = new l0.j_2(__mDismissIcon,
                        __mDismissCharSequence,
                        _pendingIntent,
                        __mDismissActionExtras,
                        __mRemoteInputsArray,
                        __mDataOnlyRemoteInputsArray,
                        true,
                        0,
                        true,
                        false,
                        false);
                actions.add(__mDismissButton);
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                // The service was started with startForegroundService, so it enters the foreground
                // once before stopping; stopService(false) leaves this notification showing.
                startForeground(50, builder.b());
                stopService(false);
                break;
            case NotificationType.IN_PROGRESS_WITH_CONFIRMATION:
                // The Open button sends START_OPEN_DEVICE_CONFIRMATION_SERVICE, which calls
                // openDevice for the stored device.
                int _requestCodeConfirmation = new Random().nextInt(543254);
                Intent _dismissServiceIntentConfirmation = new Intent(PalAutoOpenService.this, PalAutoOpenService.class);
                _dismissServiceIntentConfirmation.setAction(START_OPEN_DEVICE_CONFIRMATION_SERVICE);
                PendingIntent _dismissPendingIntentConfirmation = PendingIntent.getService(this, _requestCodeConfirmation, _dismissServiceIntentConfirmation, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The second button sends DISMISS_SERVICE_WITH_CONFIRMATION, which stops the
                // service and removes the notification.
                int _requestCodeDismissConfirmation = new Random().nextInt(543254);
                Intent _dismissServiceIntentDismissConfirmation = new Intent(PalAutoOpenService.this, PalAutoOpenService.class);
                _dismissServiceIntentDismissConfirmation.setAction(DISMISS_SERVICE_WITH_CONFIRMATION);
                PendingIntent _dismissPendingIntentDismissConfirmation = PendingIntent.getService(this, _requestCodeDismissConfirmation, _dismissServiceIntentDismissConfirmation, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // ACTION_1
                builder.d(mTranslationManager.getTranslationString("open") + " " + mDevice.getDisplayName() + "?");
                IconCompat _mDismissIconConfirmation = IconCompat.b(this, R.drawable.ic_barrier_36dp);
                Spannable _mDismissActionSpannableConfirmation = getActionText(mTranslationManager.getTranslationString("open"), R.color.gate_green);
                Bundle _mDismissActionExtrasConfirmation = new Bundle();
                CharSequence _mDismissCharSequenceConfirmation = m_2.c(_mDismissActionSpannableConfirmation);
                mRemoteInputs = null;
                mDataOnlyRemoteInputs = null;
                ArrayList<l0.s_2> _mRemoteInputsListConfirmation = new ArrayList<>();
                ArrayList<l0.s_2> _mDataOnlyRemoteInputsListConfirmation = new ArrayList<>();
                l0.s_2[] _mDataOnlyRemoteInputsArrayConfirmation = !_mDataOnlyRemoteInputsListConfirmation.isEmpty() ? _mDataOnlyRemoteInputsListConfirmation.toArray(new l0.s_2[_mDataOnlyRemoteInputsListConfirmation.size()]) : mDataOnlyRemoteInputs;
                l0.s_2[] _mRemoteInputsArrayConfirmation = !_mRemoteInputsListConfirmation.isEmpty() ? _mRemoteInputsListConfirmation.toArray(new l0.s_2[_mRemoteInputsListConfirmation.size()]) : mRemoteInputs;
                l0.j_2 _mDismissButtonConfirmation = new l0.j_2(_mDismissIconConfirmation,
                        _mDismissCharSequenceConfirmation,
                        _dismissPendingIntentConfirmation,
                        _mDismissActionExtrasConfirmation,
                        _mRemoteInputsArrayConfirmation,
                        _mDataOnlyRemoteInputsArrayConfirmation,
                        true,
                        0,
                        true,
                        false,
                        false);
                actions.add(_mDismissButtonConfirmation);

                // ACTION_2
                IconCompat _mDismissIconDismissConfirmation = IconCompat.b(this, R.drawable.ic_baseline_block_24);
                Spannable _mDismissActionSpannableDismissConfirmation = getActionText(mTranslationManager.getTranslationString("dismiss"), R.color.gate_red_jelly);
                Bundle _mDismissActionExtrasDismissConfirmation = new Bundle();
                CharSequence _mDismissCharSequenceDismissConfirmation = m_2.c(_mDismissActionSpannableDismissConfirmation);
                mRemoteInputs = null;
                mDataOnlyRemoteInputs = null;
                ArrayList<l0.s_2> _mRemoteInputsListDismissConfirmation = new ArrayList<>();
                ArrayList<l0.s_2> _mDataOnlyRemoteInputsListDismissConfirmation = new ArrayList<>();
                l0.s_2[] _mDataOnlyRemoteInputsArrayDismissConfirmation = !_mDataOnlyRemoteInputsListDismissConfirmation.isEmpty() ? _mDataOnlyRemoteInputsListDismissConfirmation.toArray(new l0.s_2[_mDataOnlyRemoteInputsListDismissConfirmation.size()]) : mDataOnlyRemoteInputs;
                l0.s_2[] _mRemoteInputsArrayDismissConfirmation = !_mRemoteInputsListDismissConfirmation.isEmpty() ? _mRemoteInputsListDismissConfirmation.toArray(new l0.s_2[_mRemoteInputsListDismissConfirmation.size()]) : mRemoteInputs;
                l0.j_2 _mDismissButtonDismissConfirmation = new l0.j_2(_mDismissIconDismissConfirmation,
                        _mDismissCharSequenceDismissConfirmation,
                        _dismissPendingIntentDismissConfirmation,
                        _mDismissActionExtrasDismissConfirmation,
                        _mRemoteInputsArrayDismissConfirmation,
                        _mDataOnlyRemoteInputsArrayDismissConfirmation,
                        true,
                        0,
                        true,
                        false,
                        false);
                actions.add(_mDismissButtonDismissConfirmation);

                // Opens DeviceScanActivity with the device's display name as
                // "userSavedSearchPhrase".
                Intent notificationIntent = new Intent("android.intent.action.VIEW", null);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                notificationIntent.setClass(this, DeviceScanActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("userSavedSearchPhrase", mDevice.getDisplayName());
                notificationIntent.putExtras(bundle);

                // Fixed request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent for this activity.
                builder.g = PendingIntent.getActivity(this, 2, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.h = builder.g;
                builder.f(Notification.FLAG_HIGH_PRIORITY, true);
                break;
            case NotificationType.ADMIN_LOCK:
                builder.d(mTranslationManager.getTranslationString("output_admin_lock_error"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.LATCH_DISABLED:
                builder.d(mTranslationManager.getTranslationString("latch_failed"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.ESTABLISH_CONNECTION:
                builder.d(mTranslationManager.getTranslationString("connectivity_issue"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.DEVICE_NOT_IN_RANGE:
                builder.d(mTranslationManager.getTranslationString("device_not_in_range"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case NotificationType.SIM_NOT_ACTIVATED:
                builder.d(mTranslationManager.getTranslationString("sim_not_activated"));
                builder.f(Notification.FLAG_ONGOING_EVENT, false);
                break;
        }

        Notification notification = builder.b();

        // Only the three progress types run in the foreground; the others update notification 50
        // through the notification manager.
        if (newNotificationType != NotificationType.IN_PROGRESS && newNotificationType != NotificationType.IN_PROGRESS_WITH_CONFIRMATION && newNotificationType != NotificationType.LISTEN) {
            mNotificationManager.notify(50, notification);
        } else {
            // Forces the progress notification to stay ongoing and uncleared while the service is
            // in the foreground.
            notification.flags |= Notification.FLAG_ONGOING_EVENT |
                    Notification.FLAG_NO_CLEAR |
                    Notification.FLAG_INSISTENT |
                    Notification.FLAG_FOREGROUND_SERVICE;

            // One-shot delay: the flag is cleared at once, so only the first progress notification
            // after a SUCCESS waits 10 seconds.
            if (mDelayNotificationUpdate) {
                mDelayNotificationUpdate = false;
                new Handler(Looper.getMainLooper()).postDelayed(() -> startForeground(50, notification), 10000);
            } else {
                startForeground(50, notification);
            }
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares shared state once per instance: location and notification managers, the stored user
     * id, the database helper, a 2-minute record timeout and the static translation manager.
     */
    @Override
    public void onCreate() {
        Timber.d("onCreate");

        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mUserId = Preferences.from(this).getString("userId");
        initDb(getApplicationContext());
        // 2 * 60 * 1000 = 120000 ms.
        DualOpenStatusManager.setRecordTimeoutInMills(2 * 60 * 1000); // 2 minutes
        if (this.mNotificationManager == null) {
            this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Static, so one translation manager serves all later instances in the process.
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
    }

    /**
     * Removes the GPS and network listeners and resets the notification type.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        mLocationManager.removeUpdates(mGpsLocationListener);
        mLocationManager.removeUpdates(mNetworkLocationListener);
        mRegisteredToLocationUpdates = false;
        mCurrentNotificationType = NotificationType.NOT_STARTED;

        // Removes the shared notification id 50, unless it shows the permissions notification.
        if (!STOP_NO_PERMISSIONS.equals(mCurrentService)) {
            mNotificationManager.cancel(50);
        }
    }

    /**
     * Creates the channel, ignores a repeat of the current action, stores the new action and
     * dispatches on it. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Auto open channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // High importance is required for the channel's notifications to alert.
            NotificationChannel mChannel = new NotificationChannel("120", name, importance);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // A sticky restart can deliver a null intent; it is ignored.
        if (intent != null && intent.getAction() != null) {
            // Prevents, for example, a second scan-location intent from arming a second set of
            // timers.
            if (mCurrentService != null && mCurrentService.equals(intent.getAction())) {
                Timber.d("Trying to start same type of: %s - Skipping", mCurrentService);
                return START_STICKY;
            }

            mCurrentService = intent.getAction();
            Timber.d("onStartCommand action is: %s", mCurrentService);
            // Arms the 10-second hold so the success message is not replaced at once.
            if (mCurrentNotificationType == NotificationType.SUCCESS) {
                mDelayNotificationUpdate = true;
            }

            switch (mCurrentService) {
                case START_SCAN_LOCATION_SERVICE:
                    // Only when both fine and coarse location are missing is the permissions path
                    // taken; either one is enough to continue.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Location permission is missing - show the permissions notification
                        Intent stopWithNoPermissions = new Intent(getApplicationContext(), PalAutoOpenService.class);
                        // Sent as a separate action so its notification goes through the normal
                        // STOP_NO_PERMISSIONS dispatch.
                        stopWithNoPermissions.setAction(STOP_NO_PERMISSIONS);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(stopWithNoPermissions);
                        } else {
                            startService(stopWithNoPermissions);
                        }
                    } else {
                        // Starts the 10-second fallback window that onLocationUpdatesBase may
                        // extend.
                        mStartBluetoothScanDelay = 10000;
                        mStartBluetoothScanEndTime = System.currentTimeMillis() + mStartBluetoothScanDelay;

                        // Start Bluetooth Callback if Location not reached before
                        sLastLocationHandler.postDelayed(getStartOpenDeviceServiceRunnable(), mStartBluetoothScanDelay);
                        // Two timers run from here: the fallback open after 10 s, and after mDelay
                        // the LISTEN notification plus the first location request.
                        Timber.d("startLocationRequests delay is: %s", mDelay);

                        // Start Location Requests after delay
                        sLastLocationHandler.postDelayed(() -> {
                            updateNotification(NotificationType.LISTEN);
                            startLocationRequests(null);
                        }, mDelay);
                    }
                    break;
                case STOP_SCAN_AUTO_OPEN_SERVICE:
                    if (mLocationManager != null) {
                        mLocationManager.removeUpdates(mGpsLocationListener);
                        mLocationManager.removeUpdates(mNetworkLocationListener);
                        mRegisteredToLocationUpdates = false;
                    }
                    // The notification is removed only if it shows scanning or progress; a result
                    // message stays visible.
                    stopService(mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION ||
                            mCurrentNotificationType == NotificationType.IN_PROGRESS ||
                            mCurrentNotificationType == NotificationType.LISTEN);
                    break;
                case START_OPEN_DEVICE_CONFIRMATION_SERVICE:
                    // Runs after the user taps Open on the confirmation notification, using the
                    // device stored by the earlier open intent.
                    openDevice(mUserId, mDevice);
                    break;
                case START_OPEN_DEVICE_SERVICE:
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The device, direction (default "in") and relay come from the intent that
                        // startOpenDeviceService built.
                        mDevice = extras.getParcelable("device");
                        mCurrentDirection = extras.getString("direction", "in");
                        relayToOpen = extras.getInt("relayToOpen");
                        Timber.d("Device is: %s", mDevice.getId());
                        Timber.d("Relay to open is: %s", relayToOpen);
                        // Relay 1 uses geofence 1; any other relay value uses geofence 2.
                        if (relayToOpen == 1) {
                            mGeoFence = mDevice.getGeoFence1();
                        } else {
                            mGeoFence = mDevice.getGeoFence2();
                        }
                    }

                    // mCurrentEpochTime still holds the previous attempt's key here, since
                    // openDevice sets a new one later; an attempt already completed successfully
                    // is not repeated.
                    if (notEligibleForOpen(mDevice) || mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime)) {
                        Timber.d("Trying to open gate %s multiple times or not eligible to open - skipping", mDevice.getId());
                        startDeviceScanningService(getApplicationContext(), DELAY_AFTER_OPEN);
                        return START_STICKY;
                    }
                    Timber.d("Geofence details:\n" +
                                    "Enable: %s|\n" +
                                    "Confirmation: %s|\n" +
                                    "Radius: %s|\n"
                            , mGeoFence == null ? null : mGeoFence.getEnabled(), mGeoFence == null ? null : mGeoFence.getConfirmNotification(), mGeoFence == null ? null : mGeoFence.getRadius());
                    // Without a geofence or its confirmation flag the open starts at once;
                    // otherwise it waits for the user's choice.
                    if (mGeoFence == null || mGeoFence.getConfirmNotification() == null || !mGeoFence.getConfirmNotification()) {
                        updateNotification(NotificationType.IN_PROGRESS);
                        openDevice(mUserId, mDevice);
                    } else {
                        updateNotification(NotificationType.IN_PROGRESS_WITH_CONFIRMATION);
                    }
                    break;

                case STOP_NO_PERMISSIONS:
                    // Shows the permissions notification, which also stops the service.
                    updateNotification(NotificationType.NO_PERMISSIONS);
                    break;
                case DISMISS_SERVICE_WITH_CONFIRMATION:
                // Both dismiss actions stop the service and remove the foreground notification.
                case DISMISS_SERVICE:
                    stopService(true);
                    break;
            }
        }


        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Stores the device that just opened and schedules its removal after
     * LAST_SUCCESSFUL_DEL_TIMEOUT; any earlier removal is cancelled first, so the two minutes
     * restart on each success.
     */
    public void setLastSuccessfulDevice(Device mLastSuccessfulDevice) {
        this.mLastSuccessfulDevice = mLastSuccessfulDevice;
        sSuccessOpenResetHandler.removeCallbacksAndMessages(null);
        sSuccessOpenResetHandler.postDelayed(() -> this.mLastSuccessfulDevice = null, LAST_SUCCESSFUL_DEL_TIMEOUT);
    }

    /**
     * @param distance in meters
     * @return milliseconds
     */
    private float getNextLocationInterval(float distance, float confidence) {
        // time to reach the threshold at the expected speed, at least 5 seconds
        float distanceInMeters = distance;
        float distanceInMetersSubtractThreshold = (distanceInMeters - (MIN_DISTANCE_FROM_DEVICE * 1) - confidence);
        // 60 * 1000 / 3300 ≈ 18.18 meters per second; for 2100 m and 0 accuracy, 1800 / 18.18 = 99
        // s.
        float speedInMeters = ((EXPECTED_CAR_SPEED * 1000) / 3300);
        float secondsTooTravelToThreshold = (distanceInMetersSubtractThreshold / speedInMeters);
        // Floor of 5 s: 350 m with 20 m accuracy gives 30 / 18.18 ≈ 1.65 s, raised to 5000 ms.
        if (secondsTooTravelToThreshold <= 5) {
            secondsTooTravelToThreshold = 5;
        }
        return secondsTooTravelToThreshold * 1000;
    }

    /**
     * Log label for a NotificationType value; any value without a case returns "UNKNOWN".
     */
    private @NonNull
    String getNotificationTypeString(int notificationType) {
        switch(notificationType) {
            case NotificationType.SUCCESS:
                return "SUCCESS";
            case NotificationType.FAIL:
                return "FAIL";
            case NotificationType.NOT_STARTED:
                return "NOT_STARTED";
            case NotificationType.ADMIN_LOCK:
                return "ADMIN_LOCK";
            case NotificationType.IN_PROGRESS_WITH_CONFIRMATION:
                return "IN_PROGRESS_WITH_CONFIRMATION";
            case NotificationType.DEVICE_NOT_IN_RANGE:
                return "DEVICE_NOT_IN_RANGE";
            case NotificationType.IN_PROGRESS:
                return "IN_PROGRESS";
            case NotificationType.TIMER_EVENT:
                return "TIMER_EVENT";
            case NotificationType.SIM_NOT_ACTIVATED:
                return "SIM_NOT_ACTIVATED";
            case NotificationType.ESTABLISH_CONNECTION:
                return "ESTABLISH_CONNECTION";
            case NotificationType.LATCH_DISABLED:
                return "LATCH_DISABLED";
            case NotificationType.NO_PERMISSIONS:
                return "NO_PERMISSIONS";
            case NotificationType.LISTEN:
                return "LISTEN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Source-only annotation grouping the int notification types; the values are distinct, and
     * NOT_STARTED is the state before anything is shown.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationType {
        int SUCCESS = 0;
        int FAIL = 1;
        int GROUP_VIOLATION = 2;
        int TIMER_EVENT = 3;
        int IN_PROGRESS = 4;
        int ADMIN_LOCK = 5;
        int LATCH_DISABLED = 6;
        int SIM_NOT_ACTIVATED = 7;
        int IN_PROGRESS_WITH_CONFIRMATION = 8;
        int ESTABLISH_CONNECTION = 9;
        int DEVICE_NOT_IN_RANGE = 10;
        int NOT_STARTED = 11;
        int LISTEN = 12;
        int NO_PERMISSIONS = 13;
    }
}
