/*
 * Runs the main gates screen: it hosts the gates list fragment, keeps the Bluetooth, location and
 * network warning icons current, and links the screen to the MQTT relay signaling. onCreate sets
 * up the database helper factory, the permission helpers and the preference and broadcast
 * listeners, then checks the database and adds the fragment. onResume registers a network callback
 * that onPause removes, checks Bluetooth and location when Bluetooth devices are stored, and
 * attaches the relay listener to the signaling singleton. The mShouldSkipOnResume flag can be set
 * by a restore, a cancelled Bluetooth-enable request or a broadcast, and onResume reads and clears
 * it to decide whether to run the token checks. Each server request hands its subscription to
 * compositeDisposable, which onDestroy disposes.
 */
package com.dormetor.app.activities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.ViewModelProvider;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.fragments.GatesFragment;
import com.dormetor.app.implementations.PalBluetoothReceiverStateChange;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.implementations.PalLocationReceiverStateChange;
import com.dormetor.app.implementations.PalOnResumeStateChange;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.app.implementations.PalSpNumOfVpDevices;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalReceiverStateChange;
import com.dormetor.app.interfaces.IPalSharedPreferencesHandler;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.UploadUserInfoManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.GateOpenStatusViewModel;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.CheckTokenRes;
import com.dormetor.shared.data.types.responses.SimpleRes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import com.yahoo.squidb.android.AndroidOpenHelper;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import permissions.dispatcher.PermissionUtils;

/**
 * Registration is split across the lifecycle: the preference listener and broadcast receivers are
 * added in onCreate and removed in onDestroy, while the network callback is added in each onResume
 * and removed in each onPause.
 */
public class DeviceScanActivity extends AppCompatActivity {

    /**
     * Static, so it outlives any single instance; it stays -1 until onCreate stores the task id of
     * the latest instance.
     */
    public static int sTaskId = -1;
    /**
     * Reassigned by several methods to different files ("AppVersion" or "Dormetor"), so it holds
     * whichever file was opened last and is not a stable handle.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Created lazily in startFragment; reused on later calls so the same instance is not added
     * twice.
     */
    private GatesFragment mGatesFragment;
    IPalCommonActivityMethods mPalCommonActivityMethods;

    /**
     * Static and shared by all instances, because the static callbacks setOnlineStateOnSuccess and
     * onNoOpResult need it; onResume fills it from the singleton or from Utils.initMqtt.
     */
    private static PalMqttSignaling sMqttSignaling;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity starts; a cancelled result only sets the skip flag.
     */
    private ActivityResultLauncher<Intent> mBleEnableLauncher;
    /**
     * Filled as a side effect of isBlueToothSupported; stays null when the device lacks BLE, and
     * checkBluetoothAdapterState treats null as "on" so no warning is shown.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private IPalReceiverStateChange mOnResumeStateChange;
    private IPalReceiverStateChange mBluetoothStateChange;
    private IPalReceiverStateChange mLocationStateChange;
    private ImageView mLocationIcon;
    private GateOpenStatusViewModel mGateOpenViewModel;

    private FirebaseAnalytics mFireBaseAnalytics;

    /**
     * Set by onRestoreInstanceState, by a cancelled Bluetooth-enable request and by
     * mSkipOnResumeReceiver; onResume clears it and skips the keyboard, snack bar and token work
     * once.
     */
    private boolean mShouldSkipOnResume = false;
    /**
     * Collects the subscription handle every Response hands over in onSubscribed. onDestroy calls
     * dispose() on it unless it is already disposed.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Comes from the launch intent extra and can become null when the extras lack the key, which
     * is why startFragment checks for null before checking for empty.
     */
    private String mSearchFilter = "";
    /**
     * Read from Preferences in onCreate; getDB uses it as the non-fatal log user id, and
     * updateTopicsAndSetOffline builds the MQTT topics from it.
     */
    private String mUserId;
    private TranslationManager mTranslationManager;
    private IPalSnackBar mPalSnackBar;
    private IPalSharedPreferencesHandler mBleDevicesCount;
    private IPalSharedPreferencesHandler mVpDevicesCount;
    /**
     * Replaced in onCreate by a handler on the same looper; the VP-count debounce posts to and
     * clears this handler.
     */
    private Handler mVpChangeHandler = new Handler(Looper.myLooper());
    private ConnectivityManager mConnectivityManager;
    /**
     * A new callback object is built in each onResume, and onPause must unregister that same
     * object.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    PermissionHelper mLocationPermissionHelper;
    /**
     * Only created on API 33 and above, where notification posting needs a runtime permission; it
     * is null below that level.
     */
    private PermissionHelper mNotificationPermissionHelper;

