/*
 * Runs a started foreground service that tries to open a gate automatically as the phone
 * approaches it. Location fixes are measured against the device and distance returned by
 * getAutoOpenMinValue, and once that distance, plus the fix's accuracy, is under 200 m, beacon
 * ranging looks for the device's beacon. A ranged beacon comes back to this same service as a
 * START_OPEN_DEVICE_SERVICE intent, which checks eligibility, can ask for confirmation through the
 * notification, then sends a network open request and, with a strong enough signal, a Bluetooth
 * open. Commands arrive as intent actions in onStartCommand and share instance fields plus the
 * static beacon handler, so the order in which intents arrive matters. Both open paths record
 * progress in DualOpenStatusManager under mCurrentEpochTime, and the single notification, id 50,
 * reads that status to decide whether to replace or hold its current message.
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
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.IntDef;
import androidx.annotation.StringDef;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.util.Pair;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.CheckUpdates;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.DualOpenStatusManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.StringLoggingTree;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.GeoFence;
import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

import timber.log.Timber;

/**
 * Started-only service: onCreate wires up notifications, beacons, location and the database once,
 * and every later command arrives through onStartCommand.
 */
public class PalAutoOpenBeaconService extends Service {

    private static final long BEACON_INITIAL_SCAN_DELAY = 0L; // milliseconds
    /**
     * Every START_SCAN_LOCATION_AND_BEACON_SERVICE command posts a stop of ranging this long after
     * it arrives: 180000 ms, three minutes, however long the start was delayed.
     */
    private static final long BEACON_GLOBAL_SCAN_TIMEOUT = 180000L; // milliseconds
    /**
     * A beacon RSSI at or above this value, in dBm, lets openDevice try Bluetooth as well as the
     * network, so -75 qualifies and -85 does not. It is also the fallback when an intent carries
     * no beaconRssi extra.
     */
    private static final int DEFAULT_RSSI_FOR_OPEN = -80;
    /**
     * Holds the notification most recently built by updateNotification. The delayed posters send
     * whatever this holds when they run, which can be a newer build than the type they log.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private DormeTorDevice mCurrentDevice;
    /**
     * Wall-clock time in ms at which the pending start of ranging is due. onLocationUpdatesBase
     * compares it with a fresh travel-time estimate before posting a later start.
     */
    private long mBeaconEndTime;
    private boolean mRegisteredToLocationUpdates;
    /**
     * Created once by openBleDevice and reused, so it keeps the Context from that first call.
     */
    private BLEManager.WidgetListener mBleListener;
    private String mUserId;
    /**
     * 1 selects geoFence1 and the lastOpen column; any other value selects geoFence2 and
     * lastOpen2.
     */
    private int relayToOpen;
    /**
     * Action of the last command that was accepted; onStartCommand drops a repeat of it unless
     * mRetryBluetooth is set.
     */
    private String mCurrentService;
    /**
     * Set when a Bluetooth attempt was skipped or could not start, so that the same action may be
     * delivered again and handled.
     */
    private boolean mRetryBluetooth = false;
    /**
     * Static, so the first instance creates it and later instances of the service reuse it.
     */
    private static TranslationManager mTranslationManager;

