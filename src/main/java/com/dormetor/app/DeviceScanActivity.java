/*
 * Runs the main screen: it shows the gates fragment, watches Bluetooth, location and network
 * state, and keeps the local gate database in step with the server. Each onResume checks the
 * session token, stores the server clock offset and applies the server's pending gate and user
 * changes to the database through DataBaseManager. A listener on the "Dormetor" preferences turns
 * Bluetooth scanning and the Bluetooth and location receivers on or off as the stored gate count
 * crosses zero. Broadcasts trigger user image downloads on a thread pool, a one-time skip of the
 * next onResume, and network state updates. Warning icons in the toolbar and a delayed snackbar
 * report when Bluetooth, location or network is off.
 */
package com.dormetor.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.dormetor.app.adapters.GatesAdapter;
import com.dormetor.app.data.types.DormeTorDevice;
import com.dormetor.app.data.types.Device;
import com.dormetor.app.data.types.User;
import com.dormetor.app.data.types.responses.CheckTokenRes;
import com.dormetor.app.data.types.responses.DeviceDetailsRes;
import com.dormetor.app.data.types.responses.DeviceUserRes;
import com.dormetor.app.data.types.responses.DeviceUsersRes;
import com.dormetor.app.data.types.responses.UserCheckUpdateRes;
import com.dormetor.app.fragments.GatesFragment;
import com.dormetor.app.implementations.PalBluetoothReceiverStateChange;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.implementations.PalLocationReceiverStateChange;
import com.dormetor.app.implementations.PalNetworkReceiverStateChange;
import com.dormetor.app.implementations.PalOnResumeStateChange;
import com.dormetor.app.implementations.PalPhotoManager;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.app.implementations.PalUserImageStateChange;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalProfilePhotoManager;
import com.dormetor.app.interfaces.IPalReceiverStateChange;
import com.dormetor.app.interfaces.IPalSharedPreferencesHandler;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.ConnectionMannager;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.Preferences;
import com.dormetor.app.utils.Response;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.TranslationManager;
import com.dormetor.app.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.SquidDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.HttpException;

import static com.dormetor.app.data.types.DormeTorDevice.ADMIN;
import static com.dormetor.app.data.types.DormeTorDevice.DEVICE_ID;
import static com.dormetor.app.utils.SnackBarUtils.SnackBarType.InfoSnackBar;

/**
 * The PermissionsDispatcher annotation processor generates DeviceScanActivityPermissionsDispatcher
 * from this class; onCreate and onRequestPermissionsResult call into it for the coarse location
 * permission requested by askForLocationPermission.
 */
@RuntimePermissions
public class DeviceScanActivity extends AppCompatActivity {

    private final static String TAG = "DeviceScanActivity";

    /**
     * Set only by isBlueToothSupported, and stays null when the device lacks the BLE feature or
     * the Bluetooth service. checkBluetoothAdapterState treats null as "on", so unsupported
     * devices never show the Bluetooth warning.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private Toolbar mToolbar;
    /**
     * Reused scratch reference: afterUpgradeMethodScanReset, checkDbForUpdates, registerReceivers,
     * unRegisterReceivers and onPause each point it at a different preferences file ("AppVersion",
     * "Dormetor", "ScanType"), so never rely on which file it holds outside the method that just
     * set it.
     */
    private SharedPreferences sharedPreferences;
    private FirebaseAnalytics mFireBaseAnalytics;
    /**
     * Created lazily by startFragment. The update tasks null-check it before showing or hiding the
     * loading dialog, because they can run before it exists.
     */
    private GatesFragment mGatesFragment;

    /**
     * One-shot flag: onSkipOnResume sets it, and the next onResume clears it and returns early, so
     * exactly one resume skips the token check, update sync and state checks.
     */
    private boolean mShouldSkipOnResume = false;

    private IPalCommonActivityMethods mPalCommonActivityMethods;
    private TranslationManager mTranslationManager;
    /**
     * Its read() value gates Bluetooth work: Bluetooth and location receivers are registered and
     * the adapter and location checks run only while it is above zero.
     */
    private IPalSharedPreferencesHandler mBluetoothDevicesCount;

    /**
     * Built once by initSnackBar; onBluetoothOff uses it from a delayed runnable, so it must exist
     * before Bluetooth can be reported off.
     */
    private IPalSnackBar mPalSnackBar;

    private View mMainContainer;

    /**
     * Built in onCreate with the coarse location permission and a runnable that starts the
     * generated permission check; the location warning icon's click handler calls askForPermission
     * on it.
     */
    private PermissionHelper mPermissionHelper;
    /**
     * Cached on first use by onLocationOff or onLocationOn; it is the same noLocationWarning view
     * the fade helpers animate through the toolbar.
     */
    private ImageView mLocationIcon;