    /**
     * Handles a relay-open report from the signaling layer: it pushes the outcome into the gate
     * view model, then builds one log entry and sends it to the server, keeping it locally if the
     * send fails.
     */
    private final PalMqttSignaling.PalEpRelayListener mPalEpRelayListener = new PalMqttSignaling.PalEpRelayListener() {
        @Override
        public void onRelayOpened(String status, String openFrom, boolean success) {
            // Posting to the main looper keeps the view-model write on the main thread whatever
            // thread the signaling callback runs on; success sends 3 and failure sends 4.
            new Handler(Looper.getMainLooper()).post(() -> mGateOpenViewModel.setGatesOpenStatus(success ? 3 : 4));

            // The operation code is "sr" followed by the status text, so a status of "1" gives
            // "sr1".
            String sShortenOpen = "sr" + status;
            LogBody logBody = new LogBody();
            logBody.setDeviceId(openFrom);
            logBody.setOperation(sShortenOpen);
            logBody.setLogReason(0);
            long mTimeNow = System.currentTimeMillis() / 1000L;
            // The stored "timeStampLong" offset is added to the current epoch seconds; for
            // example, an offset of 5 with 1000 seconds now gives 1005.
            logBody.setTime(Preferences.from(DeviceScanActivity.this).getLong("timeStampLong") + mTimeNow);
            // The log call takes an array, so the single entry is wrapped in a one-element array.
            LogBody[] objectArray = {logBody};

            ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, objectArray, new Response() {
                @Override
                public void onResponse(Object object) {
                }

                @Override
                public void onFailed(Object object) {
                    // A fresh random UUID is used as the key on each failure, so several failed
                    // logs never overwrite one another.
                    PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logBody);
                }

                @Override
                public void onSubscribed(Disposable disposable) {
                    // Added to the composite so that onDestroy disposes the request if it is still
                    // in flight.
                    compositeDisposable.add(disposable);
                }
            });
        }
    };

    /**
     * Reacts to writes to the "Dormetor" preferences file; registerReceivers attaches it and
     * unRegisterReceivers detaches it. A device count above zero brings up the Bluetooth path, and
     * zero tears it down.
     */
    SharedPreferences.OnSharedPreferenceChangeListener numberOfBleAndVpSpListener =
            (sp, key) -> {
                // Only the two count keys matter; writes to other keys in the same file fall
                // through both branches and do nothing.
                if ("numberOfBluetoothDevices".equals(key)) {
                    int numberOfBluetoothDevices = sp.getInt("numberOfBluetoothDevices", 0);
                    if (numberOfBluetoothDevices > 0) {
                        checkBluetoothAdapterState();
                        registerBluetoothRelated();
                        checkLocationAvailability();
                        // Scanning and gate refresh start only after the receivers are registered
                        // and the adapter and permission states are reflected in the icons.
                        BLEManager.getInstance(getApplicationContext()).startScanWrapper(getApplicationContext());
                        BLEManager.getInstance(getApplicationContext()).startRefreshGates(getApplicationContext());
                    } else {
                        unRegisterBluetoothRelated();
                        // onBluetoothOn and onLocationOn hide the warnings; onLocationOn also
                        // starts scanning and refresh, so the stop calls below must come after it
                        // or scanning would keep running.
                        onBluetoothOn();
                        onLocationOn();
                        BLEManager.getInstance(getApplicationContext()).stopScanWrapper(getApplicationContext());
                        // Clears the in-range state so gates seen before the count dropped to zero
                        // no longer show as nearby.
                        BLEManager.getInstance(getApplicationContext()).resetInRange();
                        BLEManager.getInstance(getApplicationContext()).stopRefreshGates();
                    }
                } else if ("numberOfVpDevices".equals(key)) {
                    // VP devices go through MQTT signaling, which onResume sets up only on API 24
                    // and above, so older versions ignore this key.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return;
                    }
                    int numberOfVpDevices = sp.getInt("numberOfVpDevices", 0);
                    // Debounce changes before refreshing the MQTT topics
                    mVpChangeHandler.removeCallbacksAndMessages(null);
                    // Each new write cancels the pending update, so three writes 500 ms apart
                    // cause a single refresh 2000 ms after the last one.
                    mVpChangeHandler.postDelayed(() -> updateTopicsAndSetOffline(numberOfVpDevices), 2000);
                }
            };

    /**
     * Reads the stored "osVer" from the "AppVersion" file, where a missing value defaults to -1;
     * any value below LOLLIPOP resets "scanMethodCounter" in the "ScanType" file to 0, so a fresh
     * install also resets it.
     */
    private void afterUpgradeMethodScanReset() {
        sharedPreferences = getSharedPreferences("AppVersion", MODE_PRIVATE);
        int versionNum = sharedPreferences.getInt("osVer", -1);
        if (versionNum < Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences.Editor mEditor = getSharedPreferences("ScanType", MODE_PRIVATE).edit();
            mEditor.putInt("scanMethodCounter", 0);
            mEditor.apply();
        }
    }

    /**
     * Loads a new fade-in animation on each call, looks the view up by id each time, and makes it
     * visible in the same call that starts the animation.
     */
    private void animationIconFadeIn(int iconId) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_in);
        findViewById(iconId).setAnimation(animation);
        findViewById(iconId).startAnimation(animation);
        findViewById(iconId).setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors animationIconFadeIn with the fade-out animation; the view is set to GONE in the same
     * call that starts the fade.
     */
    private void animationIconFadeOut(int iconId) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_out);
        findViewById(iconId).setAnimation(animation);
        findViewById(iconId).startAnimation(animation);
        findViewById(iconId).setVisibility(View.GONE);
    }

    /**
     * A null adapter counts as enabled, so devices without Bluetooth hide the warning instead of
     * prompting to turn it on.
     */
    private void checkBluetoothAdapterState() {

        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
            onBluetoothOn();
        } else {
            onBluetoothOff();
        }
    }

    /**
     * Compares the stored "dbVersion" (1 when missing) with the live database version; stored 3
     * and live 4 logs a "started" event carrying 3 and 4.
     */
    private void checkDbForUpdates() {
        sharedPreferences = getSharedPreferences("AppVersion", MODE_PRIVATE);
        int oldDbVersion = sharedPreferences.getInt("dbVersion", 1);
        int newDbVersion = getDB().getVersion();
        boolean didUpgradeDb = newDbVersion > oldDbVersion;
        if (didUpgradeDb) {
            Bundle dbBundle = new Bundle();
            dbBundle.putInt("db_current", oldDbVersion);
            dbBundle.putInt("db_new", newDbVersion);
            dbBundle.putString("db_status", "started");
            mFireBaseAnalytics.logEvent("pal_event_db", dbBundle);
        }

        getDB().isAdminInGates();
        getDB().isDbRecreated();
        // When the database reports it was recreated, the event is logged once, the flag is
        // cleared so it is not logged again, and the database operations are reloaded.
        if (getDB().isDbRecreated()) {
            Bundle dbBundle = new Bundle();
            dbBundle.putString("db_status", "re-created");
            mFireBaseAnalytics.logEvent("pal_event_db", dbBundle);
            getDB().setIsDbRecreated(false);
            Utils.reloadDatabaseOperations(this);
        }
    }

    /**
     * Runs only when Play Services is present, the token has not yet been uploaded, and
     * "didUpdateToken" is true; if any of these fails, the method returns at once.
     */
    private void checkGoogleTokenUploadState() {

        // Google: If has no google token, try and upload it.
        Preferences preferences = Preferences.from(getApplicationContext());
        boolean isPlayServicesInstalled = Preferences.from(this).isPlayServicesInstalled();
        boolean didUploadGoogleToken = preferences.getBoolean("googleAppTokenUploaded");
        boolean didUpdateToken = preferences.getBoolean("didUpdateToken");

        // If the user has no Google Play Services installed - do not perform logic
        // If the user didn't update the token already, skip.
        boolean isConditionsMet = !isPlayServicesInstalled
                || didUploadGoogleToken
                || !didUpdateToken;
        if (isConditionsMet) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("general");
        FirebaseCrashlytics.getInstance().log("googleToken");
        String googleToken = preferences.getString("googleAppToken");
        // An empty cached token means it must first be fetched from Firebase Messaging and cached,
        // then uploaded; a non-empty token is uploaded directly.
        if (googleToken.isEmpty()) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String googleAppToken = task.getResult();
                        preferences.setString("googleAppToken", googleAppToken);
                        uploadGoogleToken(preferences, googleAppToken);

                    } else {
                        FirebaseCrashlytics.getInstance().log("Failed to retrieve Google FCM token");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to retrieve Google FCM token"));
                    }
                }).addOnFailureListener(DeviceScanActivity::logFcmTokenFailure);
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().log("Exception occurred");
                FirebaseCrashlytics.getInstance().recordException(e1);
            }
        } else {
            uploadGoogleToken(preferences, googleToken);
        }
    }

    /**
     * Judges "available" only by the fine location permission, not by whether the system location
     * service is turned on.
     */
    private void checkLocationAvailability() {
        if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            onLocationOff();
        } else {
            onLocationOn();
        }
    }

    /**
     * Sends the current epoch seconds and the stored offset so the server can check the session;
     * skipped until "didUpdateToken" is true.
     */
    private void checkUserTokenIntegrity() {
        boolean isDidUpdateToken = Preferences.from(this).getBoolean("didUpdateToken");
        if (!isDidUpdateToken) {
            return;
        }
        Long savedTimeStamp = Preferences.from(this).getLong("timeStampLong");
        ConnectionManager.getInstance()
                .userCheckToken(MainApplication.applicationContext,
                        String.valueOf(System.currentTimeMillis() / 1000L), String.valueOf(savedTimeStamp), new Response() {
                            @Override
                            public void onResponse(Object object) {
                                CheckTokenRes checkTokenRes = (CheckTokenRes) object;
                                // The status is read but changes nothing here; only the failure
                                // path acts.
                                boolean isOk = checkTokenRes.getStatus().equals("ok");
                            }

                            @Override
                            public void onFailed(Object object) {
                                FirebaseCrashlytics.getInstance().log("general");
                                FirebaseCrashlytics.getInstance().log("checkToken");
                                FirebaseCrashlytics.getInstance().log("Check Token general failure");
                                if (object instanceof HttpException) {
                                    HttpException error = (HttpException) object;
                                    try {
                                        // A missing error body becomes "", which new JSONObject
                                        // rejects with a JSONException, so that case is only
                                        // recorded.
                                        String errorJsonString = error.response().errorBody() != null ? error.response().errorBody().string() : "";
                                        JSONObject jObj = new JSONObject(errorJsonString);
                                        // Only an HTTP error whose JSON "status" equals the string
                                        // "401" asks the user to verify; every other error is only
                                        // recorded.
                                        if (jObj.get("status").equals("401")) {
                                            FirebaseCrashlytics.getInstance().log("Check Token Failed - 401");
                                            FirebaseCrashlytics.getInstance().recordException((Exception) object);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
                                            builder.setTitle(DeviceScanActivity.this.mTranslationManager.getTranslationString("verify_its_you"));
                                            builder.setMessage(DeviceScanActivity.this.mTranslationManager.getTranslationString("verify_its_you_rationale"));
                                            // Not cancelable, so the only way out is OK, which
                                            // logs the user out.
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(DeviceScanActivity.this.mTranslationManager.getTranslationString("ok"), (di, i) -> logOut());

                                            AlertDialog dialog = builder.create();
                                            // Showing a dialog on a finishing activity can fail
                                            // because its window is going away, so it is skipped
                                            // in that case.
                                            if (!isFinishing()) {
                                                dialog.show();
                                            }
                                        }
                                    } catch (IOException | JSONException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                } else {
                                    FirebaseCrashlytics.getInstance().recordException((object instanceof Exception)
                                            ? (Exception) object : new Exception("Check Token general failure"));
                                }
                            }

                            @Override
                            public void onSubscribed(Disposable disposable) {
                                compositeDisposable.add(disposable);
                            }

                        });
    }

    /**
     * Only API 26 and above has notification channels; the channel id is "111", with high
     * importance and full lock-screen visibility, and creating an existing id again does not
     * duplicate it.
     */
    private void createDeviceUpdatesNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("111",
                    "Device update channel", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Each database access in this class goes through here, so the non-fatal log user id is set
     * from mUserId the first time it is found empty.
     */
    private DataBaseManager getDB() {

        if (DataBaseManager.getUserIdForNonFatalLogs().equals("")) {
            DataBaseManager.setUserIdForNonFatalLogs(mUserId);
        }
        return DataBaseManager.getInstance();
    }

    /**
     * Uploads only when the saved user parameters differ from the current ones;
     * saveInfoToUserParams stores the new values and returns the map that is sent.
     */
    private void handleUserInfo() {
        UploadUserInfoManager userInfoManager = new UploadUserInfoManager(this);
        boolean userInfoDidChange = userInfoManager.userParamsDidChange();
        if (userInfoDidChange) {
            Map<String, String> uploadMap = userInfoManager.saveInfoToUserParams();

            ConnectionManager.getInstance().userUploadInfo(MainApplication.applicationContext, uploadMap, new Response() {
                @Override
                public void onResponse(Object object) {
                    SimpleRes simpleRes = (SimpleRes) object;
                    String msg = simpleRes.getMsg();
                }

                @Override
                public void onFailed(Object object) {
                }

                @Override
                public void onSubscribed(Disposable disposable) {
                    compositeDisposable.add(disposable);
                }

            });
        }
    }

    /**
     * Idempotent: later calls keep the first snack bar helper.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null) {
            return;
        }

        mPalSnackBar = new PalSnackBar(this);
    }

    /**
     * Returns false without touching mBluetoothAdapter when the BLE feature is absent; otherwise
     * it stores the adapter from the system manager and reports whether one exists.
     */
    private boolean isBlueToothSupported() {
        if (!getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        return mBluetoothAdapter != null;
    }

    /**
     * The fragment is added only on first creation; after recreation the FragmentManager restores
     * it, and adding it again would stack a duplicate.
     */
    private void onCreateOperations(Bundle savedInstanceState) {
        handleUserInfo();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            afterUpgradeMethodScanReset();
        }

        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            startFragment();
        }
    }

    /**
     * Clears all preferences, closes the database if it is open, recreates it, reloads the
     * database operations, then replaces this screen with registration.
     */
    private void logOut() {
        Preferences.from(this).clear();
        if (getDB().isOpen()) {
            getDB().close();
        }
        getDB().recreate();
        Utils.reloadDatabaseOperations(this);

        startActivity(new Intent(this, RegistrationActivity.class));
        finish();
    }

    /**
     * Shows the "no internet" label when the network is lost and hides it when the network comes
     * back.
     */
    final void networkStateChangeTasks(boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            animationIconFadeOut(R.id.noInternetTv);
        } else {
            animationIconFadeIn(R.id.noInternetTv);
        }
    }

    /**
     * Shows the location warning and makes tapping it ask for the permission explicitly, with
     * opening the app settings as the positive action; the listener is replaced on each call.
     */
    private void onLocationOff() {
        animationIconFadeIn(R.id.noLocationWarning);
        if (mLocationIcon == null) {
            mLocationIcon = findViewById(R.id.noLocationWarning);
        }

        mLocationIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {

                mLocationPermissionHelper.setPositiveRunnable(this::openSettingsOnClick);
                mLocationPermissionHelper.askForPermissionExplicitly();
            }

            private void openSettingsOnClick() {
                Utils.openApplicationSettings(DeviceScanActivity.this);
            }
        });
    }

    /**
     * Besides hiding the warning and clearing its tap action, this starts BLE scanning and gate
     * refresh, so every permission check that finds access granted also starts scanning.
     */
    private void onLocationOn() {
        animationIconFadeOut(R.id.noLocationWarning);
        if (mLocationIcon == null) {
            mLocationIcon = findViewById(R.id.noLocationWarning);
        }
        mLocationIcon.setOnClickListener(null);

        BLEManager.getInstance(getApplicationContext()).startScanWrapper(getApplicationContext());
        BLEManager.getInstance(getApplicationContext()).startRefreshGates(getApplicationContext());
    }

    /**
     * The wrappers are created once, but register runs on each call; the Bluetooth wrapper gets
     * the BLE manager's receiver and the location wrapper gets mLocationBroadcastReceiver.
     */
    private void registerBluetoothRelated() {
        if (mBluetoothStateChange == null) {
            mBluetoothStateChange = new PalBluetoothReceiverStateChange(this);
        }
        mBluetoothStateChange.register(BLEManager.getInstance(getApplicationContext()).getBroadcastReceiver());

        if (mLocationStateChange == null) {
            mLocationStateChange = new PalLocationReceiverStateChange(this);
        }
        mLocationStateChange.register(mLocationBroadcastReceiver);
    }

    /**
     * Must run before mBleDevicesCount is read in onCreate's Bluetooth check; the Bluetooth
     * receivers are registered only when the stored count is above zero, while the skip receiver
     * is always registered.
     */
    private void registerReceivers() {
        sharedPreferences = getSharedPreferences("Dormetor", MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(numberOfBleAndVpSpListener);
        if (mBleDevicesCount.read() > 0) {
            registerBluetoothRelated();
        }

        if (mOnResumeStateChange == null) {
            mOnResumeStateChange = new PalOnResumeStateChange(this);
        }
        mOnResumeStateChange.register(mSkipOnResumeReceiver);
    }

    public void askForLocationPermission() {
        // Invoked through DeviceScanActivityPermissionsDispatcher.
    }

    /**
     * On API 33 and above the channel is created here, after the dispatcher's permission check,
     * since onCreate creates it directly only below that level.
     */
    public void askForNotificationPermission() {
        createDeviceUpdatesNotificationChannel();
    }

    /**
     * Reuses an existing fragment and passes the saved search phrase only when it is non-null and
     * non-empty; the isAdded check keeps a repeat call from adding it twice.
     */
    private void startFragment() {
        if (mGatesFragment == null) {
            mGatesFragment = new GatesFragment();
            if (mSearchFilter != null && !mSearchFilter.equals("")) {
                Bundle args = new Bundle();
                args.putString("userSavedSearchPhrase", mSearchFilter);
                mGatesFragment.setArguments(args);
            }
        }

        if (!mGatesFragment.isAdded()) {

            mPalCommonActivityMethods.beginTransaction(mGatesFragment, false, "GatesFragment");
        }
    }

    /**
     * Null checks let this run even if registerBluetoothRelated never ran.
     */
    private void unRegisterBluetoothRelated() {
        if (mBluetoothStateChange != null) {
            mBluetoothStateChange.unregister(BLEManager.getInstance(getApplicationContext()).getBroadcastReceiver());
        }
        if (mLocationStateChange != null) {
            mLocationStateChange.unregister(mLocationBroadcastReceiver);
        }
    }

    /**
     * The Bluetooth receivers are removed only if the count is still above zero, which matches
     * what registerReceivers did only when the count has not changed in between.
     */
    private void unRegisterReceivers() {
        sharedPreferences = getSharedPreferences("Dormetor", MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(numberOfBleAndVpSpListener);

        if (mOnResumeStateChange != null) {
            mOnResumeStateChange.unregister(mSkipOnResumeReceiver);
        }

        if (mBleDevicesCount.read() > 0) {
            unRegisterBluetoothRelated();
        }
    }

    /**
     * On success it sets "googleAppTokenUploaded", which stops checkGoogleTokenUploadState from
     * uploading again on later resumes.
     */
    private void uploadGoogleToken(Preferences preferences, String googleToken) {
        HashMap<String, Object> updateUserDetailsMap = new HashMap<>();
        updateUserDetailsMap.put("googleAppToken", googleToken);

        ConnectionManager.getInstance().userUpdateUserDetails(MainApplication.applicationContext, updateUserDetailsMap, new Response() {
            @Override
            public void onResponse(Object object) {
                preferences.setBoolean("googleAppTokenUploaded", true);
            }

            @Override
            public void onFailed(Object object) {
                FirebaseCrashlytics.getInstance().log("api");
                FirebaseCrashlytics.getInstance().log("googleToken");
                FirebaseCrashlytics.getInstance().log("Failed to upload Google FCM token");
                FirebaseCrashlytics.getInstance().recordException((object instanceof Exception)
                        ? (Exception) object : new Exception("Failed to upload Google FCM token"));
            }

            @Override
            public void onSubscribed(Disposable disposable) {
                compositeDisposable.add(disposable);
            }

        });
    }

    /**
     * Lazily fetched so callers get a manager even if onCreate has not set it yet.
     */
    public TranslationManager getTranslationManager() {
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
        return mTranslationManager;
    }

    /**
     * Pops one fragment off the back stack when any entry exists; the default back action, which
     * can close the activity, runs only when the stack is empty.
     */
    @Override
    public void onBackPressed() {

        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (entryCount > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the Bluetooth warning right away and offers the enable snack bar after 5000 ms; the
     * delayed post is not cancelled if Bluetooth comes on in the meantime.
     */
    public void onBluetoothOff() {
        animationIconFadeIn(R.id.noBluetoothWarning);
        new Handler(getMainLooper()).postDelayed(
                this::showBluetoothEnableSnackBar, 5000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The factory is process-wide and set only once; the first activity instance supplies the
        // context the helpers are built with.
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                public ISQLiteOpenHelper createOpenHelper(String dbName,
                                                          SquidDatabase.OpenHelperDelegate listener,
                                                          int dbVersion) {

                    return new AndroidOpenHelper(DeviceScanActivity.this,
                            dbName, listener, dbVersion);
                }

            });
        }

        mBleEnableLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Only a cancel matters: it sets the skip flag so the onResume that
                            // follows the system dialog does not redo its checks.
                            if (result.getResultCode() == RESULT_CANCELED) {
                                onSkipOnResume();
                            }
                        });

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getString returns null when the key is absent, which replaces the empty
                // default.
                mSearchFilter = extras.getString("userSavedSearchPhrase");
            }
        }

        mTranslationManager = TranslationManager.getInstance(this);
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);
        mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        mBleDevicesCount = new PalSpNumOfBluetoothDevices(this);
        mVpDevicesCount = new PalSpNumOfVpDevices(this);
        mVpChangeHandler = new Handler(Looper.myLooper());

        mLocationPermissionHelper =
                new PermissionHelper(this,
                        "palLocation",
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        mTranslationManager,
                        this::requestLocationPermission,
                        null);

        // The notification helper exists only on API 33 and above; the check near the end of
        // onCreate uses the same condition before touching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mNotificationPermissionHelper =
                    new PermissionHelper(this,
                            "palNotifications",
                            Manifest.permission.POST_NOTIFICATIONS,
                            mTranslationManager,
                            this::requestNotificationPermission,
                            null);
        }

        Preferences from = Preferences.from(this);
        mUserId = from.getString("userId");

        // The layout must be set before anything below calls findViewById, including the icon
        // animations triggered by the receivers and checks.
        setContentView(R.layout.activity_main);

        registerReceivers();
        mGateOpenViewModel = new ViewModelProvider(this).get(GateOpenStatusViewModel.class);

        // Warns only users who have Bluetooth devices saved but whose phone lacks BLE; it also
        // fills mBluetoothAdapter as a side effect.
        if (!isBlueToothSupported() && mBleDevicesCount.read() > 0) {
            Toast.makeText(this, mTranslationManager.getTranslationString("ble_not_supported"),
                    Toast.LENGTH_LONG).show();
        }

        TextView noInternetTv = findViewById(R.id.noInternetTv);
        noInternetTv.setText(mTranslationManager.getTranslationString("no_internet_connection"));

        FragmentContainerView container = findViewById(R.id.main_container);
        // Keeps the top padding and sets the left, right and bottom padding to zero.
        container.setPadding(0, container.getPaddingTop(), 0, 0);

        initSnackBar();

        checkDbForUpdates();

        onCreateOperations(savedInstanceState);

        sTaskId = getTaskId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Nothing is requested if a permission dialog is already up or the permission was
            // denied earlier; this return is the last step, so no other setup is skipped.
            if (mNotificationPermissionHelper.isPermissionDialogShowing() || mNotificationPermissionHelper.isAnyOfPermissionsDenied())
                return;
            mNotificationPermissionHelper.askForPermissions();
        } else {
            createDeviceUpdatesNotificationChannel();
        }
    }

    @Override
    public void onDestroy() {

        // After dispose, the composite also disposes any subscription added later, so late
        // onSubscribed calls cannot keep requests alive.
        super.onDestroy();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        unRegisterReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callback registered in the matching onResume, so network updates stop while
        // the screen is paused.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the permissions dispatcher, which decides which of the request
        // handlers runs.
        DeviceScanActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // A restore is followed by onResume, so this flag makes that first resume skip the
        // keyboard, snack bar and token checks.
        mShouldSkipOnResume = true;

    }

    @Override
    public void onResume() {

        super.onResume();

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // Network callbacks do not arrive on the main thread, so UI updates are moved
                    // onto it.
                    runOnUiThread(() -> {
                        mPalCommonActivityMethods.isNetworkAvailable(true);
                        networkStateChangeTasks(true);
                    });
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    runOnUiThread(() -> {
                        mPalCommonActivityMethods.isNetworkAvailable(false);
                        networkStateChangeTasks(false);
                    });
                }
            };
            // API 24 and above tracks the default network; older versions listen to any network
            // with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
            }
        }

        Utils.installSupportForTLS(getApplicationContext());

        // Bluetooth and location states matter only when at least one Bluetooth device is stored.
        if (mBleDevicesCount.read() > 0) {
            checkBluetoothAdapterState();
            checkLocationAvailability();
        }
        /*
         * If the signaling singleton failed to initialise, getInstance() throws
         * ExceptionInInitializerError; in that case re-init it with Utils.initMqtt(..).
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // On success the state is set to "online", and the relay listener is attached from
                // its callback.
                sMqttSignaling = PalMqttSignaling.getInstance();
                sMqttSignaling.setState("online", isOnline -> attachEpRelayListenerNow());
            } catch (ExceptionInInitializerError e1) {
                // The initiated flag is reset so that Utils.initMqtt builds a fresh instance,
                // which also attaches the relay listener when it is ready.
                PalMqttSignaling.setIsInitiated(false);
                sMqttSignaling = Utils.initMqtt(
                        Preferences.from(this).getString("userId"), getApplicationContext(),
                        this::attachEpRelayListenerNow);

            }
        }
        // A pending skip is used up here, so only one resume is skipped per trigger.
        if (mShouldSkipOnResume) {
            mShouldSkipOnResume = false;
        } else {
            // The Bluetooth snack bar is dismissed only if the adapter is now on, for example
            // after the user enabled it in system settings.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && SnackBarUtils.getSnackbar() != null) {
                SnackBarUtils.getSnackbar().dismiss();
            }

            Utils.hideSoftKeyboard(this);
            checkUserTokenIntegrity();
            checkGoogleTokenUploadState();
        }
    }

    /**
     * Records the denial and makes the helper's positive action open the app settings, since the
     * system dialog will no longer appear.
     */
    public void showDeniedForNotifications() {
        mNotificationPermissionHelper.writePermissionsDeniedStatus(true);
        mNotificationPermissionHelper.setPositiveRunnable(
                this::openApplicationSettings);
    }

    /**
     * Attaches the same relay listener as attachEpRelayListenerNow, but takes a boolean so it fits
     * a boolean callback.
     */
    private void attachEpRelayListener(boolean ignore) {
        sMqttSignaling.setEpRelayRtcListener(mPalEpRelayListener);
    }

    private void attachEpRelayListenerNow() {
        sMqttSignaling.setEpRelayRtcListener(mPalEpRelayListener);
    }

    private void requestNotificationPermission() {
        DeviceScanActivityPermissionsDispatcher.askForNotificationPermissionWithPermissionCheck(this);
    }

    private static void onNoOpResult(boolean ignore) {
    }

    /**
     * Called with the result of the "offline" request; only a successful offline switch is
     * followed by going back "online".
     */
    private static void setOnlineStateOnSuccess(boolean success) {
        if (success) {
            sMqttSignaling.setState("online", DeviceScanActivity::onNoOpResult);
        }
    }

    /**
     * Rebuilds the MQTT topics from the user id, then sets the connection "offline" and, if that
     * succeeds, back "online" through setOnlineStateOnSuccess.
     */
    private void updateTopicsAndSetOffline(int numberOfVpDevices) {
        PalMqttSignaling.setTopics(Utils.getTopics(Utils.getMqttServerUserId(mUserId, this)));
        if (sMqttSignaling != null) {
            sMqttSignaling.setState("offline", DeviceScanActivity::setOnlineStateOnSuccess);
        }
    }

    private void openApplicationSettings() {
        Utils.openApplicationSettings(this);
    }

    private static void logFcmTokenFailure(Exception exception) {
        FirebaseCrashlytics.getInstance().log("Failed to retrieve Google FCM token");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called from the Bluetooth-enable result and from the skip broadcast; it only sets the flag,
     * and onResume acts on it.
     */
    private void onSkipOnResume() {
        mShouldSkipOnResume = true;
    }

    /**
     * The snack bar's Enable action launches the system Bluetooth-enable request; if launching
     * throws, a second snack bar offers the app settings instead.
     */
    private void showBluetoothEnableSnackBar() {
        SingleClickListener enableListener = new SingleClickListener() {
            @Override
            public void performClick(View v) {

                try {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mBleEnableLauncher.launch(intent);
                } catch (Exception e) {
                    SingleClickListener settingsListener = new SingleClickListener() {
                        @Override
                        public void performClick(View v) {
                            Utils.openApplicationSettings(DeviceScanActivity.this);
                        }
                    };

                    mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("nearby_permission_settings"), SnackBarUtils.SnackBarType.InfoSnackBar, mTranslationManager.getTranslationString("settings"),
                            settingsListener);
                }
            }
        };
        mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("turn_bluetooth_on"), SnackBarUtils.SnackBarType.InfoSnackBar, mTranslationManager.getTranslationString("enable"),
                enableListener);
    }


    private void requestLocationPermission() {
        DeviceScanActivityPermissionsDispatcher.askForLocationPermissionWithPermissionCheck(this);
    }

    /*--------------------------------------------PUBLIC METHODS---------------------------------------------------*/
    public IPalCommonActivityMethods getPalCommonActivityMethods() {
        if (mPalCommonActivityMethods == null) {
            mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        }
        return mPalCommonActivityMethods;
    }

    /**
     * Only hides the Bluetooth warning; scanning is started by other paths, not here.
     */
    public void onBluetoothOn() {
        animationIconFadeOut(R.id.noBluetoothWarning);

    }
/*--------------------------------------------PUBLIC METHODS---------------------------------------------------*/

    /*-------------------------------------------RECEIVERS----------------------------------------------*/
    private final BroadcastReceiver mSkipOnResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast the skip receiver's wrapper delivers makes the next onResume skip its
            // checks.
            onSkipOnResume();
        }
    };

    private final BroadcastReceiver mLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Reacts only to provider-change broadcasts and rechecks the permission, which updates
            // the warning icon and may start scanning.
            if (action != null && action.matches("android.location.PROVIDERS_CHANGED")) {
                checkLocationAvailability();
            }
        }
    };
/*-------------------------------------------RECEIVERS----------------------------------------------*/
}