    /**
     * Device being worked on in Device form, as carried in intents and used for eligibility and
     * display names; mCurrentDevice holds the database row that BLEManager.connect receives.
     */
    private Device mDevice;
    /**
     * Stays false until a check-updates run reports isUpdated true, so each location fix starts
     * another check until one does.
     */
    private boolean mCheckUpdatesCompleted = false;
    private Runnable mStartScanBeaconServiceRunnable;
    private Runnable mStopScanBeaconServiceRunnable;
    /**
     * Runs CheckUpdates with this service's composite disposable and runs completed once the check
     * reports done.
     */
    private void checkUpdates(Context context, Runnable completed) {
        new CheckUpdates().run(context, autoOpenCompositeDisposable, new IOnCheckUpdatedCompletion() {
            @Override
            public void onDone(boolean isUpdated) {
                // A false result leaves the flag false, so onLocationUpdatesBase keeps calling
                // this method on later fixes.
                mCheckUpdatesCompleted = isUpdated;
                completed.run();
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onReloadDb() {

                // The database is closed only if it is open, then recreated, and the database
                // operations are reloaded for the new instance.
                if (DataBaseManager.getInstance().isOpen()){
                    DataBaseManager.getInstance().close();
                }

                DataBaseManager.getInstance().recreate();
                Utils.reloadDatabaseOperations(context);
                // Clearing the composite disposes every request still in flight, so their
                // callbacks no longer arrive against the rebuilt database.
                autoOpenCompositeDisposable.clear();
                mDevice = null;
                mCurrentDevice = null;
                // Drops every pending ranging start and stop timer, because the device references
                // they would act on were just cleared.
                sBeaconHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Distance threshold in metres. A fix whose distance plus accuracy falls below it starts
     * ranging, and travel-time estimates are measured to this edge.
     */
    private final float MIN_DISTANCE_FROM_DEVICE = 200; // meters
    /**
     * Both provider flags are read once in onCreate and decide which providers are later
     * registered and unregistered.
     */
    private boolean mIsGpsProviderEna;
    private boolean mIsNetworkProviderEna;

    /**
     * Built once and cached, so every post and every direct run uses the same Runnable instance.
     */
    private Runnable getStartScanBeaconServiceRunnable() {
        if (mStartScanBeaconServiceRunnable == null) {
            mStartScanBeaconServiceRunnable = () -> startBeaconScanning();
        }
        return mStartScanBeaconServiceRunnable;
    }

    private Runnable getStopScanBeaconServiceRunnable() {
        if (mStopScanBeaconServiceRunnable == null) {
            mStopScanBeaconServiceRunnable = () -> stopBeaconScanning();
        }
        return mStopScanBeaconServiceRunnable;
    }

    // 60 Km/h
    private final float EXPECTED_CAR_SPEED = 60f;

    /**
     * Wraps action text in a span that colours its whole length. Below API 25 it returns the text
     * without colour.
     */
    private Spannable getActionText(String actionText, @ColorRes int color) {
        Spannable spannableText = new SpannableString(actionText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            spannableText.setSpan(
                    new ForegroundColorSpan(this.getColor(color)),
                    0,
                    spannableText.length(),
                    0
            );
        }

        return spannableText;
    }

    /**
     * Time in ms for which the NO_PERMISSIONS notification stays up before stopServiceNow runs.
     */
    private final long NOTIFICATION_DELAY = 10000;
    /**
     * Main-looper handler that carries every notification post and every delayed notification
     * change; onDestroy clears it.
     */
    private final Handler mDelayedNotificationHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a delayed applyNotificationType is pending, so a second delay is not stacked on
     * top of it.
     */
    private boolean mIsDelayedNotificationScheduled = false;
    /**
     * Epoch seconds adjusted by the server offset. It keys this attempt's entry in
     * DualOpenStatusManager and is sent, in hex, with the network open.
     */
    long mCurrentEpochTime = 0;
    /**
     * Geofence of the relay being opened. Its retry value, in seconds, sets the start delay and is
     * passed in milliseconds with each status update.
     */
    GeoFence mGeoFence;
    final DualOpenStatusManager mDualOpenStatusManager = DualOpenStatusManager.getInstance();
    /**
     * Time of the last startForeground or notify call, used by the wrappers to space out posts.
     */
    private long mLastNotificationTime;

    /**
     * Called once from onCreate. It needs mTranslationManager and the notification channel to
     * exist already, because it builds the LISTEN notification.
     */
    private void initBeacon() {
        Timber.i("initBeacon");

        // route the beacon library logs into our own logging tree
        StringLoggingTree stringLoggingTree = MainApplication.sStringLoggingTree;
        // Fails fast when the application's logging tree is absent, since beacon library logs are
        // routed into it and onDestroy uploads its strings.
        if (stringLoggingTree == null) {
            throw new NullPointerException("Logger may not be null.");
        }
        LogManager.setLogger(stringLoggingTree);

        // The static handler is replaced on each init; stopBeaconsNow sets it to null again.
        sBeaconHandler = new Handler(Looper.getMainLooper());

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        List<BeaconParser> beaconParsers = mBeaconManager.getBeaconParsers();
        BeaconParser beaconParser = new BeaconParser();
        // Beacon library layout syntax: a two-byte service match, a one-byte type match, the power
        // field at byte 3, and two identifiers at bytes 4-13 and 14-19.
        beaconParser.setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
        beaconParsers.add(beaconParser);

        Identifier beaconId = Identifier.parse(BEACON_IDENTIFIER);
        // Only beacons whose first identifier equals BEACON_IDENTIFIER fall in this region; the
        // other identifiers are left open.
        mBeaconRegion = new Region(BEACON_UID, beaconId, null, null);

        Timber.i("initBeacon - enableForegroundServiceScanning");
        mBeaconManager.disableForegroundServiceScanning();
        // With useUpdate false, updateNotification only builds the LISTEN notification and returns
        // it, without posting it or changing mCurrentNotificationType. The library shows it under
        // id 50, the same id the service posts under everywhere.
        mBeaconManager.enableForegroundServiceScanning(updateNotification(NotificationType.LISTEN, false), 50);
        // In background mode each scan lasts 2000 ms, with 2000 ms between scans.
        mBeaconManager.setBackgroundBetweenScanPeriod(2000);
        mBeaconManager.setBackgroundScanPeriod(2000);
    }

    /**
     * Intent actions understood by onStartCommand; the service sends several of them to itself to
     * move between phases.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            PalAutoOpenServiceType.START_SCAN_LOCATION_AND_BEACON_SERVICE,
            PalAutoOpenServiceType.STOP_AUTO_OPEN_SERVICE,
            PalAutoOpenServiceType.START_OPEN_DEVICE_SERVICE,
            PalAutoOpenServiceType.START_OPEN_DEVICE_CONFIRMATION_SERVICE,
            PalAutoOpenServiceType.DISMISS_SERVICE,
            PalAutoOpenServiceType.DISMISS_SERVICE_WITH_CONFIRMATION,
            PalAutoOpenServiceType.STOP_NO_PERMISSIONS,
    })
    public @interface PalAutoOpenServiceType {
        String START_SCAN_LOCATION_AND_BEACON_SERVICE = "startScanLocationAndBeaconService";
        String STOP_AUTO_OPEN_SERVICE = "stopAutoOpenService";
        String START_OPEN_DEVICE_SERVICE = "startOpenDeviceService";
        String START_OPEN_DEVICE_CONFIRMATION_SERVICE = "startOpenDeviceConfirmationService";
        String DISMISS_SERVICE = "dismissService";
        String DISMISS_SERVICE_WITH_CONFIRMATION = "dismissServiceWithConfirmation";
        String STOP_NO_PERMISSIONS = "stopNoPermissions";
    }

    /**
     * True once startForeground has run. It decides whether the next notification goes through
     * notify or startForeground.
     */
    private boolean mIsServiceStarted = false;

    /**
     * Single listener for both providers; each fix goes to onLocationUpdatesBase on the main
     * looper passed at registration.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationUpdatesBase(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Type of the notification shown, or scheduled to show. shouldSkipNotification compares
     * against it, and NOT_STARTED marks a stopped service.
     */
    private int mCurrentNotificationType = NotificationType.NOT_STARTED;

    /**
     * Every request subscription in this class is passed here, and onReloadDb clears it.
     */
    final io.reactivex.rxjava3.disposables.CompositeDisposable autoOpenCompositeDisposable = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("onCreate");

        // Only the first instance creates the translation manager, because the field is static.
        if (mTranslationManager == null){
            mTranslationManager = TranslationManager.getInstance(this);
        }

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        // Channel "120" must exist before any notification is built; updateNotification uses the
        // same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.i("Creating a channel for AutoOpen notifications");
            String channelId = "120";
            final String channelName = "Auto open channel";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Runs after the channel and translation manager exist, because it builds and registers
        // the LISTEN notification.
        initBeacon();

        // Locations
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Provider state is sampled once here. Later registrations use these flags, while the
        // start-scan command checks the providers again.
        mIsGpsProviderEna = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mIsNetworkProviderEna = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Timber.i("GPS Provider ena? %s", mIsGpsProviderEna);
        Timber.i("Network Provider ena? %s", mIsNetworkProviderEna);

        // Read once; openDevice strips it down to its digits for the timestamp request.
        mUserId = Preferences.from(this).getString("userId");

        // Installs the database open-helper creator using the application context if none is set
        // yet.
        initDb(getApplicationContext());
    }

    /**
     * Unregisters location, hides notification 50 and stops beacons, then uploads the collected
     * log strings.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy");

        // removeUpdates is called only for providers that were enabled at creation; both fields
        // hold the same listener.
        if (mIsGpsProviderEna) {
            mLocationManager.removeUpdates(mGpsLocationListener);
        }

        if (mIsNetworkProviderEna) {
            mLocationManager.removeUpdates(mNetworkLocationListener);
        }

        mRegisteredToLocationUpdates = false;
        mCurrentNotificationType = NotificationType.NOT_STARTED;
        mDelayedNotificationHandler.removeCallbacksAndMessages(null);
        mNotificationManager.cancel(50);
        // Only posts stopBeaconsNow to the beacon handler, so ranging actually stops on a later
        // main-loop pass.
        stopBeacons();

        LogBluetooth body = new LogBluetooth();
        // Sends every string the logging tree has gathered; the tree is removed from Timber only
        // after the server accepts them.
        body.setLog(MainApplication.sStringLoggingTree.getStrings());
        ConnectionManager.getInstance().userBluetoothOpenLog(MainApplication.applicationContext, body, new Response() {
            @Override
            public void onResponse(Object response) {
                Timber.uproot(MainApplication.sStringLoggingTree);
            }

            @Override
            public void onFailed(Object error) {

            }

            @Override
            public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable subscription) {
                autoOpenCompositeDisposable.add(subscription);
            }
        });
    }



    /**
     * Dispatches on the intent action. Each accepted action becomes mCurrentService, and
     * START_STICKY is returned on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // The same action twice in a row is ignored, except after a skipped Bluetooth attempt,
            // when mRetryBluetooth lets it through.
            if (mCurrentService != null && mCurrentService.equals(intent.getAction()) && !mRetryBluetooth) {
                Timber.i("Trying to start same type of: %s - Skipping", mCurrentService);
                return START_STICKY;
            }

            // Saved before being overwritten, so the start-scan branch can tell whether it follows
            // an open attempt.
            String previousService = mCurrentService;

            mCurrentService = intent.getAction();
            Timber.i("onStartCommand action is: %s", mCurrentService);

            switch (mCurrentService) {
                case PalAutoOpenServiceType.START_SCAN_LOCATION_AND_BEACON_SERVICE: {
                    // Stops early when neither fine nor coarse location is granted, or when both
                    // GPS and network providers are off. Having either permission and either
                    // provider is enough to go on.
                    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                            (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                            )) {

                        // The no-permission state goes back through onStartCommand as its own
                        // action, which then shows the settings notification.
                        Intent stopNoPermissionIntent = new Intent(getApplicationContext(), PalAutoOpenBeaconService.class);
                        stopNoPermissionIntent.setAction(PalAutoOpenServiceType.STOP_NO_PERMISSIONS);

                        // From Android O on, starting the service this way needs
                        // startForegroundService.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            startForegroundService(stopNoPermissionIntent);
                        } else {
                            startService(stopNoPermissionIntent);
                        }
                    } else {
                        // Update checks, and the location requests started when they complete, run
                        // only when the scan did not come straight back from an open attempt.
                        if (previousService == null || (!previousService.equals(PalAutoOpenServiceType.START_OPEN_DEVICE_SERVICE) && !previousService.equals(PalAutoOpenServiceType.START_OPEN_DEVICE_CONFIRMATION_SERVICE))) {
                            checkUpdates(getApplicationContext(), () -> { startLocationRequestsWithoutLocation();});
                        }

                        long timerStartTime = 0;

                        // After an ineligible device or a completed open, ranging restarts only
                        // after the geofence retry period. For example, a retry of 30 s gives a
                        // delay of 30000 ms; otherwise the delay is 0.
                        if (mDevice != null && (notEligibleForOpen(mDevice) || mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime))) {
                            timerStartTime = (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry());
                        }

                        Timber.i("Setting timer of %s for start of beacon scanning", timerStartTime);

                        // Records when the delayed start is due, so a later location fix can
                        // compare its own estimate with it.
                        mBeaconEndTime = System.currentTimeMillis() + timerStartTime;
                        // Clears every earlier start and stop, so only the timers below remain on
                        // the beacon handler.
                        sBeaconHandler.removeCallbacksAndMessages(null);
                        final long scanDelay = timerStartTime;
                        sBeaconHandler.postDelayed(() -> startScanAfterDelay(scanDelay), timerStartTime);
                        // The stop fires 180 s after this command whatever the start delay, so
                        // with a 30 s delay ranging runs for about 150 s.
                        sBeaconHandler.postDelayed(() -> stopScanAfterTimer(), BEACON_GLOBAL_SCAN_TIMEOUT);
                    }
                }
                break;
                // Unregisters location, then stops the service. The flag handed to stopForeground
                // is true only for the listening and in-progress types.
                case PalAutoOpenServiceType.STOP_AUTO_OPEN_SERVICE: {
                    if (mLocationManager != null) {
                        if (mIsGpsProviderEna) {
                            mLocationManager.removeUpdates(mGpsLocationListener);
                        }
                        if (mIsNetworkProviderEna) {
                            mLocationManager.removeUpdates(mNetworkLocationListener);
                        }
                        mRegisteredToLocationUpdates = false;
                    }

                    // The flag goes straight to stopForeground, where true also removes the
                    // notification.
                    boolean decreaseRetryCounter = mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION ||
                            mCurrentNotificationType == NotificationType.IN_PROGRESS ||
                            mCurrentNotificationType == NotificationType.LISTEN;
                    stopService(decreaseRetryCounter);
                }
                break;
                // Entered from handleBeaconsRanged with the device, relay, beacon address and RSSI
                // as extras.
                case PalAutoOpenServiceType.START_OPEN_DEVICE_SERVICE: {
                    Bundle b = intent.getExtras();
                    String address = "";
                    int rssi = DEFAULT_RSSI_FOR_OPEN;

                    if (b != null) {
                        // mDevice and relayToOpen set here are reused by the later confirmation
                        // action, which carries no device of its own.
                        mDevice = b.getParcelable("device");
                        relayToOpen = b.getInt("relayToOpen");
                        address = b.getString("address");
                        rssi = b.getInt("beaconRssi", DEFAULT_RSSI_FOR_OPEN);
                        Timber.i("Device is: %s", mDevice.getId());
                        Timber.i("Relay to open is: %s", relayToOpen);

                        // Relay 1 reads geoFence1 and any other relay reads geoFence2; this
                        // geofence supplies the retry and confirmation settings below.
                        if (relayToOpen == 1){
                            mGeoFence = mDevice.getGeoFence1();
                        } else {
                            mGeoFence = mDevice.getGeoFence2();
                        }
                    }

                    // notEligibleForOpen already posts its own notification. An entry already
                    // completed under the current epoch also blocks a second open.
                    if (notEligibleForOpen(mDevice) || mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime)) {
                        Timber.i("Trying to open gate %s multiple times or not eligible to open - skipping", mDevice.getId());
                        updateNotification(NotificationType.LISTEN);
                        // mCurrentService now holds the open action, so this sends a fresh
                        // start-scan intent rather than returning early.
                        startLocationAndBeaconService(getApplicationContext());
                        return START_STICKY;
                    }

                    Timber.i("Geofence details: Enable: %s| Confirmation: %s| RSSI: %s| Retry: %s|", mGeoFence.getEnabled(), mGeoFence.getConfirmNotification(), mGeoFence.getRssi(), mGeoFence.getRetry());

                    // With confirmation required, nothing opens yet. The notification gains an
                    // "open" action that re-sends the address and RSSI as
                    // START_OPEN_DEVICE_CONFIRMATION_SERVICE.
                    if (mGeoFence != null && (mGeoFence.getConfirmNotification() != null && mGeoFence.getConfirmNotification())) {
                        Intent confirmIntent = new Intent(this, PalAutoOpenBeaconService.class);
                        confirmIntent.setAction(PalAutoOpenServiceType.START_OPEN_DEVICE_CONFIRMATION_SERVICE);
                        confirmIntent.putExtra("address", address);
                        confirmIntent.putExtra("beaconRssi", rssi);
                        updateNotification(NotificationType.IN_PROGRESS_WITH_CONFIRMATION, confirmIntent, true);
                    } else {
                        // Without confirmation, the network and Bluetooth open starts at once.
                        openDevice(mUserId, mDevice, rssi, address);
                    }
                }
                break;
                // Sent by the notification's open action. It depends on mDevice and relayToOpen
                // left by the preceding START_OPEN_DEVICE_SERVICE in this service instance.
                case PalAutoOpenServiceType.START_OPEN_DEVICE_CONFIRMATION_SERVICE: {
                    BaseBundle extras = intent.getExtras();
                    int beaconRssi = DEFAULT_RSSI_FOR_OPEN;
                    String address = "";

                    if (extras != null) {
                        beaconRssi = extras.getInt("beaconRssi", DEFAULT_RSSI_FOR_OPEN);
                        address = extras.getString("address");

                        // The geofence is chosen again from the stored relay before opening.
                        if (relayToOpen == 1){
                            mGeoFence = mDevice.getGeoFence1();
                        } else {
                            mGeoFence = mDevice.getGeoFence2();
                        }
                    }

                    openDevice(mUserId, mDevice, beaconRssi, address);
                }
                break;
                // Both dismiss actions end the service and remove the notification.
                case PalAutoOpenServiceType.DISMISS_SERVICE_WITH_CONFIRMATION:
                case PalAutoOpenServiceType.DISMISS_SERVICE: {
                    stopService(true);
                }
                break;
                // Shows the settings notification, which stops the service itself after
                // NOTIFICATION_DELAY.
                case PalAutoOpenServiceType.STOP_NO_PERMISSIONS: {
                    updateNotification(NotificationType.NO_PERMISSIONS);
                }
                break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the first check ignores.
        return START_STICKY;
    }

    /**
     * Range callback from the beacon library. It takes the first beacon whose serial matches a
     * stored device with at least one enabled geofence and hands it to the service as an open
     * command.
     */
    private void handleBeaconsRanged(Collection beacons, Region region) {
        for (Object beacon1 : beacons) {
            Beacon beacon = (Beacon) beacon1;
            try {
                // The serial comes from the last raw packet; a short packet throws, and the catch
                // below records the exception before going on to the next beacon.
                String palSerial = parsePalSerialFromBeacon(beacon.getLastPacketRawBytes());
                List<DormeTorDevice> dormeTorDevices = DataBaseManager.getInstance().getDeviceBySerial(palSerial);
                // Beacons with no stored device, or whose first match has both geofences disabled,
                // are skipped.
                if (dormeTorDevices == null || dormeTorDevices.isEmpty() ||
                        (!dormeTorDevices.get(0).getGeoFence1().getEnabled() && !dormeTorDevices.get(0).getGeoFence2().getEnabled())) {
                    continue;
                }
                // Only the first device returned for the serial is used.
                mDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(dormeTorDevices.get(0));
                mCurrentDevice = dormeTorDevices.get(0);

                // An ineligible device, or an open already completed under the current epoch,
                // returns from the whole loop, so no later beacon in this batch is tried.
                if (notEligibleForOpen(mDevice) || mDualOpenStatusManager.doesCompletedSuccessfully(mCurrentEpochTime)) {
                    Timber.i("### Found beacon device %s with RSSI %s but NOT eligible to open ###", palSerial, beacon.getRssi());
                    updateNotification(NotificationType.LISTEN);
                    startLocationAndBeaconService(getApplicationContext());
                    return;
                }

                // Relay 1 wins when both geofences are enabled; relay 2 is chosen only when
                // geofence 1 is absent or disabled.
                if (mDevice.getGeoFence1() != null && mDevice.getGeoFence1().getEnabled()) {
                    relayToOpen = 1;
                } else if (mDevice.getGeoFence2() != null && mDevice.getGeoFence2().getEnabled()) {
                    relayToOpen = 2;
                }

                if (relayToOpen == 1){
                    mGeoFence = mDevice.getGeoFence1();
                } else {
                    mGeoFence = mDevice.getGeoFence2();
                }

                Timber.i("### Found beacon device %s with RSSI %s while scanning ###", mDevice.getId(), beacon.getRssi());

                // Sent back to this service so the open runs through onStartCommand with the
                // normal duplicate and eligibility checks.
                Intent startOpenDeviceIntent = new Intent(getApplicationContext(), PalAutoOpenBeaconService.class);
                startOpenDeviceIntent.putExtra("device", mDevice);
                startOpenDeviceIntent.putExtra("beaconRssi", beacon.getRssi());
                startOpenDeviceIntent.putExtra("address", beacon.getBluetoothAddress());
                startOpenDeviceIntent.putExtra("relayToOpen", relayToOpen);
                startOpenDeviceIntent.setAction(PalAutoOpenServiceType.START_OPEN_DEVICE_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startOpenDeviceIntent);
                } else {
                    startService(startOpenDeviceIntent);
                }

            } catch (Exception e) {
                // Failures are recorded to Crashlytics with two breadcrumbs, and the loop goes on
                // to the next beacon.
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("autoOpen");
                firebaseCrashlytics.log("beaconFailure");
                firebaseCrashlytics.recordException(e);
            }
        }
    }

    private boolean mDelayNotificationUpdate = false;

    /**
     * Starts ranging only when no region is being ranged, so repeated posts do not add a second
     * range notifier.
     */
    void startBeaconScanning() {
        if (mBeaconManager != null && mBeaconManager.getRangedRegions().isEmpty()) {
            Timber.i("mStartScanBeaconServiceRunnable - start scanning");
            // The notifier added here is removed by stopBeaconScanning or stopBeaconsNow.
            mBeaconManager.addRangeNotifier(this::handleBeaconsRanged);
            mBeaconManager.startRangingBeacons(mBeaconRegion);
            updateNotification(NotificationType.IN_PROGRESS);
        } else {
            Timber.i("mStartScanBeaconServiceRunnable already started - exiting");
        }
    }

    /**
     * Removes notifiers and stops ranging but keeps mBeaconManager, so a later start can reuse it,
     * unlike stopBeaconsNow.
     */
    void stopBeaconScanning() {
        Timber.i("mStopScanBeaconServiceRunnable - stop scanning");

        if (mBeaconManager != null && mBeaconRegion != null) {
            mBeaconManager.removeAllRangeNotifiers();
            mBeaconManager.stopRangingBeacons(mBeaconRegion);
        }
    }

    /**
     * Body of the delayed start posted by the start-scan command; the argument is used only in the
     * log line.
     */
    private void startScanAfterDelay(long timerStartTime) {
        Timber.i("timer(%s) has expired - start Beacon scanning", timerStartTime);
        getStartScanBeaconServiceRunnable().run();
    }

    private void stopScanAfterTimer() {
        Timber.i("timer(%s) has expired - stop Beacon scanning", BEACON_GLOBAL_SCAN_TIMEOUT);
        getStopScanBeaconServiceRunnable().run();
    }

    /**
     * Returns milliseconds until the next location fix: the seconds needed to close half the
     * distance to the 200 m edge at 60 km/h, with a floor of 5 s. For distance 1200 and accuracy
     * 0, (1200 - 200) / 33.33 = 30 s gives 30000.
     */
    private float getNextLocationInterval(final float distance, final float accuracy) {
        // the interval shrinks as we get closer to the device,
        // with a minimum of 5 seconds
        float res = (distance - MIN_DISTANCE_FROM_DEVICE - accuracy) / (EXPECTED_CAR_SPEED / 3.6f * 2);

        // Covers fixes near or inside the threshold, where the formula gives a small or negative
        // value; distance 300 gives 3 s, raised to 5000 ms.
        if (res <= 5) {
            res = 5;
        }

        return res * 1000;
    }

    /**
     * For each fix, starts ranging when near, stops it and reschedules a later start when far,
     * then re-registers location updates at an interval suited to the distance.
     */
    private void onLocationUpdatesBase(Location location) {
        Timber.i("onLocationUpdatesBase");

        // Without an accuracy estimate the fix counts as exact.
        float accuracy = 0;
        float speed;

        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }

        speed = location.getSpeed();

        // Keeps retrying the update check on each fix until one run reports isUpdated true.
        if (!mCheckUpdatesCompleted) {
            checkUpdates(getApplicationContext(), () -> {
            });
        }

        Timber.i("Location update from provider %s with accuracy %s and speed %s", location.getProvider(), accuracy, speed);
        Timber.i("Location Lat: %s, Lng: %s", location.getLatitude(), location.getLongitude());

        // Supplies the device and distance in metres that every decision below uses.
        Pair<DormeTorDevice, Float> minDeviceAndDistance = DataBaseManager.getInstance().getAutoOpenMinValue(location);

        Timber.i("Distance from %s(%s) is %s", minDeviceAndDistance.first.getDeviceId(), minDeviceAndDistance.first.getDisplayName(), minDeviceAndDistance.second);
        Timber.i("Distance + accuracy: %s | CurrentService: %s | DeviceId: %s", minDeviceAndDistance.second + accuracy, mCurrentService, (mCurrentDevice == null ? "null" : mCurrentDevice.getDeviceId()));

        // Starts ranging only in scan mode and when distance plus accuracy is under 200. For
        // distance 190 and accuracy 20 neither this branch nor the out-of-range branch runs,
        // because 210 is not under 200 and 190 - 200 - 20 is negative.
        if ((minDeviceAndDistance.second + accuracy) < MIN_DISTANCE_FROM_DEVICE && mCurrentService.equals(PalAutoOpenServiceType.START_SCAN_LOCATION_AND_BEACON_SERVICE)) {
            Timber.i("%s is within threshold - start beacon scanning", minDeviceAndDistance.first.getDeviceId());

            mDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(minDeviceAndDistance.first);

            if (sBeaconHandler != null) {
                sBeaconHandler.removeCallbacksAndMessages(null);
                // Cancels any delayed start or global stop, then starts ranging on the next loop
                // pass.
                sBeaconHandler.post(getStartScanBeaconServiceRunnable());
            }

            // Marks the start as already due, so an out-of-range fix soon after compares its
            // estimate against now.
            mBeaconEndTime = System.currentTimeMillis();
        }

        // check if we're more than the threshold from
        // any device we care about
        if (((minDeviceAndDistance.second - MIN_DISTANCE_FROM_DEVICE) - accuracy) > 0) {
            Timber.i("Device %s is completely out of range", mCurrentDevice != null ? mCurrentDevice.getDeviceId() : "NULL");
            // Remaining wait of the current start timer; negative once its due time has passed.
            long timeToScan = mBeaconEndTime - System.currentTimeMillis();
            // time to reach the threshold at the expected car speed
            long proposedTimeToScan = (long) ((minDeviceAndDistance.second - MIN_DISTANCE_FROM_DEVICE - accuracy) / (EXPECTED_CAR_SPEED / 3.6f) * 1000);
            // Estimated travel time to the 200 m edge at 16.67 m/s, at least 10 s. Distance 700
            // and accuracy 0 give 500 / 16.67 = 30 s, so 30000 ms.
            proposedTimeToScan = Math.max(proposedTimeToScan, 10 * 1000);

            if (sBeaconHandler != null) {
                // This also clears any start timer still pending, so ranging stops now.
                sBeaconHandler.removeCallbacksAndMessages(null);
                sBeaconHandler.post(getStopScanBeaconServiceRunnable());
            }

            // A new start is posted only when the new estimate is later than the old due time; the
            // due time moves to match it.
            if (proposedTimeToScan > timeToScan) {
                Timber.i("setup a new timer since proposedTimeToScan(%s) > timeToScan(%s) and cancel StartScanBeaconService", proposedTimeToScan, timeToScan);

                if (sBeaconHandler != null) {
                    sBeaconHandler.postDelayed(getStartScanBeaconServiceRunnable(), proposedTimeToScan);
                    mBeaconEndTime = System.currentTimeMillis() + proposedTimeToScan;
                }
            }

            // Puts the listening message back and makes sure the service is in scan mode, unless
            // it already is.
            updateNotification(NotificationType.LISTEN);
            startLocationAndBeaconService(getApplicationContext());
        }

        // Re-registers this fix's provider with an interval worked out from the distance.
        startLocationRequests(location);
    }

    /**
     * Returns true when the next notification should not replace the current one, based on the
     * current type and the Bluetooth and network status recorded under mCurrentEpochTime.
     */
    private boolean shouldSkipNotification(int nextNotificationType) {
        // Asking for the type already shown is always skipped.
        if (nextNotificationType == mCurrentNotificationType) {
            Timber.i("Same notification from type %s - skipping", getNotificationTypeString(nextNotificationType));
            return true;
        }

        // Under the manager's lock, so the record's timer cannot remove it between the check and the reads.
        if (mCurrentNotificationType != NotificationType.NOT_STARTED) synchronized (mDualOpenStatusManager) {
            // With no record, or a null one, under the current epoch, the status rules do not
            // apply and the notification goes ahead.
            if (mDualOpenStatusManager.getManager().containsKey(mCurrentEpochTime)) {
                if(mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null){
                    int currentBtStatus = mDualOpenStatusManager.getManager().get(mCurrentEpochTime).getBtStatus();
                    int currentNetworkStatus = mDualOpenStatusManager.getManager().get(mCurrentEpochTime).getNetworkStatus();
                    // Status 3 is a success: allow the result to replace an in-progress notification
                    if(currentBtStatus == 3 || currentNetworkStatus == 3){
                        if(mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION || mCurrentNotificationType == NotificationType.IN_PROGRESS){
                            return false;
                        }
                    }

                    // Skip while listening once one of the methods succeeded
                    if((currentBtStatus == 3 || currentNetworkStatus == 3) &&
                            mCurrentNotificationType == NotificationType.LISTEN){
                        return true;
                    }

                    // Status 4 is a failure: keep the in-progress notification while only one method failed
                    if((currentBtStatus == 4 && currentNetworkStatus != 4) ||
                            (currentBtStatus != 4 && currentNetworkStatus == 4)){
                        if(mCurrentNotificationType == NotificationType.IN_PROGRESS_WITH_CONFIRMATION || mCurrentNotificationType == NotificationType.IN_PROGRESS){
                            return true;
                        }
                    }

                    // Remaining combinations, such as both methods failed, do not block the
                    // update.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * With a fix, re-registers only that fix's provider at a distance-based interval. With null,
     * registers every provider enabled at creation at 5 s.
     */
    @SuppressLint("MissingPermission")
    private void startLocationRequests(Location currentLocation) {
        if (currentLocation != null) {
            Timber.i("Starting location requests for provider %s", currentLocation.getProvider());
            // The device from this lookup becomes mCurrentDevice, so openBleDevice connects to the
            // device nearest by the last fix.
            Pair<DormeTorDevice, Float> minDeviceAndDistance = DataBaseManager.getInstance().getAutoOpenMinValue(currentLocation);
            mCurrentDevice = minDeviceAndDistance.first;
            Timber.i("Current Distance for device: %s is: %s", minDeviceAndDistance.first.getDisplayName(), minDeviceAndDistance.second);
            // The interval is worked out in milliseconds, and the 0 passed below as the minimum
            // distance means updates are not limited by movement.
            long nextUpdateMillis = (long) getNextLocationInterval(minDeviceAndDistance.second, currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 0);
            Timber.i("Setting next interval to %s for provider %s", nextUpdateMillis, currentLocation.getProvider());
            // Both listener fields refer to the same object, so the switch below leaves the
            // listener unchanged.
            LocationListener locationListener = mGpsLocationListener;

            switch (currentLocation.getProvider()) {
                case LocationManager.NETWORK_PROVIDER: {
                    locationListener = mNetworkLocationListener;
                }
                break;
            }

            mLocationManager.requestLocationUpdates(currentLocation.getProvider(),
                    nextUpdateMillis,
                    0,
                    locationListener,
                    Looper.getMainLooper());
        } else {
            Timber.i("Starting location requests - current location is NULL");
            // Fixed 5 s interval used before any fix is known.
            final int defaultInterval = 5 * 1000;

            if (mIsGpsProviderEna) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, defaultInterval, 0, mGpsLocationListener, Looper.getMainLooper());
            }

            if (mIsNetworkProviderEna) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, defaultInterval, 0, mNetworkLocationListener, Looper.getMainLooper());
            }

            // True when at least one provider was registered.
            mRegisteredToLocationUpdates = mIsNetworkProviderEna || mIsGpsProviderEna;
        }
    }

    /**
     * Used as the completion of the update check, so first location requests begin only after the
     * check ends.
     */
    private void startLocationRequestsWithoutLocation() {
        startLocationRequests(null);
    }

    /**
     * Field initialisers run in source order, so locationListener, declared higher up, is already
     * set when this copy is taken.
     */
    private final LocationListener mGpsLocationListener = locationListener;

    /**
     * Same listener object as the GPS field, so removeUpdates on either field unregisters the one
     * listener.
     */
    private final LocationListener mNetworkLocationListener = mGpsLocationListener;

    /**
     * Switches the service back to scan mode by sending itself the start-scan action; it does
     * nothing when scan mode is already current.
     */
    private void startLocationAndBeaconService(Context context) {
        if (mCurrentService.equals(PalAutoOpenServiceType.START_SCAN_LOCATION_AND_BEACON_SERVICE)) {
            Timber.i("Already initiated scanning. Current service: %s, isRegisteredToLocationUpdates: %s", mCurrentService, mRegisteredToLocationUpdates);
            return;
        }

        Intent serviceIntent = new Intent(context, PalAutoOpenBeaconService.class);
        serviceIntent.setAction(PalAutoOpenServiceType.START_SCAN_LOCATION_AND_BEACON_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Sends the network open for the relay and records NETWORK status under mCurrentEpochTime: 1
     * when sent, then the result code from the response.
     */
    private void open4gDevice(Context context, String deviceId, int relayToOpen) {
        String finalCompleteDeviceId = deviceId;
        final int finalRelayToOpen = relayToOpen;

        // status 1: in progress
        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 1, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));

        // The epoch goes out as lowercase hex without a prefix; 4096 becomes "1000".
        ConnectionManager.getInstance().deviceOpenGate4G(MainApplication.applicationContext, deviceId, 108, String.valueOf(relayToOpen), Long.toHexString(mCurrentEpochTime), new Response() {
            @Override
            public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable subscription) {
                autoOpenCompositeDisposable.add(subscription);
            }

            @Override
            public void onResponse(Object result) {
                OpenGateRes openGateRes = (OpenGateRes) result;

                // A confirmed open stores the formatted open time on the device row, marks NETWORK
                // with status 3 and shows SUCCESS.
                if (openGateRes.isConfirmed()) {
                    Timber.i("*** Network Device opened successfully ***");

                    // Makes sure the open-helper creator is installed before the database write
                    // below.
                    initDb(context);
                    DormeTorDevice updateDevice = new DormeTorDevice();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    String strDate = dateFormat.format(Calendar.getInstance().getTime());

                    if (finalRelayToOpen == 1) {
                        updateDevice.setLastOpen(strDate);
                    } else {
                        updateDevice.setLastOpen2(strDate);
                    }

                    // Only the open-time field set on this partial row is written, for the row
                    // whose device id matches.
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(finalCompleteDeviceId), updateDevice);
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 3, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                    updateNotification(NotificationType.SUCCESS);
                } else if (openGateRes.isGroupViolation()) {
                    Timber.i("Failed, group violation");
                    // Group violation and timer event each record their own status code and
                    // matching notification.
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 8, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                    updateNotification(NotificationType.GROUP_VIOLATION);
                } else if (openGateRes.isTimerEvent()) {
                    Timber.i("Failed, timer event");
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 12, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                    updateNotification(NotificationType.TIMER_EVENT);
                } else {
                    Timber.i("No confirmation. Failed, try again");
                    // An unconfirmed response counts as a failure with status 4 and shows FAIL.
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                    updateNotification(NotificationType.FAIL);
                }
            }

            @Override
            public void onFailed(Object error) {
                Timber.i("Failed, try again");
                // A request failure records status 4 but leaves the notification as it is.
                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
            }
        });
    }