    /**
     * Source-only annotation used as a holder for the server command ids matched in
     * onResumeUserCheckUpdates. DeviceAdd, DeviceUpdate, DeviceRemove, DeviceReSync, UserAdd,
     * UserUpdate and UserRemove have cases there; every other id falls to the default branch and
     * is only recorded in the analytics bundle.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface UpdateType {
        int DeviceAdd = 1001;
        int DeviceUpdate = 1002;
        int DeviceRemove = 1003;
        int DeviceOta = 1004;
        int DeviceReSync = 1005;
        int UserAdd = 1006;
        int UserUpdate = 1007;
        int UserRemove = 1008;
        int UserSelfRemove = 1009;
        int UserSelfUpdate = 1010;
        int UserImageUpdate = 1011;

    }

    /**
     * This listens on the "Dormetor" preferences for changes to the stored Bluetooth gate count.
     * Going above zero starts the Bluetooth and location receivers, the checks and scanning.
     * Dropping to zero stops them, and it fades out both warning icons so no stale warning stays
     * on screen.
     */
    SharedPreferences.OnSharedPreferenceChangeListener numberOfBleSpListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                // The anonymous listener is held in a field because SharedPreferences keeps
                // registered listeners only weakly; a listener held nowhere else could be
                // collected and stop receiving changes.
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Other keys in the same "Dormetor" file, such as isGatesLoadDone, also fire
                    // this listener, so the key must be filtered before reading the count.
                    if (key.equals("numberOfBluetoothDevices")) {

                        int bleDevicesNum = prefs.getInt("numberOfBluetoothDevices", 0);
                        Log.d(TAG, "numberOfBluetoothDevices CHANGED to " + bleDevicesNum);

                        // The adapter state is checked and the receivers registered before
                        // scanning starts, so the warning icons are correct and broadcasts about
                        // adapter or location changes are caught once the BLEManager scan begins.
                        if (bleDevicesNum > 0) {
                            checkBluetoothAdapterState();
                            registerBluetoothRelated();
                            checkLocationAvailability();
                            BLEManager.getInstance(DeviceScanActivity.this).startScanWrapper();
                            BLEManager.getInstance(DeviceScanActivity.this).startRefreshGates();
                        } else {
                            // Order on the way down: receivers off first so no late broadcast
                            // re-shows a warning, then scanning stopped, the in-range state reset
                            // and gate refreshing stopped.
                            unRegisterBluetoothRelated();
                            onBluetoothOn();
                            onLocationOn();
                            BLEManager.getInstance(DeviceScanActivity.this).stopScanWrapper();
                            BLEManager.getInstance(DeviceScanActivity.this).resetInRange();
                            BLEManager.getInstance(DeviceScanActivity.this).stopRefreshGates();
                        }

                    }
                }
            };

    /**
     * Helpers that register and unregister one receiver each. They are created lazily in
     * registerReceivers and registerBluetoothRelated and kept, so unregister runs through the same
     * helper instance that registered.
     */
    private IPalReceiverStateChange mNetworkStateChange;
    private IPalReceiverStateChange mOnResumeStateChange;
    private IPalReceiverStateChange mBluetoothStateChange;
    private IPalReceiverStateChange mLocationStateChange;
    private IPalReceiverStateChange mPalUserImageStateChange;

    /**
     * Fixed pool of 10 threads with an unbounded queue: at most 10 image downloads run at once and
     * further requests wait in the queue rather than being rejected. onDestroy shuts it down after
     * the receiver feeding it is unregistered.
     */
    private final ThreadPoolExecutor imageDownloadThreadPoolExecutor = new ThreadPoolExecutor(10,
            10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * For each broadcast, queues one image download on the pool for the phone number in the
     * intent's "userPhoneNumber" extra, using the current session token.
     */
    private BroadcastReceiver mFetchImageForUser = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            imageDownloadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Fetch image active threads: " + imageDownloadThreadPoolExecutor.getActiveCount());
                    // The extra is read on the pool thread; the intent object itself is captured
                    // by the runnable.
                    final String userPhoneNumber = intent.getStringExtra("userPhoneNumber");

                    ConnectionMannager.getInstance().userGetImage(userPhoneNumber, mPalCommonActivityMethods.getUserSessionToken(),
                            new Response() {
                                @Override
                                public void onResponse(Object response) {
                                    // The success value is cast straight to ResponseBody, so
                                    // userGetImage must deliver a ResponseBody here.
                                    ResponseBody body = (ResponseBody) response;
                                    try {
                                    // The try block wraps the stream read so that the body is
                                    // closed in finally whether decoding succeeds, returns null or
                                    // throws.
                                    InputStream is = body.byteStream();

                                    if (is != null) {

                                        // decodeStream returns null for data that is not a
                                        // decodable image, in which case nothing is saved and the
                                        // user keeps any earlier image.
                                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                                        if (bitmap != null) {
                                            // The bitmap is encoded to a string by PalPhotoManager
                                            // and stored against the phone number, so the database
                                            // holds the encoded image rather than a file.
                                            IPalProfilePhotoManager photoManager = new PalPhotoManager(context);
                                            String image64 = photoManager.encodeImage(bitmap);
                                            photoManager.saveUserImageToDb(userPhoneNumber, image64);
                                            Log.d(TAG, "Image fetched for user " + userPhoneNumber);
                                        }
                                    }
                                    } finally {
                                        // Closing the body frees the underlying HTTP connection;
                                        // without it each download would leave the response open.
                                        body.close();
                                    }
                                }

                                @Override
                                public void onFailed(Object error) {
                                    Log.d(TAG, "User Image download failed!");
                                }
                            }
                    );
                }
            });
        }
    };

    /**
     * Lets other components ask, by broadcast, that the next onResume be skipped; it only sets the
     * flag, the skip happens in onResume.
     */
    private BroadcastReceiver mSkipOnResumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSkipOnResume();
        }
    };

    /**
     * Keeps the network warning icon, GatesAdapter.isNetworkOn and the online state of network
     * gates in the database in line with connectivity broadcasts.
     */
    private final BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // String.matches treats the action as a regex over the whole string; the constant's
            // dots match any character, but the real action string still matches itself exactly.
            if (action != null && action.matches(ConnectivityManager.CONNECTIVITY_ACTION)) {
                networkStateChangeTasks(mPalCommonActivityMethods.isNetworkAvailable());
            }
        }
    };

    /**
     * On any location provider change, the location warning is recomputed from the permission and
     * the network provider state.
     */
    private final BroadcastReceiver mLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                checkLocationAvailability();
            }
        }
    };

    /**
     * Single place that applies the network state: it writes the static GatesAdapter.isNetworkOn
     * flag read by the adapter, toggles the toolbar icon, and asks the database to mark network
     * gates online or offline. Both onResume and the connectivity receiver route through here.
     */
    private void networkStateChangeTasks(boolean isNetworkAvailable) {
        // A static field, so the value is shared by every GatesAdapter instance and survives this
        // activity.
        GatesAdapter.isNetworkOn = isNetworkAvailable;
        Log.d("Network", "Network Is On: " + isNetworkAvailable);
        if (isNetworkAvailable) {
            animationIconFadeOut(R.id.noInternetWarning);
            getDB().turn3gGatesOnline();
        } else {
            animationIconFadeIn(R.id.noInternetWarning);
            getDB().turn3gGatesOffline();
        }
    }

    /**
     * Runs on each onCreate. It stores the current SDK level under "SdkCode" in "AppVersion"
     * whenever it is higher than the stored one, and on a move from below Lollipop resets the
     * "ScanType" counter that onPause advances.
     */
    private void afterUpgradeMethodScanReset() {
        // Handle Scan Type Counter

        int currentSDKVersion = Build.VERSION.SDK_INT;
        sharedPreferences = this.getSharedPreferences("AppVersion",
                Context.MODE_PRIVATE);
        // The default of -1 marks a first run; -1 is below every SDK level and below LOLLIPOP
        // (21), so a first run both stores the level and resets the counter. Example: stored 19,
        // now 28: stores 28 and resets; stored 23, now 28: stores 28 only; stored 28, now 28:
        // nothing happens.
        int sdkVersionFromFile = sharedPreferences.getInt("SdkCode", -1);
        // First run, or the SDK version has grown since the last run.
        if (sdkVersionFromFile < currentSDKVersion) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("SdkCode", currentSDKVersion);
            editor.apply();
            if (sdkVersionFromFile < Build.VERSION_CODES.LOLLIPOP) {
                // Previous SDK version was below Lollipop,
                // reset the ScanType Counter preference

                SharedPreferences sharedPreferences = this.getSharedPreferences("ScanType",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor scanTypeCounterEditor = sharedPreferences.edit();
                scanTypeCounterEditor.putInt("scanMethodCounter", 0);
                scanTypeCounterEditor.apply();

                Log.d("ScanMethod", "New version detected, resetting scan mode counter");
            }
        }
    }

    /**
     * Location counts as off when the coarse location permission is missing, or when the location
     * service exists and its network provider is disabled. If the service lookup returns null and
     * the permission is held, location is reported on.
     */
    private void checkLocationAvailability() {
        LocationManager systemService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean locationOnKitKatLessPermit = (PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION));

        if (!locationOnKitKatLessPermit
                || (systemService != null && !systemService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            onLocationOff();
        } else {
            onLocationOn();
        }
    }

    /**
     * The icon is looked up inside mToolbar, so the id must be a toolbar child and initView must
     * have run first. The view is set to GONE right after the fade-out starts.
     */
    private void animationIconFadeOut(@IdRes int icon) {
        Animation animationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        mToolbar.findViewById(icon).setAnimation(animationFadeOut);
        mToolbar.findViewById(icon).startAnimation(animationFadeOut);
        mToolbar.findViewById(icon).setVisibility(View.GONE);
    }

    /**
     * Mirror of animationIconFadeOut with the fade-in animation, ending VISIBLE; the same toolbar
     * and initView requirements apply.
     */
    private void animationIconFadeIn(@IdRes int icon) {
        Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        mToolbar.findViewById(icon).setAnimation(animationFadeIn);
        mToolbar.findViewById(icon).startAnimation(animationFadeIn);
        mToolbar.findViewById(icon).setVisibility(View.VISIBLE);
    }

    /**
     * Creates the fragment once and adds it only when it is not already attached, so repeated
     * calls never stack a second copy; the class simple name is the fragment tag.
     */
    private void startFragment() {
        if (mGatesFragment == null) {
            mGatesFragment = new GatesFragment();
        }

        if (!mGatesFragment.isAdded()) {
            mPalCommonActivityMethods.beginTransaction(mMainContainer, mGatesFragment, false,
                    GatesFragment.class.getSimpleName());
        }
    }

    /**
     * Must run before anything that calls the fade helpers, since those read mToolbar; onCreate
     * calls it before registering receivers.
     */
    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
    }

    /**
     * Returns false without touching the adapter when the device lacks the BLE feature. Otherwise
     * it stores the adapter from BluetoothManager into mBluetoothAdapter as a side effect, and
     * returns whether one was found.
     */
    private boolean isBlueToothSupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // This assignment is the only one to mBluetoothAdapter; onResume and
            // checkBluetoothAdapterState read it later.
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        return mBluetoothAdapter != null;
    }

    /**
     * Thin accessor for the DataBaseManager singleton, so each call returns the shared instance.
     */
    private DataBaseManager getDB() {
        return DataBaseManager.getInstance();
    }

    /**
     * Validates the session token with the server. On success it stores the server-minus-local
     * clock offset in seconds; on an HTTP error whose body carries status "401" it shows a
     * non-cancelable dialog whose only button logs the user out.
     */
    private void checkUserTokenIntegrity() {

        ConnectionMannager.getInstance().userCheckToken(mPalCommonActivityMethods.getUserSessionToken(), new Response() {
            @Override
            public void onResponse(Object response) {

                CheckTokenRes checkTokenRes = (CheckTokenRes) response;

                if (checkTokenRes.getStatus().equals("ok")) {
                    /*
                    Token valid, therefore server timestamp = response.ts. Setting Time stamp inf shared preferences
                    to deal with case when local time is different from server time.
                    */
                    Log.d(TAG, "Token valid");
                    // Local seconds are truncated to int. Example: local 1000, server ts 1060:
                    // deltaTs = 1060 - 1000 = 60, so local clocks 60 seconds behind are corrected
                    // by adding the stored value.
                    Integer lTs = (int) (System.currentTimeMillis() / 1000L);
                    Integer sTs = checkTokenRes.getTs();
                    Integer deltaTs = sTs - lTs;
                    Log.d(TAG, "[checkUserTokenIntegrity] Local TS is: " + lTs);
                    Log.d(TAG, "[checkUserTokenIntegrity] Server TS is: " + sTs);
                    Log.d(TAG, "[checkUserTokenIntegrity] Delta TS is: " + deltaTs);
                    // Saved under "timeStamp" on every valid check, so the offset is refreshed on
                    // each onResume.
                    Preferences.from(DeviceScanActivity.this).setInt("timeStamp",deltaTs);
                }
            }

            @Override
            public void onFailed(Object errorResponse) {
                Log.d(TAG, "checkUserTokenIntegrity - onFailed");
                // Non-HTTP failures, such as a network error, fall through silently with no
                // dialog.
                if (errorResponse instanceof HttpException) {
                    HttpException httpException = (HttpException) errorResponse;

                    try {
                        ResponseBody errorResponseBody = httpException.response().errorBody();
                        // With a null error body the string stays empty, and new JSONObject("")
                        // throws JSONException, which the catch below swallows; no dialog is shown
                        // then.
                        String errorResponseBodyString = "";
                        if (errorResponseBody != null) {
                            errorResponseBodyString = errorResponseBody.string();
                        }
                        // get returns the raw JSON value and is compared with the string "401", so
                        // the status must arrive as a JSON string to trigger logout; a missing
                        // "status" key throws JSONException and is caught.
                        if (new JSONObject(errorResponseBodyString).get("status").equals("401")) {
                            //Token is invalid.
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceScanActivity.this);
                            builder.setTitle(mTranslationManager.getTranslationString("verify_its_you"));
                            builder.setMessage(mTranslationManager.getTranslationString("verify_its_you_rationale"))
                                    .setCancelable(false)
                                    .setPositiveButton(mTranslationManager.getTranslationString("ok"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            logOut();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            // Showing a dialog on a finishing activity fails, so the dialog is
                            // created but only shown while the activity is alive.
                            if (!isFinishing()) {
                                alert.show();
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Pulls pending server changes and applies each one to the local database, but only after the
     * initial gate load has finished. Results are also summarised in a Firebase "login" event when
     * anything beyond the phone number was recorded or the call failed.
     */
    private void onResumeUserCheckUpdates() {

        final Bundle firebaseBundle = new Bundle();
        // The bundle always starts with one entry, userPhone, which is why the logging check below
        // compares its size with 1.
        firebaseBundle.putString("userPhone", Preferences.from(this).getString("userId"));

        // isGatesLoadDone lives in the same "Dormetor" file the count listener watches; while it
        // is false or missing, no update call is made at all.
        boolean isGatesLoadDone =
                getSharedPreferences("Dormetor", Context.MODE_PRIVATE).getBoolean("isGatesLoadDone", false);

        // The string "3" is passed as given to userCheckUpdates.
        if (isGatesLoadDone) {
            ConnectionMannager.getInstance().userCheckUpdates(mPalCommonActivityMethods.getUserSessionToken(), "3", new Response() {
                        @Override
                        public void onResponse(Object response) {
                            UserCheckUpdateRes output = (UserCheckUpdateRes) response;
                            Log.d(TAG, "[checkUpdates] " + output.getMsg());
                            final ArrayList<UserCheckUpdateRes.ResData> data = (ArrayList<UserCheckUpdateRes.ResData>) output.getData();

                            if (data != null && data.size() > 0) {
                                // Only batches of more than 100 updates record numOfUpdates; 100
                                // or fewer add nothing here.
                                if (data.size() > 100) {
                                    firebaseBundle.putInt("numOfUpdates", data.size());
                                }

                                for (final UserCheckUpdateRes.ResData currentUpdate : data) {
                                    // Updates without a device id are skipped entirely, so every
                                    // case below can rely on a non-empty getDeviceId().
                                    if (currentUpdate.getDeviceId() == null
                                            || currentUpdate.getDeviceId().length() == 0) continue;

                                    // Updates with no opId get a fixed default opId, which is then
                                    // sent with the detail calls below.
                                    final String opId = (currentUpdate.getOpId() == null) ?
                                            "0000-1111-aaaa-bbbb-cccc-dddd-eeee-ffff" : currentUpdate.getOpId();

                                    // Each case only starts work: the network cases return at once
                                    // and their callbacks, and any user-saving threads, may finish
                                    // in any order relative to later updates in the loop.
                                    switch (currentUpdate.getCmdId()) {
                                        // Removal is applied locally only; no server call is made.
                                        case UpdateType.DeviceRemove:
                                            Log.d(TAG, "[checkUpdates] deviceRemove");
                                            getDB().deleteDevice(DeviceScanActivity.this, currentUpdate.getDeviceId());
                                            break;

                                        //In these two cases get gate details, and whether user is admin on that gate
                                        //get all auth users for that gate - set device field is_area_users_load to true!
                                        case UpdateType.DeviceAdd:
                                            Log.d(TAG, "[checkUpdates] deviceAdd");
                                            // DeviceAdd: fetch the gate's details, save it, then,
                                            // only if the server marks the user admin on it, fetch
                                            // and store all its users.
                                            ConnectionMannager.getInstance().deviceGetDeviceDetails(mPalCommonActivityMethods.getUserSessionToken(),
                                                    currentUpdate.getDeviceId(), opId, new Response() {
                                                        @Override
                                                        public void onResponse(Object response) {
                                                        /*
                                                        Got gate details; check whether the user is admin on it to decide
                                                        whether to download the gate's users.
                                                         */
                                                            final Device newGate = ((DeviceDetailsRes) response).getDevice();
                                                            if (newGate != null) {
                                                                //Save new gate to db! with all it's data (holding admin field anyway)
                                                                getDB().updateGate(newGate, DeviceScanActivity.this);

                                                                //Download users if user is admin.
                                                                if (newGate.getAdmin() != null && newGate.getAdmin()) {
                                                                    ConnectionMannager.getInstance().deviceGetAllAuthUsersForDevice(
                                                                            mPalCommonActivityMethods.getUserSessionToken(), currentUpdate.getDeviceId(), new Response() {
                                                                                @Override
                                                                                public void onResponse(Object data) {
                                                                                    Log.d(TAG, "[checkUpdates] Admin role for gate " + newGate.getId() + " downloading users");
                                                                                    final List<User> users = ((DeviceUsersRes) data).getUsers();

                                                                                    // Saving users runs on a new plain thread; the DB
                                                                                    // transaction makes the user rows and the
                                                                                    // isAreUsersLoaded flag land together or not at all.
                                                                                    Runnable usersTask = new Runnable() {
                                                                                        @Override
                                                                                        public void run() {

                                                                                            if (mGatesFragment != null) {
                                                                                                mGatesFragment.showLoadingGatesDialog();
                                                                                            }
                                                                                            final List<User> users = ((DeviceUsersRes) data).getUsers();
                                                                                            // beginTransaction must be paired with
                                                                                            // endTransaction in finally;
                                                                                            // setTransactionSuccessful is reached only if saving
                                                                                            // and the flag update did not throw, otherwise
                                                                                            // endTransaction rolls the work back.
                                                                                            getDB().beginTransaction();
                                                                                            try {
                                                                                                DormeTorDevice updateFlag = new DormeTorDevice();

                                                                                                boolean isSaved = getDB().saveUsersToDb(currentUpdate.getDeviceId(), users, users.size(), DeviceScanActivity.this);
                                                                                                // The flag records the result of saveUsersToDb, so a
                                                                                                // failed save stores false and the gate keeps
                                                                                                // showing its users as not loaded.
                                                                                                updateFlag.setIsAreUsersLoaded(isSaved);

                                                                                                // The partial DormeTorDevice carries only the flag,
                                                                                                // and the update targets the row by DEVICE_ID, so
                                                                                                // only that one column is written.
                                                                                                DataBaseManager.getInstance().update(DEVICE_ID.eq(currentUpdate.getDeviceId()), updateFlag);
                                                                                                getDB().setTransactionSuccessful();
                                                                                            } finally {
                                                                                                if (mGatesFragment != null) {
                                                                                                    mGatesFragment.hideLoadingGatesDialog();
                                                                                                }
                                                                                                getDB().endTransaction();
                                                                                            }
                                                                                        }
                                                                                    };
                                                                                    // One thread is started per admin gate in the batch.
                                                                                    new Thread(usersTask).start();
                                                                                }

                                                                                @Override
                                                                                public void onFailed(Object errorResponse) {
                                                                                    Log.d(TAG, "[checkUpdates] FetchUsers Failed");
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailed(Object errorResponse) {
                                                            Log.d(TAG, "[checkUpdates] DeviceAdd Failed");
                                                        }
                                                    }
                                            );
                                            break;

                                        case UpdateType.DeviceUpdate:
                                            Log.d(TAG, "[checkUpdates] deviceUpdate");
                                            ConnectionMannager.getInstance().deviceGetDeviceDetails(mPalCommonActivityMethods.getUserSessionToken(),
                                                    currentUpdate.getDeviceId(), opId, new Response() {
                                                        @Override
                                                        public void onResponse(Object response) {
                                                            // A missing device in the response ends the update
                                                            // with no change to the stored gate.
                                                            Device newGate = ((DeviceDetailsRes) response).getDevice();
                                                            if (newGate == null) {
                                                                return;
                                                            }

                                                            /*
                                                            Handles change from gate admin to user.
                                                             */
                                                            if (newGate.getAdmin() != null && !newGate.getAdmin() && getDB().isUserAdminOnGate(newGate.getId())) {
                                                                // The stored role is read before updateGate
                                                                // overwrites it below; that order is what lets this
                                                                // branch see "was admin, now not" and drop the
                                                                // cached users.
                                                                Log.d(TAG, "[checkUpdates] Changed from admin to user, deleting users");
                                                                getDB().deleteUsersFromGate(newGate.getId());
                                                            } // Changed from user to admin, download the gate's users
                                                            else if (newGate.getAdmin() != null && newGate.getAdmin() && !getDB().isUserAdminOnGate(newGate.getId())) {
                                                                // User-to-admin: users are fetched and saved on a
                                                                // new thread the same way as in DeviceAdd, but
                                                                // without the loading dialog.
                                                                ConnectionMannager.getInstance().deviceGetAllAuthUsersForDevice(
                                                                        mPalCommonActivityMethods.getUserSessionToken(), currentUpdate.getDeviceId(), new Response() {
                                                                            @Override
                                                                            public void onResponse(final Object data) {
                                                                                Log.d(TAG, "[checkUpdates] Admin role for gate " + newGate.getId() + " downloading users");
                                                                                ((DeviceUsersRes) data).getUsers();

                                                                                // Same transaction pattern as DeviceAdd: users and
                                                                                // isAreUsersLoaded are committed together or rolled
                                                                                // back together.
                                                                                Runnable usersTask = new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        final List<User> users = ((DeviceUsersRes) data).getUsers();
                                                                                        getDB().beginTransaction();
                                                                                        try {
                                                                                            DormeTorDevice updateFlag = new DormeTorDevice();

                                                                                            boolean isSaved = getDB().saveUsersToDb(currentUpdate.getDeviceId(), users, users.size(), DeviceScanActivity.this);
                                                                                            updateFlag.setIsAreUsersLoaded(isSaved);

                                                                                            DataBaseManager.getInstance().update(DEVICE_ID.eq(currentUpdate.getDeviceId()), updateFlag);
                                                                                            getDB().setTransactionSuccessful();
                                                                                        } finally {
                                                                                            getDB().endTransaction();
                                                                                        }
                                                                                    }
                                                                                };
                                                                                new Thread(usersTask).start();
                                                                            }

                                                                            @Override
                                                                            public void onFailed(Object errorResponse) {
                                                                                Log.d(TAG, "[checkUpdates] FetchUsers Failed");
                                                                            }
                                                                        }
                                                                );
                                                            }

                                                            // Runs for every non-null gate after the role
                                                            // comparison, so the stored admin flag changes only
                                                            // after both branches above have read the old one.
                                                            getDB().updateGate(newGate, DeviceScanActivity.this);
                                                        }

                                                        @Override
                                                        public void onFailed(Object errorResponse) {
                                                            Log.d(TAG, "[checkUpdates] DeviceUpdate Failed");
                                                        }
                                                    }
                                            );
                                            break;

                                        case UpdateType.DeviceReSync:
                                            Log.d(TAG, "[checkUpdates] deviceReSync");
                                            ConnectionMannager.getInstance().deviceGetDeviceDetails(mPalCommonActivityMethods.getUserSessionToken(),
                                                    currentUpdate.getDeviceId(), opId, new Response() {
                                                        @Override
                                                        public void onResponse(Object response) {
                                                            final Device newGate = ((DeviceDetailsRes) response).getDevice();
                                                            if (newGate == null) {
                                                                return;
                                                            }

                                                            //Delete occurrences of that gate's users in DB -> in order to know afterwards what role user has on that gate.
                                                            getDB().deleteUsersFromGate(newGate.getId());
                                                            // ReSync always clears the stored users first and
                                                            // rewrites the gate, then downloads the full user
                                                            // list whatever the admin flag says.
                                                            getDB().updateGate(newGate, DeviceScanActivity.this);

                                                            // Unlike the other device cases, this fetch is not
                                                            // guarded by an admin check.
                                                            ConnectionMannager.getInstance().deviceGetAllAuthUsersForDevice(
                                                                    mPalCommonActivityMethods.getUserSessionToken(), currentUpdate.getDeviceId(), new Response() {
                                                                        @Override
                                                                        public void onResponse(final Object data) {
                                                                            Log.d(TAG, "[checkUpdates] Admin role for gate " + newGate.getId() + " downloading users");

                                                                            Runnable usersTask = new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (mGatesFragment != null) {
                                                                                        mGatesFragment.showLoadingGatesDialog();
                                                                                    }
                                                                                    final List<User> users = ((DeviceUsersRes) data).getUsers();
                                                                                    getDB().beginTransaction();
                                                                                    try {
                                                                                        DormeTorDevice updateFlag = new DormeTorDevice();

                                                                                        boolean isSaved = getDB().saveUsersToDb(currentUpdate.getDeviceId(), users, users.size(), DeviceScanActivity.this);
                                                                                        updateFlag.setIsAreUsersLoaded(isSaved);

                                                                                        getDB().update(DEVICE_ID.eq(currentUpdate.getDeviceId()), updateFlag);
                                                                                        getDB().setTransactionSuccessful();
                                                                                    } finally {
                                                                                        if (mGatesFragment != null) {
                                                                                            mGatesFragment.hideLoadingGatesDialog();
                                                                                        }
                                                                                        getDB().endTransaction();
                                                                                    }
                                                                                }
                                                                            };
                                                                            new Thread(usersTask).start();
                                                                        }

                                                                        @Override
                                                                        public void onFailed(Object errorResponse) {
                                                                            Log.d(TAG, "[checkUpdates] FetchUsers Failed");
                                                                        }
                                                                    }
                                                            );
                                                        }

                                                        @Override
                                                        public void onFailed(Object errorResponse) {
                                                            Log.d(TAG, "[checkUpdates] DeviceUpdate Failed");
                                                        }
                                                    }
                                            );
                                            break;

                                        case UpdateType.UserAdd:
                                        case UpdateType.UserUpdate:
                                            Log.d(TAG, "[checkUpdates] userAdd/Update");
                                            // returns: gate id, and user _id
                                            boolean isGateExists = getDB().isGateExists(currentUpdate.getDeviceId());
                                            // Defaults to false, so a gate not yet stored locally
                                            // is never treated as admin and its user change is
                                            // skipped.
                                            boolean isUserAdmin = false;
                                            if (isGateExists) {
                                                SquidCursor<DormeTorDevice> gateCursor = getDB().gateById(currentUpdate.getDeviceId());
                                                try {
                                                    // The cursor is closed in finally even if reading
                                                    // ADMIN throws.
                                                    isUserAdmin = gateCursor.get(ADMIN);
                                                } finally {
                                                    gateCursor.close();
                                                }
                                            }

                                            // User details are fetched only for gates stored
                                            // locally where the user is admin; user rows for other
                                            // gates are not kept.
                                            if (currentUpdate.getDeviceId() != null && isGateExists && isUserAdmin) {
                                                ConnectionMannager.getInstance().deviceGetDeviceUserDetails(mPalCommonActivityMethods.getUserSessionToken(),
                                                        currentUpdate.getDeviceId(), currentUpdate.getUserId(), opId, new Response() {
                                                            @Override
                                                            public void onResponse(Object response) {
                                                                User user = ((DeviceUserRes) response).getUser();

                                                                // The gate is looked up again in the callback
                                                                // because the local admin flag may have changed
                                                                // while the request was in flight.
                                                                SquidCursor<DormeTorDevice> gate = getDB().gateById(currentUpdate.getDeviceId());

                                                                // The user is written only if the gate still exists
                                                                // and still marks the user admin; the cursor is
                                                                // closed in either case when it is non-null.
                                                                if (gate != null && gate.get(ADMIN)) {
                                                                    //Update User in db
                                                                    getDB().updateUser(currentUpdate.getDeviceId(), user, DeviceScanActivity.this);
                                                                }
                                                                if (gate != null) {
                                                                    gate.close();
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailed(Object errorResponse) {
                                                                Log.d(TAG, "[checkUpdates] UserAdd/Update Failed");
                                                            }
                                                        }
                                                );
                                            }
                                            break;

                                        case UpdateType.UserRemove:
                                            Log.d(TAG, "[checkUpdates] userRemove");
                                            String devId = currentUpdate.getDeviceId();
                                            String userId = currentUpdate.getUserId();
                                            // Both ids are required; when the user id is missing
                                            // the removal is skipped.
                                            if (devId != null && userId != null) {
                                                getDB().deleteUserFromDevice(devId, userId);
                                            }
                                            break;

                                        default:
                                            // Commands without a case land here; each one
                                            // overwrites the same "cmdId" key, so only the last
                                            // such command in a batch is logged.
                                            firebaseBundle.putLong("cmdId", currentUpdate.getCmdId());

                                            break;
                                    }
                                }
                            }

                            // Size above 1 means something beyond userPhone was added. Example:
                            // 150 updates adds numOfUpdates, size 2, the event is logged; 5 known
                            // updates leave size 1 and nothing is logged.
                            if (firebaseBundle.size() > 1) {
                                mFireBaseAnalytics.logEvent("login", firebaseBundle);
                            }
                        }

                        @Override
                        public void onFailed(Object errorResponse) {
                            Log.d(TAG, "[checkUpdates] checkUpdate API call failed!");

                            // A failed update call is always logged, with checkUpdateFailed set.
                            firebaseBundle.putBoolean("checkUpdateFailed", true);
                            mFireBaseAnalytics.logEvent("login", firebaseBundle);
                        }
                    }
            );
        }
    }

    /**
     * Idempotent: a second call keeps the existing snackbar helper.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null) {
            return;
        }

        mPalSnackBar = new PalSnackBar(this);
    }

    /**
     * Runs the database upgrade path on every onCreate with the version stored in "AppVersion"
     * (default 1) and the database's current version. It reloads data when the upgrade recreated
     * the database, and records the new version once it is higher.
     */
    private void checkDbForUpdates() {
        sharedPreferences = this.getSharedPreferences("AppVersion", Context.MODE_PRIVATE);
        int dbOldVersion = sharedPreferences.getInt("DbVersion", 1);

        int dbNewVersion = getDB().getVersion();
        // onUpgrade is called with a null database and even when both versions are equal; the
        // recreated flag it leaves behind is read next.
        getDB().onUpgrade(null, dbOldVersion, dbNewVersion);
        Log.d(TAG, "Database recreated: " + getDB().isDbRecreated());

        // The flag is cleared before reloading, so a later call does not reload again for the same
        // recreation.
        if (getDB().isDbRecreated()) {
            getDB().setIsDbRecreated(false);
            Utils.reloadDatabaseOperations(this);
        }

        // Example: stored 1, current 3: onUpgrade(null, 1, 3) runs and 3 is saved; on the next
        // launch both are 3 and nothing is saved.
        if (dbNewVersion > dbOldVersion) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("DbVersion", dbNewVersion);
            editor.apply();
        }
    }

    /**
     * A null adapter counts as on, so devices without BLE only ever get the icon faded out; a
     * present but disabled adapter shows the warning and schedules the snackbar.
     */
    private void checkBluetoothAdapterState() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            onBluetoothOff();
        } else {
            onBluetoothOn();
        }
    }

    /**
     * Clears every value in Preferences, including the session token source, then opens
     * registration and finishes this activity so back does not return to it.
     */
    private void logOut() {

        //Clear all preferences so that when user will return, he will have to input phone number again.
        Preferences.from(this).clear();

        startActivity(new Intent(this, RegistrationActivity.class));
        finish();
    }

    /**
     * Registers the "Dormetor" preference listener first, then the Bluetooth and location
     * receivers only when gates are stored, and always the network, skip-resume and image
     * receivers. Called once from onCreate and undone in onDestroy by unRegisterReceivers.
     */
    private void registerReceivers() {
        sharedPreferences = getSharedPreferences("Dormetor", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(numberOfBleSpListener);
        Log.d(TAG, "Registered to number of BLE changes");

        // When the count is zero here, the preference listener registers these receivers later as
        // soon as the count rises above zero.
        if (mBluetoothDevicesCount.read() > 0) {
            registerBluetoothRelated();
        }

        // Helpers are created only on first use and reused, so repeated registration uses the same
        // instances.
        if (mNetworkStateChange == null) {
            mNetworkStateChange = new PalNetworkReceiverStateChange(this);
        }
        mNetworkStateChange.register(mNetworkBroadcastReceiver);

        if (mOnResumeStateChange == null) {
            mOnResumeStateChange = new PalOnResumeStateChange(this);
        }
        mOnResumeStateChange.register(mSkipOnResumeReceiver);

        if (mPalUserImageStateChange == null) {
            mPalUserImageStateChange = new PalUserImageStateChange(this);
        }
        mPalUserImageStateChange.register(mFetchImageForUser);
    }

    /**
     * Hands the BLEManager singleton's receiver to the Bluetooth helper and this activity's
     * location receiver to the location helper; unRegisterBluetoothRelated passes the same objects
     * back.
     */
    private void registerBluetoothRelated() {

        if (mBluetoothStateChange == null) {
            mBluetoothStateChange = new PalBluetoothReceiverStateChange(this);
        }
        mBluetoothStateChange.register(BLEManager.getInstance(this).getBroadcastReceiver());

        if (mLocationStateChange == null) {
            mLocationStateChange = new PalLocationReceiverStateChange(this);
        }
        mLocationStateChange.register(mLocationBroadcastReceiver);
    }

    /**
     * Mirrors registerReceivers. Bluetooth-related receivers are unregistered only if the count is
     * still above zero, matching the listener which already unregistered them when it dropped to
     * zero.
     */
    private void unRegisterReceivers() {
        sharedPreferences = getSharedPreferences("Dormetor", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(numberOfBleSpListener);
        if (mOnResumeStateChange != null) {
            mOnResumeStateChange.unregister(mSkipOnResumeReceiver);
        }
        // The count is read at destroy time, not the value seen at registration, so the pairing
        // relies on the preference listener having tracked every change in between.
        if (mBluetoothDevicesCount.read() > 0) {
            unRegisterBluetoothRelated();
        }
        if (mNetworkStateChange != null) {
            mNetworkStateChange.unregister(mNetworkBroadcastReceiver);
        }

        if (mPalUserImageStateChange != null) {
            mPalUserImageStateChange.unregister(mFetchImageForUser);
        }
    }

    /**
     * Null checks cover the case where the Bluetooth helpers were never created because no gates
     * were ever stored.
     */
    private void unRegisterBluetoothRelated() {
        if (mBluetoothStateChange != null) {
            mBluetoothStateChange.unregister(BLEManager.getInstance(this).getBroadcastReceiver());
        }

        if (mLocationStateChange != null) {
            mLocationStateChange.unregister(mLocationBroadcastReceiver);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The open-helper factory is installed once, before checkDbForUpdates first touches the
        // database; later activities reuse the first creator and its context.
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                protected ISQLiteOpenHelper createOpenHelper(String dbName, SquidDatabase.OpenHelperDelegate delegate, int dbVersion) {
                    return new AndroidOpenHelper(DeviceScanActivity.this, dbName, delegate, dbVersion);
                }
            });
        }

        // Collaborators are built before setContentView and before any receiver registration,
        // since the receivers and the preference listener use them.
        mTranslationManager = TranslationManager.getInstance(this);
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(DeviceScanActivity.this);
        mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        mBluetoothDevicesCount = new PalSpNumOfBluetoothDevices(this);
        // The last argument is passed as null.
        mPermissionHelper = new PermissionHelper(this, Manifest.permission.ACCESS_COARSE_LOCATION, mTranslationManager, new Runnable() {
            @Override
            public void run() {
                // Called when a permission round has to start (in PermissionHelper); gives it a
                // reference to the generated permission check method.
                DeviceScanActivityPermissionsDispatcher.askForLocationPermissionWithPermissionCheck(DeviceScanActivity.this);
            }
        }, null);
        // setContentView must come before initView and findViewById; the toolbar lookup would
        // return null otherwise.
        setContentView(R.layout.activity_main);

        initView();

        // Receivers are registered before the database check and the Bluetooth support check, so
        // mBluetoothAdapter may still be null if a receiver callback runs in between.
        registerReceivers();
        checkDbForUpdates();

        // The toast appears only when gates are stored; users without gates never see the
        // unsupported message.
        if (!isBlueToothSupported() && mBluetoothDevicesCount.read() > 0) {
            Toast.makeText(this, mTranslationManager.getTranslationString("ble_not_supported"), Toast.LENGTH_SHORT).show();
        }

        mMainContainer = findViewById(R.id.main_container);
        // The container keeps its layout top padding while left, right and bottom padding are set
        // to zero.
        int tabletPadding = mMainContainer.getPaddingTop(); //get app default padding
        mMainContainer.setPadding(0, tabletPadding, 0, 0); // bottom and left and right resize

        // Runs after the database check and before the fragment is added; it only touches the
        // "AppVersion" and "ScanType" preference files.
        afterUpgradeMethodScanReset();
        initSnackBar();
        startFragment();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Each visible return re-checks the token, syncs server updates, re-evaluates Bluetooth and
     * location when gates exist, and reapplies network state, unless a one-time skip was
     * requested.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Runs before the skip check, so TLS support is installed even on a skipped resume.
        Utils.installSupportForTLS(getApplicationContext());
        // The flag is cleared before returning, so only this one resume is skipped.
        if (mShouldSkipOnResume) {
            mShouldSkipOnResume = false;
            return;
        }

        // An existing snackbar is dismissed only once Bluetooth is on again; with a null adapter
        // it stays.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && SnackBarUtils.getSnackbar() != null) {
            SnackBarUtils.getSnackbar().dismiss();
        }

        Utils.hideKeyboardFromActivity(this);

        // Token check and update sync start network calls and return at once; their results arrive
        // later through callbacks.
        checkUserTokenIntegrity();

        onResumeUserCheckUpdates();

        // With no gates stored, the Bluetooth and location warnings are left as the preference
        // listener last set them.
        if (mBluetoothDevicesCount.read() > 0) {
            checkBluetoothAdapterState();
            checkLocationAvailability();
        }

        // The network state is reapplied even if no connectivity broadcast arrived while paused.
        networkStateChangeTasks(mPalCommonActivityMethods.isNetworkAvailable());
    }

    /**
     * Each pause advances the persistent "ScanType" counter by one until it reaches 20 and passes
     * the new value to BLEManager; the callback counter is reset on every pause.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Validate ScanType counter at onPause
        sharedPreferences = getApplicationContext().
                getSharedPreferences("ScanType", Context.MODE_PRIVATE);
        // Example: stored 19 becomes 20 and is passed on; stored 20 stays 20 and
        // setScanMethodCounter is not called.
        int counter = sharedPreferences.getInt("scanMethodCounter", 0);
        // This reset happens before the limit check, so it runs even once the counter has reached
        // 20.
        BLEManager.getInstance(getApplicationContext()).resetScanCallBackCounter();
        if (counter < 20) {
            int newCounter = counter + 1;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("scanMethodCounter", newCounter);
            // Setting the counter.
            BLEManager.getInstance(getApplicationContext()).setScanMethodCounter(newCounter);

            Log.d("ScanMethod", "[onPause] New ScanMethodCounter: " + newCounter);

            editor.apply();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Receivers are unregistered before the pool shuts down, so no new image broadcast can queue
     * work on a shut-down executor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        unRegisterReceivers();
        // shutdown lets queued and running downloads finish but accepts no new tasks.
        imageDownloadThreadPoolExecutor.shutdown();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Request code 2 matches the Bluetooth enable request in onBluetoothOff; code 10 is handled by
     * going back through the common methods.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        switch (requestCode) {
            // A declined enable request sets the skip flag, so the onResume that follows does not
            // re-run checkBluetoothAdapterState, find Bluetooth still off and schedule the
            // snackbar again.
            case 2:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // User declined to enable Bluetooth
                    onSkipOnResume();
                }
                break;

            case 10:
                Log.d(TAG, "Back from SMS app");
                getPalCommonActivityMethods().goBack();
                break;
        }
    }

    /**
     * Lazily creates the manager if it is called before onCreate has set it; otherwise it returns
     * the instance from onCreate.
     */
    public TranslationManager getTranslationManager() {
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
        return mTranslationManager;
    }

    /**
     * Same lazy pattern: returns the instance built in onCreate, or builds one if called earlier.
     */
    public IPalCommonActivityMethods getPalCommonActivityMethods() {
        if (mPalCommonActivityMethods == null) {
            mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        }
        return mPalCommonActivityMethods;
    }

    //========================================== UI =======================================
    private void onSkipOnResume() {
        // Only sets the flag; the actual skip and the reset happen in onResume.
        mShouldSkipOnResume = true;
    }

    /**
     * Back first pops a fragment from the back stack, and only finishes the activity through the
     * default handler when the stack is empty.
     */
    @Override
    public void onBackPressed() {
        //  popping out fragments from backStack
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the Bluetooth warning icon at once and, 5000 ms later on the main thread, a snackbar
     * whose action asks the system to enable Bluetooth.
     */
    public void onBluetoothOff() {
        animationIconFadeIn(R.id.noBluetoothWarning);

        // The delayed post is never cancelled, so the snackbar still appears if Bluetooth comes
        // back on within the 5 seconds; onResume dismisses it once the adapter is enabled.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //enable bluetooth
                        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 2 ties the result to the case in onActivityResult, where a
                        // cancel sets the one-time resume skip.
                        startActivityForResult(bluetoothIntent, 2);
                    }
                };
                mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("turn_bluetooth_on"),
                        InfoSnackBar, mTranslationManager.getTranslationString("enable"), clickListener);
            }
        }, 5000);

    }

    /**
     * Only hides the icon; any snackbar already shown is dismissed in onResume.
     */
    public void onBluetoothOn() {
        animationIconFadeOut(R.id.noBluetoothWarning);
    }

    /**
     * Shows the location warning and makes the icon clickable, so a tap starts a permission round
     * through PermissionHelper.
     */
    private void onLocationOff() {
        animationIconFadeIn(R.id.noLocationWarning);
        if (mLocationIcon == null) {
            mLocationIcon = findViewById(R.id.noLocationWarning);
        }
        // A new listener replaces any earlier one on each call, so repeated location-off events
        // leave exactly one handler.
        mLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPermissionHelper.askForPermission();
            }
        });
    }

    /**
     * Hides the warning and removes the click handler, so tapping the hidden icon does nothing.
     */
    private void onLocationOn() {
        animationIconFadeOut(R.id.noLocationWarning);
        if (mLocationIcon == null) {
            mLocationIcon = findViewById(R.id.noLocationWarning);
        }
        mLocationIcon.setOnClickListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // The generated dispatcher matches the request code and, when the coarse location
        // permission was granted, calls askForLocationPermission.
        DeviceScanActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The dispatcher calls this when coarse location is held; its body is empty, so a grant shows
     * up only when checkLocationAvailability next runs, as in onResume.
     */
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION})
    void askForLocationPermission() {
    }
}