    /**
     * Connects over Bluetooth to the address worked out from the beacon MAC and reports the result
     * through the widget listener, which writes BT status and the notification.
     */
    private void openBleDevice(Context context, String deviceId) {
        Timber.i("Beacon MAC Address is: %s", deviceId);

        Timber.i("Pal MAC Address is: %s", transformMacAddress(deviceId));

        Timber.i("openBleDevice DeviceID: %s", (mCurrentDevice != null ? mCurrentDevice.getDeviceId() : "None"));

        // The listener is built only once; its callbacks read mCurrentEpochTime and mGeoFence when
        // they fire, so they apply to the attempt under way at that time.
        if (mBleListener == null) {
            mBleListener = new BLEManager.WidgetListener() {
                @Override
                public void onGateOpened(String deviceID, String openReason, long timeStamp) {
                    // The relay reported in the log comes from the device id setting, not from
                    // relayToOpen.
                    String relayPosition = !Utils.isInSecondRelaySetting(deviceID) ? "sr1" : "sr2";
                    int openByResult = 8;
                    String completeDeviceId = Utils.deviceIdNormalizer(deviceID);

                    LogBody body = new LogBody();
                    body.setDeviceId(completeDeviceId);
                    body.setOperation(relayPosition);

                    // openReason must be a decimal integer; any other text throws here before the
                    // log is sent.
                    int opermationReasonType = Integer.parseInt(openReason);
                    body.setLogReason(opermationReasonType);

                    // A zero device timestamp is replaced by local epoch seconds plus the stored
                    // server offset.
                    if (timeStamp == 0) {
                        Long localTs = System.currentTimeMillis() / 1000;
                        timeStamp = localTs + Preferences.from(context).getLong("timeStampLong");
                    }

                    body.setTime(timeStamp);
                    body.setOpenBy(openByResult);
                    ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{body}, new Response() {
                        @Override
                        public void onResponse(Object result) {
                            Timber.i("onResponse from Log");
                        }

                        @Override
                        public void onFailed(Object error) {
                            // A log that fails to upload is kept in pending storage under a new
                            // random key.
                            PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), body);
                        }

                        @Override
                        public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable subscription) {
                            autoOpenCompositeDisposable.add(subscription);
                        }
                    });
                    Timber.i("[onReceive] Device %s operation with reason %s", completeDeviceId, Utils.getLogReasonString(opermationReasonType));
                    // update the open status and the notification on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The status writes and notifications run on the main looper.
                        // shouldSkipNotification reads the status, so writing it before the
                        // notification, as on success, lets the result replace an in-progress
                        // message.
                        if (opermationReasonType == 0 || opermationReasonType == 61) {
                            // Reasons 0 and 61 count as success, 10 to 12 as group violation, 15
                            // as timer event, and every other reason as failure.
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 3, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                            updateNotification(NotificationType.SUCCESS);
                        } else if (opermationReasonType == 12 || opermationReasonType == 11 || opermationReasonType == 10) {
                            updateNotification(NotificationType.GROUP_VIOLATION);
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 8, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        } else if (opermationReasonType == 15) {
                            updateNotification(NotificationType.TIMER_EVENT);
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 12, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        } else {
                            updateNotification(NotificationType.FAIL);
                            mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        }
                    });
                }

                @Override
                public void onGateOpenFailed(boolean bleDeviceNotFound) {
                    Timber.i("[onReceive] onGateOpenFailed");

                    // Only a device that was not found marks BT as failed; other failures leave
                    // the status unchanged.
                    if (bleDeviceNotFound) {
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                    }

                    Timber.i("[onReceive] Device open fail");
                }

                @Override
                public void onResetGates() {
                    Timber.i("onResetGates");
                    // Reset requests are passed to BLEManager through the application context.
                    BLEManager.getInstance(context.getApplicationContext()).resetInRange();
                }

            };
        }

        // The listener is set before connecting, so the result of this connection reaches it.
        BLEManager.getInstance(context).setWidgetListener(mBleListener);
        Utils.setBluetoothOpenFromWidget(context, true);

        // Connects with the current epoch and mCurrentDevice, the database row from the last fix
        // or ranged beacon.
        BLEManager.getInstance(context).connect(context, mCurrentEpochTime, 8, mCurrentDevice, transformMacAddress(deviceId));
    }

    /**
     * Replaces the last hex digit of a 17-character MAC with that digit XOR 6, in upper case.
     * "AA:BB:CC:DD:EE:F0" becomes "...F6", and a final "A" (10) becomes "C" (12).
     */
    public String transformMacAddress(final String macAddress) {
        if (macAddress == null || macAddress.length() != 17) {
            throw new IllegalArgumentException("Invalid MAC address");
        }

        // Get the last character and validate it as a hex digit
        int lastCharIndex = macAddress.length() - 1;
        char lastChar = macAddress.charAt(lastCharIndex);
        int lastDigitValue = Character.digit(lastChar, 16);

        // Character.digit returns -1 for a non-hex character, which is rejected rather than
        // mapped.
        if (lastDigitValue == -1) {
            throw new IllegalArgumentException("Last character of MAC address is not a valid hex digit");
        }

        // Perform XOR with 6
        int transformedValue = lastDigitValue ^ 6;
        // XOR with 6 keeps the value within 0 to 15, so the result is always a single hex digit.
        String transformedHex = Integer.toHexString(transformedValue).toUpperCase();

        // Construct the new MAC address
        return macAddress.substring(0, lastCharIndex) + transformedHex;
    }

    /**
     * Stops beacons, resets the notification state and ends the service. The flag goes to
     * stopForeground, where true also removes the notification.
     */
    private void stopService(boolean decreaseRetryCounter) {
        // Only posted; the actual stop runs on the beacon handler after this method returns.
        stopBeacons();
        mCurrentNotificationType = NotificationType.NOT_STARTED;
        stopSelf();
        stopForeground(decreaseRetryCounter);
        mIsServiceStarted = false;
        mDevice = null;
        mCurrentDevice = null;
    }

    /**
     * Used by the NO_PERMISSIONS timer, so the notification stays after the service stops.
     */
    private void stopServiceNow() {
        stopService(false);
    }

    /**
     * Promotes the service to the foreground with the current mNotification under id 50. From
     * Android Q it passes the manifest-declared service types.
     */
    private void startForegroundNow(int nextNotificationType) {
        Timber.i("updateNotification with type %s", getNotificationTypeString(nextNotificationType));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(50, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(50, mNotification);
        }
        mIsServiceStarted = true;
        mLastNotificationTime = System.currentTimeMillis();
    }

    /**
     * Posts whatever mNotification holds at run time under id 50.
     */
    private void postNotificationNow(int nextNotificationType) {
        Timber.i("updateNotification with type %s", getNotificationTypeString(nextNotificationType));
        mNotificationManager.notify(50, mNotification);
        mLastNotificationTime = System.currentTimeMillis();
    }

    /**
     * Full teardown run on the beacon handler: stops ranging and drops the manager and the static
     * handler, which initBeacon recreates on the next onCreate.
     */
    private void stopBeaconsNow() {
        if (mBeaconManager != null && mBeaconRegion != null) {
            mBeaconManager.stopRangingBeacons(mBeaconRegion);
            mBeaconManager.removeAllRangeNotifiers();
        }

        mBeaconManager = null;

        // Clears every pending post before the handler is dropped; later stopBeacons calls do
        // nothing until initBeacon assigns a new handler.
        sBeaconHandler.removeCallbacksAndMessages(null);
        sBeaconHandler = null;
    }

    /**
     * Skips the stop when the handler is already gone.
     */
    private void stopBeacons() {
        if (sBeaconHandler != null) {
            sBeaconHandler.post(() -> stopBeaconsNow());
        }
    }

    /**
     * Used by the delayed path. Resetting mIsDelayedNotificationScheduled after applying lets
     * another delayed update be scheduled.
     */
    private void applyNotificationType(int nextNotificationType) {
        mCurrentNotificationType = nextNotificationType;

        if (mIsServiceStarted) {
            notifyWrapper(mCurrentNotificationType);
        } else {
            startForegroundWrapper(mCurrentNotificationType);
        }

        mIsDelayedNotificationScheduled = false;
    }

    /**
     * Used for immediate updates; it leaves the delay flag alone, so a delayed update still
     * pending stays pending.
     */
    private void applyNotificationTypeNoReset(int nextNotificationType) {
        mCurrentNotificationType = nextNotificationType;

        if (mIsServiceStarted) {
            notifyWrapper(mCurrentNotificationType);
        } else {
            startForegroundWrapper(mCurrentNotificationType);
        }
    }

    /**
     * Posts right away, unless the last post was under a second ago; a post at t+400 ms is then
     * pushed to about t+2400 ms.
     */
    private void notifyWrapper(int nextNotificationType) {
        long delay = 0;

        if ((System.currentTimeMillis() - mLastNotificationTime) < 1000) {
            // don't hammer the notification manager with multiple requests
            delay = 2000;
        }

        mDelayedNotificationHandler.postDelayed(() -> postNotificationNow(nextNotificationType), delay);
    }

    /**
     * Same spacing rule as notifyWrapper, for the first, foreground, post.
     */
    private void startForegroundWrapper(int nextNotificationType) {
        long delay = 0;

        if ((System.currentTimeMillis() - mLastNotificationTime) < 1000) {
            // don't hammer the notification manager with multiple requests
            delay = 2000;
        }

        mDelayedNotificationHandler.postDelayed(() -> startForegroundNow(nextNotificationType), delay);
    }

    /**
     * Builds and applies the notification, with no confirmation intent.
     */
    final void updateNotification(int nextNotificationType) {
        updateNotification(nextNotificationType, null, true);
    }

    /**
     * With useUpdate false it only builds and returns the notification, as initBeacon needs.
     */
    private Notification updateNotification(int nextNotificationType, boolean useUpdate) {
        return updateNotification(nextNotificationType, null, useUpdate);
    }

    /**
     * Builds the notification for the next type, stores it in mNotification and, when useUpdate is
     * true, schedules the type change and post on the main looper. Returns mNotification in every
     * case.
     */
    private Notification updateNotification(int nextNotificationType, final Intent passedIntent, boolean useUpdate) {
        // A skipped update returns the notification already built and changes nothing.
        if (shouldSkipNotification(nextNotificationType)) {
            Timber.i("Skipping notification...");
            return mNotification;
        }

        // After an informative result the next change is delayed, so the user can read it. The
        // test looks at the type currently shown, not at the next one.
        if (mCurrentNotificationType == NotificationType.SUCCESS
                || mCurrentNotificationType == NotificationType.ADMIN_LOCK
                || mCurrentNotificationType == NotificationType.GROUP_VIOLATION
                || mCurrentNotificationType == NotificationType.LATCH_DISABLED
                || mCurrentNotificationType == NotificationType.SIM_NOT_ACTIVATED
                || mCurrentNotificationType == NotificationType.TIMER_EVENT) {
            mDelayNotificationUpdate = true;
        }

        // Random request codes give each build its own PendingIntent; the confirmation action
        // shares m but has a different action, so the two stay distinct.
        int m = new Random().nextInt(543254);

        Intent i = new Intent(this, PalAutoOpenBeaconService.class);
        i.setAction(PalAutoOpenServiceType.DISMISS_SERVICE);
        PendingIntent stopServiceIntent = PendingIntent.getService(this, m, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Must match the channel created in onCreate.
        String channelId = "120";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_notification_pal_logo);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(mTranslationManager.getTranslationString("auto_open"));
        builder.setPriority(NotificationCompat.PRIORITY_MAX); // max priority
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setChannelId(channelId);
        // Shows the foreground notification without the usual display deferral.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // Add the action button
        IconCompat icon = IconCompat.createWithResource(this, R.drawable.ic_baseline_block_24);
        Spannable spanColor = getActionText(mTranslationManager.getTranslationString("dismiss"), R.color.gate_red_jelly);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(icon, spanColor, stopServiceIntent).build();
        builder.addAction(action);

        switch (nextNotificationType) {
            case NotificationType.LISTEN: {
                builder.setContentText(mTranslationManager.getTranslationString("auto_open_listen"));
            }
            break;
            case NotificationType.IN_PROGRESS: {
                String deviceName = mTranslationManager.getTranslationString("looking_for") + " ";
                // Falls back to the translated "nearby" text when no device is known yet.
                deviceName += mDevice != null ? mDevice.getDisplayName() : mTranslationManager.getTranslationString("nearby");

                builder.setContentText(deviceName);
            }
            break;
            case NotificationType.GROUP_VIOLATION: {
                builder.setContentText(mTranslationManager.getTranslationString("3g_group_violation"));
            }
            break;
            case NotificationType.SIM_NOT_ACTIVATED: {
                builder.setContentText(mTranslationManager.getTranslationString("sim_not_activated"));
            }
            break;
            case NotificationType.LATCH_DISABLED: {
                builder.setContentText(mTranslationManager.getTranslationString("latch_failed"));
            }
            break;
            case NotificationType.FAIL: {
                builder.setContentText(mTranslationManager.getTranslationString("open_device_fail"));
                builder.setSubText(mDevice != null ? mDevice.getDisplayName() : "");
            }
            break;
            case NotificationType.TIMER_EVENT: {
                builder.setContentText(mTranslationManager.getTranslationString("timer_event_enabled"));
            }
            break;
            case NotificationType.DEVICE_NOT_IN_RANGE: {
                builder.setContentText(mTranslationManager.getTranslationString("device_not_in_range"));
            }
            break;
            case NotificationType.ESTABLISH_CONNECTION: {
                builder.setContentText(mTranslationManager.getTranslationString("connectivity_issue"));
            }
            break;
            case NotificationType.SUCCESS: {
                builder.setContentText(mTranslationManager.getTranslationString("open_device_success"));
                builder.setSubText(mDevice != null ? mDevice.getDisplayName() : "");
            }
            break;
            case NotificationType.IN_PROGRESS_WITH_CONFIRMATION: {
                // Carries the confirmation intent built in onStartCommand, which re-sends the
                // beacon address and RSSI.
                PendingIntent openDeviceIntent = PendingIntent.getService(this, m, passedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String deviceName = mTranslationManager.getTranslationString("open") + ' ' + (mDevice != null ? mDevice.getDisplayName() : "") + '?';
                builder.setContentText(deviceName);

                // Add the action button
                IconCompat barrierIcon = IconCompat.createWithResource(this, R.drawable.ic_barrier_36dp);
                Spannable barrierSpannable = getActionText(mTranslationManager.getTranslationString("open"), R.color.gate_green);
                NotificationCompat.Action barrierAction = new NotificationCompat.Action.Builder(barrierIcon, barrierSpannable, openDeviceIntent).build();
                builder.addAction(barrierAction);

                // Tapping the body, or the full-screen intent, opens the scan screen with the
                // device name as a search phrase.
                Intent mapIntent = new Intent("android.intent.action.VIEW", null);
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                mapIntent.setClass(this, DeviceScanActivity.class);
                Bundle mapIntentBundle = new Bundle();
                mapIntentBundle.putString("userSavedSearchPhrase", mDevice != null ? mDevice.getDisplayName() : "");
                mapIntent.putExtras(mapIntentBundle);

                PendingIntent mIntent = PendingIntent.getActivity(
                        this,
                        2,
                        mapIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );


                // Unlike every other type, this one alerts, because it waits for the user.
                builder.setSilent(false);
                builder.setContentIntent(mIntent);
                builder.setFullScreenIntent(mIntent, true);
            }
            break;
            case NotificationType.ADMIN_LOCK: {
                builder.setContentText(mTranslationManager.getTranslationString("output_admin_lock_error"));
            }
            break;
            case NotificationType.NO_PERMISSIONS: {
                // Opens this app's system settings page, so permissions can be granted.
                int n = new Random().nextInt(543254);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, n, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentText(mTranslationManager.getTranslationString("auto_open_permissions"));

                IconCompat settingsIcon = IconCompat.createWithResource(this, R.drawable.ic_baseline_block_24);
                Spannable settingsTextSpannable = getActionText(mTranslationManager.getTranslationString("settings"), R.color.gate_red_jelly);
                NotificationCompat.Action action11 = new NotificationCompat.Action.Builder(settingsIcon, settingsTextSpannable, pendingIntent).build();
                builder.addAction(action11);
                // The only type that can be swiped away; the service stops itself after
                // NOTIFICATION_DELAY.
                builder.setOngoing(false);

                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> stopServiceNow(),
                        NOTIFICATION_DELAY
                );
            }
            break;
        }

        mNotification = builder.build();
        // The flags make the notification sticky and mark it as the foreground service's, on top
        // of the builder settings.
        mNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

        if (useUpdate) {
            if (mDelayNotificationUpdate){
                mDelayNotificationUpdate = false;

                // While one delayed change is pending, later delayed requests only rebuild
                // mNotification, which the pending post then shows.
                if (!mIsDelayedNotificationScheduled){
                    mIsDelayedNotificationScheduled = true;

                    // 10 s after success, group violation or timer event, and 300 s after latch,
                    // admin lock or SIM messages.
                    long waitTime = 10000L;
                    if (mCurrentNotificationType == NotificationType.LATCH_DISABLED ||
                            mCurrentNotificationType == NotificationType.ADMIN_LOCK ||
                            mCurrentNotificationType == NotificationType.SIM_NOT_ACTIVATED){
                        waitTime = 300000L;
                    }

                    Timber.i("Delaying notification for %s sec since previous notification was informative to the user", waitTime);

                    mDelayedNotificationHandler.postDelayed(() -> applyNotificationType(nextNotificationType), waitTime);
                } else {
                    Timber.i("There is an ongoing delayedNotification so no need to do anything...");
                }
            } else {
                // Non-delayed updates apply on the next main-loop pass.
                mDelayedNotificationHandler.post(() -> applyNotificationTypeNoReset(nextNotificationType));
            }

            return mNotification;
        }

        return mNotification;
    }

    private BeaconManager mBeaconManager = null;
    private Region mBeaconRegion = null;
    private LocationManager mLocationManager = null;

    /**
     * Unique id of the ranged region; the same Region object is used to start and stop ranging.
     */
    public final static String BEACON_UID = "spider-beacon-region";
    public final static String BEACON_IDENTIFIER = "0x8EC4DE68B906A9D12622";

    /**
     * Takes four bytes at offset 25 of the raw packet, passes them through
     * Utils.convertLittleToBigEndian, and reads them as a big-endian int. The serial is "4G"
     * followed by that int, so 1234 gives "4G1234".
     */
    private String parsePalSerialFromBeacon(byte[] beaconBytes) {
        // little endian
        byte[] payload = new byte[4];
        // A packet shorter than 29 bytes throws here.
        System.arraycopy(beaconBytes, 25, payload, 0, 4);
        payload = Utils.convertLittleToBigEndian(payload);

        return "4G" + ByteBuffer.wrap(payload).getInt();
    }

    /**
     * Gets the server time, derives mCurrentEpochTime, then starts the network open and, for a
     * strong enough beacon, the Bluetooth open.
     */
    private void openDevice(String mUserId, Device device, final int beaconRssi, final String beaconMacAddress) {
        Timber.i("openDevice DeviceId: %s", device.getId());
        // The request runs on a new single-thread executor; shutdown right after lets that task
        // finish and then ends the thread.
        ExecutorService openExecutor = Executors.newSingleThreadExecutor();
        openExecutor.execute(() -> {
            // Only the digits of the user id are sent; "ab12-34" becomes "1234".
            ConnectionManager.getInstance().getTimeStamp(mUserId.replaceAll("[^0-9]", ""), new Response() {
                @Override
                public void onResponse(Object result) {
                    TimeStampResponse timeStampResponse = (TimeStampResponse) result;
                    Long localTs = System.currentTimeMillis() / 1000;
                    Long serverTs = timeStampResponse.getTs();
                    // Offset in seconds between server and phone clocks. Server 1005 against local
                    // 1000 stores 5, used later when a device timestamp is missing.
                    Long deltaTs = serverTs - localTs;
                    Timber.i("Local TS is: %s", localTs);
                    Timber.i("Server TS is: %s", serverTs);
                    Timber.i("Delta TS is: %s", deltaTs);
                    Preferences.from(PalAutoOpenBeaconService.this).setLong("timeStampLong", deltaTs);
                    // Fresh epoch for this attempt; every status write and both open calls below
                    // use it.
                    mCurrentEpochTime = System.currentTimeMillis() / 1000 + deltaTs;
                    open4gDevice(PalAutoOpenBeaconService.this, device.getId(), relayToOpen);

                    // At -80 dBm or above, BT is marked in progress and opened; below it, BT is
                    // marked failed and mRetryBluetooth lets the same action be handled again.
                    if(beaconRssi >= DEFAULT_RSSI_FOR_OPEN) {
                        mRetryBluetooth = false;
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 1, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        openBleDevice(PalAutoOpenBeaconService.this, beaconMacAddress);
                    } else {
                        Timber.i("Beacon RSSI of %s is too low, not initiating bluetooth scan/open", beaconRssi);
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        mRetryBluetooth = true;
                    }
                }

                @Override
                public void onFailed(Object error) {
                    // Written under the epoch held before this call; only the Bluetooth branch
                    // then derives a new epoch from the stored offset.
                    mDualOpenStatusManager.updateValue(mCurrentEpochTime, "NETWORK", 4, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));

                    if (beaconRssi >= DEFAULT_RSSI_FOR_OPEN) {
                        mCurrentEpochTime = System.currentTimeMillis() / 1000 + Preferences.from(PalAutoOpenBeaconService.this).getLong("timeStampLong");
                        mRetryBluetooth = false;
                        mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 1, (int) TimeUnit.SECONDS.toMillis(mGeoFence.getRetry()));
                        openBleDevice(PalAutoOpenBeaconService.this, beaconMacAddress);
                    } else {
                        mRetryBluetooth = true;
                        // A weak signal with no server time means no open is tried at all, so FAIL
                        // is shown at once.
                        updateNotification(NotificationType.FAIL);
                    }
                }

                @Override
                public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
                    autoOpenCompositeDisposable.add(disposable);
                }
            });
        });
        openExecutor.shutdown();
    }

    /**
     * Static, so it is shared by every instance; initBeacon assigns it and stopBeaconsNow sets it
     * to null.
     */
    private static Handler sBeaconHandler;

    /**
     * Checks the relay conditions (latch, lock) to determine if we are not eligible to open
     * @param device - the current device we're trying to open
     * @return true if not eligible to open
     */
    private boolean notEligibleForOpen(Device device) {
        // log the relay status
        Timber.i("Latch1Status: " + device.getOutput1LatchStatus() + " Latch2Status: " + device.getOutput2LatchStatus());
        Timber.i("Latch1Disabled: " + device.getOutput1Disabled() + " Latch2Disabled: " + device.getOutput2Disabled());

        // check if our own output is disabled, and show relevant notification
        if (Utils.isInSecondRelaySetting(device.getId()) ? device.getOutput2Disabled() : device.getOutput1Disabled()) {
            // The output and latch checked are chosen by isInSecondRelaySetting on the device id,
            // not by relayToOpen. The first failed check posts its notification and returns, so an
            // admin lock hides a latch or SIM problem.
            updateNotification(NotificationType.ADMIN_LOCK);
            return true;
        }

        // check if our own latch is active, and show relevant notification
        if (Utils.isInSecondRelaySetting(device.getId()) ? device.getOutput2LatchStatus() : device.getOutput1LatchStatus()) {
            updateNotification(NotificationType.LATCH_DISABLED);
            return true;
        }

        // check if simcard not active, and show relevant notification
        if (device.getSimStatus() != null && !SharedUtils.isSimActivated(device.getSimStatus())) {
            // A device with a null SIM status passes this check.
            updateNotification(NotificationType.SIM_NOT_ACTIVATED);
            return true;
        }

        return false;
    }

    /**
     * Installs the creator only when none exists, so the Context captured is the one from the
     * first call.
     */
    private static void initDb(Context context) {
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate factory, int version) {
                    return new AndroidOpenHelper(context, name, factory, version);
                }
            });
        }
    }

    /**
     * Name of a notification type for log lines; unlisted values log as UNKNOWN.
     */
    private String getNotificationTypeString(int notificationType) {
        switch (notificationType) {
            case NotificationType.ADMIN_LOCK:
                return "ADMIN_LOCK";
            case NotificationType.DEVICE_NOT_IN_RANGE:
                return "DEVICE_NOT_IN_RANGE";
            case NotificationType.ESTABLISH_CONNECTION:
                return "ESTABLISH_CONNECTION";
            case NotificationType.FAIL:
                return "FAIL";
            case NotificationType.IN_PROGRESS:
                return "IN_PROGRESS";
            case NotificationType.IN_PROGRESS_WITH_CONFIRMATION:
                return "IN_PROGRESS_WITH_CONFIRMATION";
            case NotificationType.LATCH_DISABLED:
                return "LATCH_DISABLED";
            case NotificationType.LISTEN:
                return "LISTEN";
            case NotificationType.NOT_STARTED:
                return "NOT_STARTED";
            case NotificationType.NO_PERMISSIONS:
                return "NO_PERMISSIONS";
            case NotificationType.SIM_NOT_ACTIVATED:
                return "SIM_NOT_ACTIVATED";
            case NotificationType.SUCCESS:
                return "SUCCESS";
            case NotificationType.TIMER_EVENT:
                return "TIMER_EVENT";
        }

        return "UNKNOWN";
    }

    /**
     * Notification states compared as plain ints; SUCCESS is 0, and NOT_STARTED marks a stopped or
     * fresh service.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            NotificationType.LISTEN,
            NotificationType.NOT_STARTED,
            NotificationType.SUCCESS,
            NotificationType.FAIL,
            NotificationType.GROUP_VIOLATION,
            NotificationType.TIMER_EVENT,
            NotificationType.IN_PROGRESS,
            NotificationType.ADMIN_LOCK,
            NotificationType.LATCH_DISABLED,
            NotificationType.SIM_NOT_ACTIVATED,
            NotificationType.IN_PROGRESS_WITH_CONFIRMATION,
            NotificationType.ESTABLISH_CONNECTION,
            NotificationType.DEVICE_NOT_IN_RANGE,
            NotificationType.NO_PERMISSIONS
    })
    public
    @interface NotificationType {
        int LISTEN = 12;
        int NOT_STARTED = 11;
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
        int NO_PERMISSIONS = 13;
    }
}
