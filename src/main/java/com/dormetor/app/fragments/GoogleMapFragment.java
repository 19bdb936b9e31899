/*
 * Screen for placing a device's auto-open geofence on a Google map. The position lives in mLatLng:
 * it starts from the stored geofence, the device address or a fixed fallback, and is changed by
 * map taps (animated through MarkerSlideStep), server address suggestions fetched on a background
 * thread, or a Geocoder search. Option changes arrive through activity-scoped view models and edit
 * mCurrentGeoFence. Pressing save closes the options, then saveChanges may start the
 * Bluetooth-triggered beacon service and sends the geofence to the server. GeoFenceSaveResponse
 * and the mGatesSaveStatus LiveData drive the screen lock, the loading animation and the result,
 * and permissions and battery optimisation are rechecked on each resume.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.airbnb.lottie.LottieCompositionFactory;

import com.airbnb.lottie.LottieAnimationView;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.broadcastreceivers.BluetoothConnectionBroadcastReceiver;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.services.PalAutoOpenBeaconService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.PermissionDialog;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.GoogleMapBluetoothSharedViewModel;
import com.dormetor.app.view.models.GoogleMapBluetoothViewModelFactory;
import com.dormetor.app.view.models.GoogleMapOptionsSharedViewModel;
import com.dormetor.app.view.models.GoogleMapOptionsViewModelFactory;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.GeoFence;
import com.dormetor.shared.data.types.responses.LongLatRes;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.GoogleMap;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieTask;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import permissions.dispatcher.PermissionUtils;

/**
 * Must be hosted by a DeviceScanActivity, because onViewCreated casts getActivity() to it. Its
 * arguments carry a parcelable "device" and a string "deviceId".
 */
public class GoogleMapFragment extends Fragment {

    private final int ZOOM = 19;
    /**
     * Radius sent with every save, whatever circle is drawn. GeoFenceSaveResponse writes the same
     * 1000 into the local copy. Closeness is expressed through rssi instead.
     */
    private final float DEFAULT_RADIUS = 1000;
    /**
     * True while the options panel is open; toggleOptions flips it, and save and Bluetooth presses
     * are ignored while it is false. Reset in onDestroyView.
     */
    Boolean mIsOptionsVisible = false;
    /**
     * Save state read by doOnSaveStatusChanged: 0 hides the loader, 1 locks the screen and plays
     * the loader, 3 unlocks after success or a permission stop, and 4 unlocks and shows a failure
     * snack bar. Must be set on the main thread, since setValue is used.
     */
    final MutableLiveData<Integer> mGatesSaveStatus = new MutableLiveData<>();
    /**
     * Collects what GeoFenceSaveResponse.onSubscribed passes in. Cleared in onDestroyView.
     */
    final CompositeDisposable googleMapFragmentCompositeDisposable = new CompositeDisposable();
    /**
     * Set in onViewCreated from getActivity(); most methods use it without a null check.
     */
    DeviceScanActivity mActivity;
    /**
     * Full device id from the arguments. It is used for the relay test and the local database
     * match, while the server call uses the normalized mDevice id.
     */
    String mDeviceIdComplete;
    MotionLayout mGoogleMapOptionMl;
    PowerManager mPowerManager;
    SearchView searchView;
    /**
     * Radius in metres of the drawn circle only; the saved radius is always DEFAULT_RADIUS. Starts
     * at 20 in onMapReady.
     */
    int mCurrentDistance;
    /**
     * Geofence being edited. It is null when the device has none stored, until the options panel
     * is first opened, which creates one.
     */
    GeoFence mCurrentGeoFence;
    /**
     * Current map position and the only position saveChanges sends; the circle is centred on it.
     */
    LatLng mLatLng;
    /**
     * Null until onMapReady; setDistanceCircle checks it.
     */
    GoogleMap mGoogleMap;
    private Device mDevice;
    private GoogleMapBluetoothSharedViewModel mBluetoothModel;
    private GoogleMapOptionsSharedViewModel mOptionsModel;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Single marker, reused by every later position change.
     */
    private Marker mSavedMarker;
    private Circle mCurrentCircle;
    private IPalFab mPalFab;
    private CursorAdapter mSuggestionAdapter;
    /**
     * Address list from the last suggestion response. Cursor row i and its _id come from element
     * i, so clicks index this array by position.
     */
    private JSONArray mCurrentAddressArray;
    private TranslationManager mTranslationManager;
    private FragmentManager mFragmentManager;
    private IPalSnackBar mPalSnackBar;
    private PermissionHelper mPermissionHelper;
    private LottieAnimationView mGateSaveAnimation;
    private PendingIntent mGeofencePendingIntent;

    public GoogleMapFragment() {

    }

    /**
     * Starts a MarkerSlideStep on a Handler bound to the calling thread's looper, which is the
     * main thread for map clicks. The marker position is projected to a screen point and back, so
     * the slide begins where the marker is drawn. The start time is taken before the first post,
     * so the 500 ms run is measured from here.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        GoogleMap googleMap = mGoogleMap;

        final Projection proj;
        proj = googleMap.getProjection();
        LatLng markerLatLng;
        markerLatLng = marker.getPosition();
        Point startPoint;
        startPoint = proj.toScreenLocation(markerLatLng);
        final LatLng startLatLng;
        startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new MarkerSlideStep(this, start, interpolator, toPosition, startLatLng, marker, handler,
                hideMarker));
    }

    /**
     * display a dialog that suggests to the user to disable any battery options the phone may have
     */
    private void checkBatteryOptimization() {
        // The dialog appears only when the system reports that the app is still subject to battery
        // optimisation. Continuing opens the app's settings page; declining leaves the screen.
        mPowerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        if (mPowerManager != null && !mPowerManager.isIgnoringBatteryOptimizations(mActivity.getPackageName())) {
            //if so show dialog to user

            PermissionDialog batteryOptimizationPermission = new PermissionDialog(mActivity, mTranslationManager, () -> changeBatteryOptimization(mActivity), () -> mActivity.getPalCommonActivityMethods().goBack());
            batteryOptimizationPermission.setContinueButton(mTranslationManager.getTranslationString("battery_optimization_positive"));
            batteryOptimizationPermission.setMessage(mTranslationManager.getTranslationString("battery_optimization_msg_widget"));
            batteryOptimizationPermission.setImageView(AppCompatResources.getDrawable(mActivity, R.drawable.ic_baseline_battery_alert_24));
            batteryOptimizationPermission.showPermissionDialog();

        }
    }

    /**
     * Opens the system app-details page for this package, not a battery page, using a package: URI
     * built from the context's package name. The page is started from mActivity.
     */
    public void changeBatteryOptimization(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    /**
     * asynchronously fetches suggested addresses from the server
     */
    private void fetchSuggestions() {
        // The session token is read on the calling thread, before the background work starts.
        String sessionToken = mActivity.getPalCommonActivityMethods().getUserSessionToken();
        // Each call starts its own thread, so every query change makes an independent request;
        // quitSafely lets the thread end after this single task.
        HandlerThread handlerThread = new HandlerThread("FetchAddress");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> {
            doRequestAddressSuggestions(sessionToken);
            handlerThread.quitSafely();
        });
    }

    /**
     * Creates a fresh PalFab on every call, including from doOnBluetoothConfirmed. The shake
     * continues until toggleOptions stops it on the first press.
     */
    private void initFab() {
        mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(1);
        mPalFab.setFabImageResource(R.drawable.ic_baseline_expand_less_24);
        mPalFab.setFabActionClickListener(this::doOnFabClicked);
        mPalFab.shakeFab();
    }

    /**
     * checks for Android Permissions. If none is given request for it. If some has been missing offer for the user to accept them
     *
     */
    private void initPermissions() {
        // The permission set depends on the SDK level: S and above add BLUETOOTH_CONNECT, Q adds
        // background location, and older versions need fine location only. The helper is built
        // once and kept, so its set and callbacks are fixed by the first call.
        String purpose = "palGeoLocation";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mPermissionHelper == null) {
                String[] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT
                };
                mPermissionHelper = new PermissionHelper(mActivity, purpose, permissions,
                        mTranslationManager,
                        this::doRequestPermissionsPriorS,
                        this::doGoBackAfterPermissionDenied);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mPermissionHelper == null) {
                String[] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
                mPermissionHelper = new PermissionHelper(mActivity, purpose, permissions,
                        mTranslationManager,
                        this::doRequestPermissionsDefault,
                        this::doGoBackAfterPermissionDeniedDefault);
            }
        } else {
            if (mPermissionHelper == null) {
                String[] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                mPermissionHelper = new PermissionHelper(mActivity, purpose, permissions,
                        mTranslationManager,
                        this::doRequestPermissionsPriorQ,
                        this::doGoBackAfterPermissionDeniedPriorQ);
            }
        }
        // Chosen again on every call: if the helper reports earlier denials, the positive button
        // opens app settings; otherwise it requests the permissions.
        mPermissionHelper.setPositiveRunnable(mPermissionHelper.isAnyOfPermissionsDenied()
                ? this::doOpenSettingsForPermission
                : this::doRequestLocationPermissions);
        // The explicit prompt appears only if some permission is still missing and no dialog is
        // already up, so repeated onResume calls do not stack dialogs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mPermissionHelper != null && !mPermissionHelper.isPermissionDialogShowing() && !PermissionUtils.hasSelfPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)) {
                mPermissionHelper.askForPermissionExplicitly();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mPermissionHelper != null && !mPermissionHelper.isPermissionDialogShowing() && !PermissionUtils.hasSelfPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                mPermissionHelper.askForPermissionExplicitly();
            }
        } else {
            if (mPermissionHelper != null && !mPermissionHelper.isPermissionDialogShowing() && !PermissionUtils.hasSelfPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                mPermissionHelper.askForPermissionExplicitly();
            }
        }

        // The battery check waits until no permission dialog is showing, so the two dialogs never
        // overlap.
        if (mPermissionHelper != null && !mPermissionHelper.isPermissionDialogShowing()) {
            checkBatteryOptimization();
        }
    }

    /**
     * hooks up and init the main snack bar
     */
    private void initSnackBar() {
        // Created once; a later onViewCreated reuses the same snack bar.
        if (mPalSnackBar != null) return;
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void initToolbar() {
        IPalToolbar palToolbar = new PalToolbar(mActivity);

        if (mActivity != null) {
            palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("auto_open"));

            // State 2 gives the toolbar an action that opens the exit confirmation dialog.
            palToolbar.setToolbarState(2, new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    showSaveAlertDialog();
                }
            });
            palToolbar.hideToolbarRightTextViewButton();
            palToolbar.hideToolbarRightImageViewButton();
        }
    }

    private void doRequestAddressSuggestions(String sessionToken) {
        Uri.Builder uriParser = new Uri.Builder();
        StringBuilder url = new StringBuilder(SharedConstants.serverUrl("https://api1.gateway.example/v1/bt/"));
        uriParser.scheme(Uri.parse(url.toString()).getScheme());
        final Pattern domainGetter = Pattern.compile("//(.*?)/");
        Matcher domainMatcher = domainGetter.matcher(url);
        if (domainMatcher.find()) {
            String correctURL = domainMatcher.group(1);
            uriParser.encodedAuthority(correctURL);
        }
        uriParser.appendEncodedPath("v1/bt/address/autocomplete");
        uriParser.appendQueryParameter("keywords", searchView.getQuery().toString());
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) new URL(uriParser.toString()).openConnection();
            // 5 s to connect and 10 s per read; a timeout throws and lands in the catch below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("x-bt-token", sessionToken);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.connect();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Copies the body one byte at a time until read returns -1 at the end of the stream.
            for (int i = in.read(); i > -1; i = in.read()) {
                byteArrayOutputStream.write(i);
            }

            in.close();

            parse(byteArrayOutputStream.toByteArray());

            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();

        } catch (Exception e) {
            // A connection failure or an HTTP error status makes getInputStream throw. Such
            // failures are only reported to Crashlytics with the user id, and the suggestions stay
            // unchanged.
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Positive-button action when nothing was denied before: Q and above use the
     * background-location check, older versions the fine-location one.
     */
    private void doRequestLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GoogleMapFragmentPermissionsDispatcher
                    .askForPermissionDummyWithPermissionCheck(this);
        } else {
            GoogleMapFragmentPermissionsDispatcher
                    .askForPermissionDummyPriorQWithPermissionCheck(this);
        }
    }

    /**
     * Has no body, so a successful check triggers nothing further here; the flow continues on the
     * next initPermissions.
     */
    public void askForPermissionDummy() {

    }

    public void askForPermissionDummyPriorQ() {
    }

    public void askForPermissionDummyPriorS() {
    }

    /**
     * Records the denial in the helper and makes its positive button open app settings instead of
     * requesting again.
     */
    public void showDeniedForLocation() {
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(this::doOpenSettingsAfterDenied);
    }

    /**
     * Same handling, for the pre-Q permission set.
     */
    public void showDeniedForLocationPriorQ() {
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(this::doOpenSettingsAfterDeniedPriorQ);
    }

    public void showDeniedForLocationPriorS() {
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(this::doOpenSettingsAfterDeniedS);
    }

    /**
     * Focusing the search box closes the options panel if it is open.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && mIsOptionsVisible) toggleOptions();
    }

    /**
     * Runs on the UI thread, posted by parse. It builds a cursor whose suggest_text_1 column the
     * SimpleCursorAdapter shows, with the array index as _id. JSON errors are only reported to
     * Crashlytics.
     */
    private void doPopulateSuggestions(JSONObject suggestions) {
        try {
            String[] columns = {"_id", "suggest_text_1", "suggest_intent_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            mCurrentAddressArray = suggestions.getJSONArray("addresses");
            for (int i = 0; i < mCurrentAddressArray.length(); i++) {
                String[] temp = new String[]{Integer.toString(i), ((JSONObject) mCurrentAddressArray.get(i)).getString("name"), "COLUMN_INTENT_DATA"};
                cursor.addRow(temp);
            }

            // changeCursor also closes the previous cursor.
            mSuggestionAdapter.changeCursor(cursor);


        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets status 3, which unlocks the screen and hides the loader, and tells the user that
     * auto-open needs more permissions.
     */
    private void doOnSavePermissionMissing() {
        mGatesSaveStatus.setValue(3);
        mPalSnackBar
                .showSnackBarWithNoAction(mTranslationManager
                                .getTranslationString("auto_open_permissions"),
                        SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    /**
     * Runs on the main thread, posted by doOnSavePressed. First, when auto-open is allowed and
     * enabled and the Bluetooth receiver is not yet registered, it registers that receiver. If a
     * device with the saved car Bluetooth name is connected on the headset profile, it also starts
     * the beacon service. Then it sets status 1, checks location permissions again and sends the
     * geofence through ConnectionManager. mCurrentGeoFence is non-null here, because saving needs
     * the options panel open and opening the panel creates one.
     */
    @SuppressLint("MissingPermission")
    private void saveChanges() {
        if (Preferences.from(mActivity).isAutoOpenAllowed() && DataBaseManager.getInstance().isAutoOpenEnabled() && !BluetoothConnectionBroadcastReceiver.isRegistered()) {
            String[] requiredPermissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requiredPermissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
            } else {
                requiredPermissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }
            // A missing permission stops the whole save here, before status 1 is set;
            // doOnSavePermissionMissing still sets 3.
            if (!PermissionUtils.hasSelfPermissions(mActivity, requiredPermissions)) {
                Utils.runOnUIThread(this::doOnSavePermissionMissing);
                return;
            }
            //listen for bluetooth connection changes on the app context
            IntentFilter filter = new IntentFilter();
            // Standard Bluetooth broadcasts: ACL connect, ACL disconnect and adapter state change.
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            BluetoothConnectionBroadcastReceiver receiver =
                    BluetoothConnectionBroadcastReceiver.getInstance();
            // Registered on the application context, so the registration is not tied to this
            // activity.
            mActivity.getApplicationContext().registerReceiver(receiver, filter);
            BluetoothManager bluetoothManager =
                    (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            String carBluetooth =
                    Preferences.from(mActivity).getAutoOpenBleName();
            // The proxy arrives asynchronously; onServiceConnected lists the devices currently
            // connected on the headset profile.
            bluetoothManager.getAdapter().getProfileProxy(mActivity,
                    new BluetoothProfile.ServiceListener() {
                        @SuppressLint("MissingPermission") @Override
                        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                            List<BluetoothDevice> bluetoothDeviceList = bluetoothProfile.getConnectedDevices();
                            bluetoothDeviceList.size();
                            for (BluetoothDevice device : bluetoothDeviceList) {
                                device.getName();
                                // Names are compared ignoring case, and devices with no name are
                                // skipped.
                                if (device.getName() != null && device.getName().equalsIgnoreCase(carBluetooth)) {
                                    device.getName();
                                    //the car is connected over bluetooth:
                                    //start the location and beacon scan service
                                    Intent launchIntent =
                                            new Intent(mActivity, PalAutoOpenBeaconService.class);
                                    launchIntent.setAction("startScanLocationAndBeaconService");
                                    // From O on, starting a background service directly is
                                    // restricted, so that branch goes through startForegroundService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ContextCompat
                                                .startForegroundService(
                                                        mActivity.getApplicationContext(),
                                                        launchIntent);
                                    } else {
                                        mActivity.getApplicationContext().startService(launchIntent);
                                    }

                                }
                            }
                            // The proxy is closed after the loop, whether or not a match was
                            // found.
                            bluetoothManager.getAdapter().closeProfileProxy(i, bluetoothProfile);
                        }

                        @Override
                        public void onServiceDisconnected(int i) {

                        }
                    }, BluetoothProfile.HEADSET);

        }
        // Locks the screen and starts the loader before the network call.
        mGatesSaveStatus.setValue(1);

        boolean hasPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermissions = PermissionUtils
                    .hasSelfPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            hasPermissions = PermissionUtils
                    .hasSelfPermissions(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // If permissions are missing, status 3 from doOnSavePermissionMissing undoes the lock set
        // just above.
        if (!hasPermissions) {
            Utils.runOnUIThread(this::doOnSavePermissionMissing);
            return;
        }
        // The payload has one key, geoFence1 or geoFence2, holding the settings map. Latitude and
        // longitude come from mLatLng, not from mCurrentGeoFence, so a Geocoder search that only
        // changed mLatLng is still saved.
        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> geoFenceSettings = new HashMap<>();
        geoFenceSettings.put("enabled", mCurrentGeoFence.getEnabled());
        geoFenceSettings.put("lat", mLatLng.latitude);
        geoFenceSettings.put("long", mLatLng.longitude);
        geoFenceSettings.put("radius", DEFAULT_RADIUS);
        geoFenceSettings.put("rssi", mCurrentGeoFence.getRssi());
        geoFenceSettings.put("confirmNotification", mCurrentGeoFence.getConfirmNotification());
        geoFenceSettings.put("retry", mCurrentGeoFence.getRetry());
        // Second-relay device ids save under geoFence2 and all others under geoFence1.
        // onViewCreated and GeoFenceSaveResponse use the same test.
        data.put(Utils.isInSecondRelaySetting(mDeviceIdComplete) ? "geoFence2" : "geoFence1", geoFenceSettings);
        Response deviceUpdateListener = new GeoFenceSaveResponse(this);
        // The server is addressed with the normalized device id; GeoFenceSaveResponse reports the
        // result.
        ConnectionManager
                .getInstance().deviceUpdateUserAppSettings(MainApplication.applicationContext,
                Utils.deviceIdNormalizer(mDevice.getId()),
                data,
                deviceUpdateListener);
    }

    /**
     * On a map tap the marker slides to the tapped point; mLatLng and the circle follow when the
     * slide ends.
     */
    private void doOnMapReadyMarkerMoved(LatLng latLng) {
        animateMarker(mSavedMarker, latLng, false);
    }

    /**
     * The radius is the elapsed fraction, not the evaluated int, times mCurrentDistance: with 40 m
     * at fraction 0.25, the circle is 10 m.
     */
    private void doOnDistanceAnimationUpdate(ValueAnimator animation) {
        float animationProgress = animation.getAnimatedFraction();
        mCurrentCircle.setRadius(mCurrentDistance * animationProgress);
    }

    /**
     * Runs once the Lottie composition has loaded. It is shown at 70% scale and looped without end
     * (repeat count -1), and earlier listeners are cleared first.
     */
    private void doOnLoadingAnimationReady(LottieComposition composition) {
        mGateSaveAnimation.setScaleX(0.7f);
        mGateSaveAnimation.setScaleY(0.7f);
        mGateSaveAnimation.setSpeed(1f);

        mGateSaveAnimation.removeAllAnimatorListeners();
        mGateSaveAnimation.setComposition(composition);
        mGateSaveAnimation.setVisibility(View.VISIBLE);
        mGateSaveAnimation.setRepeatCount(-1);
        mGateSaveAnimation.playAnimation();

    }

    /**
     * Null values from the LiveData are ignored, as in the other option observers.
     */
    private void doOnEnabledChanged(Boolean enabled) {
        if (enabled != null) {
            mCurrentGeoFence.setEnabled(enabled);
        }
    }

    private void doOnConfirmationChanged(Boolean confirmation) {
        if (confirmation != null) {
            mCurrentGeoFence.setConfirmNotification(confirmation);
        }
    }

    /**
     * Near shows a 20 m circle and sets rssi -70; far shows 40 m and sets rssi -85. The stored
     * radius stays DEFAULT_RADIUS either way.
     */
    private void doOnNearDistanceChanged(Boolean near) {
        if (near != null) {
            int newDistance = 40;
            if (near) newDistance = 20;
            setDistanceCircle(newDistance);
            mCurrentGeoFence.setRadius(DEFAULT_RADIUS);
            mCurrentGeoFence.setRssi(near ? -70 : -85);
        }
    }

    /**
     * Only status 1 locks, only 3 and 4 unlock, and 0 just hides the loader; other values change
     * nothing.
     */
    private void doOnSaveStatusChanged(Integer status) {
        Utils.getLoadString(status);
        switch (status) {
            case 1:
                lockScreen(true);
                // A loader still running from an earlier save is paused before the new composition
                // loads.
                if (mGateSaveAnimation.isAnimating()) mGateSaveAnimation.pauseAnimation();
                // Loaded asynchronously: doOnLoadingAnimationReady starts playback, and a load
                // failure is dropped, leaving only the dimmed, locked screen.
                LottieTask<LottieComposition> loadingAnimation =
                        LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);

                loadingAnimation
                        .addListener(this::doOnLoadingAnimationReady);
                loadingAnimation
                        .addFailureListener(GoogleMapFragment::ignoreError);
                break;

            case 4:
                lockScreen(false);
                mGateSaveAnimation.setVisibility(View.GONE);
                mGateSaveAnimation.pauseAnimation();
                // Unlike success, no navigation happens, so the user stays on the map.
                mPalSnackBar
                        .showSnackBarWithNoAction(mTranslationManager
                                        .getTranslationString("operation_failed"),
                                SnackBarUtils.SnackBarType.ErrorSnackBar);
                break;

            case 3:
                lockScreen(false);
                if (mGateSaveAnimation.isAnimating()) mGateSaveAnimation.pauseAnimation();
                mGateSaveAnimation.setVisibility(View.GONE);
                break;

            case 0:
                mGateSaveAnimation.setVisibility(View.GONE);
        }
    }

    private void doOnRetryChanged(Integer retry) {
        if (retry != null) {
            mCurrentGeoFence.setRetry(retry);
        }
    }

    /**
     * The options panel is closed first, and saveChanges runs 1200 ms later on the main looper. A
     * press while the panel is closed does nothing.
     */
    private void doOnSavePressed(Boolean savePressed) {
        if (savePressed != null) {
            if (savePressed && mIsOptionsVisible) {
                toggleOptions();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this::saveChanges, 1200);
            }
        }
    }

    /**
     * Opens the Bluetooth picker over the map: the FAB is hidden and the motion layout runs the
     * Bluetooth transition to its end.
     */
    private void doShowBluetoothFragment(Boolean isBluetoothPressed) {
        if (isBluetoothPressed != null) {
            if (isBluetoothPressed && mIsOptionsVisible) {
                mPalFab.hide();
                GoogleMapBluetoothFragment googleMapBluetoothFragment =
                        new GoogleMapBluetoothFragment();
                mFragmentManager
                        .beginTransaction()
                        .add(R.id.googleMapBluetoothFragment, googleMapBluetoothFragment)
                        .commit();
                mGoogleMapOptionMl.setTransition(R.id.googleMapBluetoothTransition);
                mGoogleMapOptionMl.transitionToEnd();
            }
        }
    }

    /**
     * Reverses the Bluetooth transition, rebuilds the FAB that doShowBluetoothFragment hid, then
     * sets setBleUpdated on the shared options model.
     */
    private void doOnBluetoothConfirmed(Boolean isBluetoothConfirmed) {
        if (isBluetoothConfirmed != null) {
            if (isBluetoothConfirmed) {
                mGoogleMapOptionMl.setTransition(R.id.googleMapBluetoothTransition);
                mGoogleMapOptionMl.transitionToStart();
                initFab();
                mOptionsModel.setBleUpdated(true);
            }
        }
    }

    /**
     * Only hides the keyboard and goes back; nothing is saved on this path.
     */
    private void doOnExitConfirmed(DialogInterface dialog, int which) {
        Utils.hideSoftKeyboard(mActivity);
        mActivity.getPalCommonActivityMethods().goBack();
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches, and the root view is dimmed to
     * 70%. Every lock must be followed by status 3 or 4 to undo it.
     */
    private void lockScreen(boolean shouldLock) {
        if (shouldLock) mActivity.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mGoogleMapOptionMl.getRootView().setAlpha(shouldLock ? 0.7f : 1f);
    }

    /**
     * setLatLng must run before setMapMark, which throws without a position, and before
     * setDistanceCircle, which returns early without one.
     */
    private void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        setLatLng();
        setMapMark();
        mCurrentDistance = 20;
        setDistanceCircle(mCurrentDistance);

        GoogleMap googleMapDelegate =
                googleMap;
        // move the marker to the location picked on the map
        googleMapDelegate.setOnMapClickListener(this::doOnMapReadyMarkerMoved);
    }

    /**
     * Runs on the FetchAddress thread. The body is decoded with the default charset (UTF-8 on
     * Android), and only a msg of success is used. The UI update is posted to the view, so nothing
     * happens once the view is gone.
     */
    private void parse(byte[] data) {

        String responseString = new String(data);
        try {
            JSONObject responseJSON = new JSONObject(responseString);
            if (responseJSON.getString("msg").equals("success")) {
                if (getView() != null) {
                    getView().post(() -> doPopulateSuggestions(responseJSON));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until both the map and mLatLng exist. The old circle is removed first, so only
     * one is on the map. The camera recentres on mLatLng, then the radius grows from 0 over 1 s.
     * Package-private because MarkerSlideStep calls it.
     */
    final void setDistanceCircle(int distance) {
        if (mGoogleMap == null || mLatLng == null) return;
        mCurrentDistance = distance;
        if (mCurrentCircle != null) {
            //if we have circle then first delete it then display a new circle.
            mCurrentCircle.remove();
        }
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(mLatLng);
        circleOptions.radius(distance);
        circleOptions.strokeColor(Color.RED);
        mCurrentCircle = mGoogleMap.addCircle(circleOptions);
        CameraUpdate zoomMaps;
        zoomMaps = CameraUpdateFactory.newLatLng(mLatLng);
        // newLatLng keeps the current zoom level.
        mGoogleMap.moveCamera(zoomMaps);
        ValueAnimator valueAnimator = new ValueAnimator();
        // The int range 0..distance only gives the animator its span; the drawn radius is computed
        // in doOnDistanceAnimationUpdate.
        valueAnimator.setIntValues(0, mCurrentDistance);
        valueAnimator.setDuration(1000);
        valueAnimator.setEvaluator(new IntEvaluator());
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(this::doOnDistanceAnimationUpdate);
        valueAnimator.start();
    }

    /**
     * Position precedence: the stored geofence when both its coordinates are non-zero, then the
     * device address coordinates (stored as [longitude, latitude]), then a fixed default point. A
     * geofence at exactly 0 latitude or longitude counts as unset.
     */
    private void setLatLng() {
        if (mCurrentGeoFence != null && mCurrentGeoFence.getLatitude() != 0 && mCurrentGeoFence.getLongitude() != 0)
            mLatLng = new LatLng(mCurrentGeoFence.getLatitude(), mCurrentGeoFence.getLongitude());
        else if (mDevice.getAddressCoordination() != null && !mDevice.getAddressCoordination().isEmpty()) {
            mLatLng =
                    new LatLng(mDevice.getAddressCoordination().get(1),
                            mDevice.getAddressCoordination().get(0));
        } else {

            mLatLng = new LatLng(32.19632705729, 34.876391482573894);
        }
    }

    /**
     * Throws if setLatLng has not run. The title shows the raw coordinates, e.g. "Lat: 1.5 Long:
     * 2.5".
     */
    private void setMapMark() {
        MarkerOptions markerOptions = new MarkerOptions();
        if (mLatLng == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        markerOptions.position(mLatLng);
        markerOptions.title("Lat: " + mLatLng.latitude + " Long: " + mLatLng.longitude);
        GoogleMap googleMapDelegate = mGoogleMap;
        Marker marker;
        marker = googleMapDelegate.addMarker(markerOptions);
        // May be null when no marker comes back.
        mSavedMarker = marker;
    }

    /**
     * Every observer is tied to the view lifecycle owner. The view models are activity-scoped, so
     * the value each LiveData already holds is delivered to the new observers at once.
     */
    private void setObservers() {
        mGatesSaveStatus
                .observe(getViewLifecycleOwner(), this::doOnSaveStatusChanged);
        mOptionsModel.getEnabled().observe(getViewLifecycleOwner(), this::doOnEnabledChanged);
        mOptionsModel.getConfirmation().observe(getViewLifecycleOwner(), this::doOnConfirmationChanged);
        mOptionsModel.getNearDistance().observe(getViewLifecycleOwner(), this::doOnNearDistanceChanged);
        mOptionsModel.getRetryUpdated().observe(getViewLifecycleOwner(), this::doOnRetryChanged);
        mOptionsModel.isSavePressed().observe(getViewLifecycleOwner(), this::doOnSavePressed);
        mOptionsModel.isBlePressed().observe(getViewLifecycleOwner(), this::doShowBluetoothFragment);
        mBluetoothModel.isSaved().observe(getViewLifecycleOwner(),
                this::doOnBluetoothConfirmed);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by its buttons; cancel just
     * closes it.
     */
    private void showSaveAlertDialog() {

        AlertDialog.Builder backAlertDialogBuilder =
                new AlertDialog.Builder(mActivity);
        backAlertDialogBuilder
                .setTitle(mTranslationManager.getTranslationString("message"));
        backAlertDialogBuilder
                .setMessage(mTranslationManager.getTranslationString("google_map_exit_message"));
        backAlertDialogBuilder
                .setCancelable(false);
        backAlertDialogBuilder
                .setPositiveButton(mTranslationManager.getTranslationString("ok"), this::doOnExitConfirmed);
        backAlertDialogBuilder
                .setNegativeButton(mTranslationManager.getTranslationString("cancel"), GoogleMapFragment::doCancelDialog);
        backAlertDialogBuilder
                .create()
                .show();

    }

    /**
     * Opening creates a default geofence (enabled, no confirmation notification) if none exists,
     * so saveChanges has one to edit. The flag is flipped last.
     */
    private void toggleOptions() {
        mPalFab.stopFabShaking();
        mGoogleMapOptionMl.setTransition(R.id.googleMapOptionTransition);
        if (!mIsOptionsVisible) {
            if (mCurrentGeoFence == null) {
                mCurrentGeoFence = new GeoFence();
                mCurrentGeoFence.setEnabled(true);
                mCurrentGeoFence.setConfirmNotification(false);
            }
            mGoogleMapOptionMl.transitionToEnd();
            mPalFab.rotateMainFab(false);
        } else {
            mGoogleMapOptionMl.transitionToStart();
            mPalFab.rotateMainFab(true);
        }
        mIsOptionsVisible = !mIsOptionsVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map is a child fragment found by id after inflation; mSupportMapFragment keeps its
        // previous value if the lookup fails.
        View fragmentView = inflater.inflate(R.layout.fragment_google_map, container, false);
        SupportMapFragment sup = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
        if (sup != null) {
            mSupportMapFragment = sup;
        }
        return fragmentView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        mIsOptionsVisible = false;
        // Disposes the save subscriptions that GeoFenceSaveResponse.onSubscribed added.
        if (!googleMapFragmentCompositeDisposable.isDisposed())
            googleMapFragmentCompositeDisposable.dispose();
        if (mGateSaveAnimation != null && mGateSaveAnimation.getComposition() != null)
            mGateSaveAnimation.clearAnimation();
        mOptionsModel.isSavePressed().removeObservers(getViewLifecycleOwner());
        mOptionsModel.getNearDistance().removeObservers(getViewLifecycleOwner());
        mOptionsModel.getConfirmation().removeObservers(getViewLifecycleOwner());
        mOptionsModel.getEnabled().removeObservers(getViewLifecycleOwner());
        mOptionsModel.isBlePressed().removeObservers(getViewLifecycleOwner());
        mBluetoothModel.isSaved().removeObservers(getViewLifecycleOwner());
        mOptionsModel.getRetryUpdated().removeObservers(getViewLifecycleOwner());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards results to the dispatcher so it can finish the request it started.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GoogleMapFragmentPermissionsDispatcher
                .onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks permissions and battery optimisation each time the screen resumes, for example
        // after returning from system settings.
        initPermissions();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Order matters: the activity and translation manager first, then the arguments and geofence,
     * then views, view models and observers. Only then comes getMapAsync, whose onMapReady needs
     * mCurrentGeoFence and mDevice. The save status is set to 0 after the observers exist, so the
     * loader starts hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mDevice = mBundle.getParcelable("device");
            mDeviceIdComplete = mBundle.getString("deviceId");
            if (mDevice != null) {
                // Picks geoFence2 for second-relay ids and geoFence1 for all others; the result
                // can be null.
                if (Utils.isInSecondRelaySetting(mDeviceIdComplete))
                    mCurrentGeoFence = mDevice.getGeoFence2() != null ? mDevice.getGeoFence2() : null;
                else
                    mCurrentGeoFence = mDevice.getGeoFence1() != null ? mDevice.getGeoFence1() : null;
                // A stored rssi of 0 is treated as unset and replaced by -70, the same value the
                // near option uses.
                if (mCurrentGeoFence != null && mCurrentGeoFence.getRssi() == 0)
                    mCurrentGeoFence.setRssi(-70);
            }
        }
        mFragmentManager = mActivity.getSupportFragmentManager();
        // The options fragment is added only when a stored geofence exists, and it receives that
        // geofence as its argument.
        if (mActivity != null && mCurrentGeoFence != null) {
            Fragment optionsFragment = new GoogleMapOptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("geoFence", mCurrentGeoFence);
            optionsFragment.setArguments(bundle);
            mFragmentManager.beginTransaction().add(R.id.googleMapOptionsFragment, optionsFragment).commit();
        }
        searchView = view.findViewById(R.id.mapsSearchView);
        searchView.setQueryHint(mTranslationManager.getTranslationString("find_address"));

        SearchView.SearchAutoComplete searchText =
                searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(ContextCompat.getColor(mActivity, R.color.white));
        searchText.setTextColor(ContextCompat.getColor(mActivity, R.color.white));

        searchView.setIconifiedByDefault(false);


        mGoogleMapOptionMl = view.findViewById(R.id.googleMapMl);
        // The loader view belongs to the activity layout, not to this fragment's view.
        mGateSaveAnimation = mActivity.findViewById(R.id.loadingAnim);
        ViewModelProvider.Factory factory =
                new GoogleMapOptionsViewModelFactory();
        // Scoped to the activity, so any fragment of that activity asking for the same class gets
        // the same instance.
        mOptionsModel =
                new ViewModelProvider(mActivity, factory)
                        .get(GoogleMapOptionsSharedViewModel.class);
        ViewModelProvider.Factory factory2 =
                new GoogleMapBluetoothViewModelFactory();
        mBluetoothModel =
                new ViewModelProvider(mActivity, factory2)
                        .get(GoogleMapBluetoothSharedViewModel.class);
        setObservers();
        initSnackBar();
        initToolbar();
        initFab();
        final String[] from = new String[]{"suggest_text_1"};
        final int[] to = new int[]{android.R.id.text1};
        mSuggestionAdapter =
                new SimpleCursorAdapter(mActivity, android.R.layout.simple_list_item_1, null, from, to, 0);
        searchView.setSuggestionsAdapter(mSuggestionAdapter);
        SearchView.OnSuggestionListener onSuggestionListener =
                new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionClick(int position) {
                        try {
                            // position is the cursor row, which equals the index in
                            // mCurrentAddressArray.
                            String suggestedAddress =
                                    ((JSONObject) mCurrentAddressArray.get(position)).getString("name");
                            String suggestedAddressId =
                                    ((JSONObject) mCurrentAddressArray.get(position)).getString("place_id");
                            // false sets the text without submitting, so onQueryTextSubmit and
                            // Geocoder do not run.
                            searchView.setQuery(suggestedAddress, false);
                            ConnectionManager.getInstance()
                                    .getDeviceLongLat(MainApplication.applicationContext,
                                            suggestedAddressId,
                                            new Response() {

                                                @Override
                                                public void onResponse(Object t) {

                                                    // Coordinates arrive as [longitude, latitude]. The
                                                    // result is applied only when a geofence is being
                                                    // edited, and it updates both mLatLng and the
                                                    // geofence's stored coordinates.
                                                    LongLatRes longLatRes = (LongLatRes) t;
                                                    if (longLatRes != null && mCurrentGeoFence != null) {
                                                        double longitude =
                                                                (double) longLatRes.getCoordinates().get(0);
                                                        double latitude =
                                                                (double) longLatRes.getCoordinates().get(1);
                                                        mLatLng =
                                                                new LatLng(latitude, longitude);
                                                        mCurrentGeoFence.setLongitude(longitude);
                                                        mCurrentGeoFence.setLatitude(latitude);

                                                        Marker marker =
                                                                mSavedMarker;
                                                        LatLng field =
                                                                mLatLng;
                                                        if (field == null)
                                                            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
                                                        marker.setPosition(field);
                                                        // Redraws the circle around the new mLatLng and
                                                        // recentres the camera on it.
                                                        setDistanceCircle(mCurrentDistance);
                                                    }
                                                }

                                                // Lookup failures are ignored, and the marker stays
                                                // where it was.
                                                @Override
                                                public void onFailed(Object t) {

                                                }

                                                @Override
                                                public void onSubscribed(Disposable d) {

                                                }
                                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves SearchView's default suggestion handling in
                        // place.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }
                };
        searchView.setOnSuggestionListener(onSuggestionListener);
        searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
        SearchView.OnQueryTextListener okPressedListener =
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        //find coordination by full address
                        String searchTerm =
                                searchView.getQuery().toString();
                        // At most one match is requested, and only the first is used; an
                        // IOException or no match leaves the map unchanged. Unlike a suggestion
                        // click, only mLatLng changes, not mCurrentGeoFence.
                        Geocoder geocoder = new Geocoder(MainApplication.applicationContext);
                        List<Address> addressList = null;
                        try {
                            addressList = geocoder.getFromLocationName(searchTerm, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (addressList == null || addressList.isEmpty()) {
                            return false;
                        }
                        Address selectedAddress = addressList.get(0);
                        double longitude = selectedAddress.getLongitude();
                        double latitude = selectedAddress.getLatitude();
                        mLatLng = new LatLng(latitude, longitude);
                        //then map the location
                        if (mSavedMarker != null) mSavedMarker.setPosition(mLatLng);
                        // Keeps the current circle size and only moves it.
                        setDistanceCircle(mCurrentDistance);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        //fetch address suggestions from the server
                        if (s.length() > 0) {
                            // Each non-empty change starts a new request; clearing the text
                            // fetches nothing and keeps the old suggestions.
                            fetchSuggestions();
                        }
                        return false;
                    }
                };
        searchView.setOnQueryTextListener(okPressedListener);
        OnMapReadyCallback callback = this::onMapReady;
        SupportMapFragment supportMapFragment = mSupportMapFragment;
        // Callback registration has to happen on the main thread; onViewCreated runs there. If the
        // map already exists, the callback gets it right away; otherwise it is kept until it is.
        supportMapFragment.getMapAsync(callback);
        mGatesSaveStatus.setValue(0);
        initPermissions();
    }

    /**
     * Failure listener for the loading animation; errors are dropped.
     */
    private static void ignoreError(Throwable throwable) {
    }

    private void doRequestPermissionsPriorQ() {
        GoogleMapFragmentPermissionsDispatcher
                .askForPermissionDummyPriorQWithPermissionCheck(this);
    }

    private void doOnFabClicked(View view) {
        toggleOptions();
    }

    private void doRequestPermissionsPriorS() {
        GoogleMapFragmentPermissionsDispatcher
                .askForPermissionDummyPriorSWithPermissionCheck(this);
    }

    private void doRequestPermissionsDefault() {
        GoogleMapFragmentPermissionsDispatcher
                .askForPermissionDummyWithPermissionCheck(this);
    }

    /**
     * The three denial callbacks all leave the screen; PermissionHelper is given one of them
     * depending on the SDK level.
     */
    private void doGoBackAfterPermissionDeniedDefault() {
        mActivity.getPalCommonActivityMethods().goBack();
    }

    private void doGoBackAfterPermissionDenied() {
        mActivity.getPalCommonActivityMethods().goBack();
    }

    private void doGoBackAfterPermissionDeniedPriorQ() {
        mActivity.getPalCommonActivityMethods().goBack();
    }

    /**
     * The four settings openers are identical; they differ only in which path assigns them as the
     * positive action.
     */
    private void doOpenSettingsForPermission() {
        Utils.openApplicationSettings(mActivity);
    }

    private void doOpenSettingsAfterDenied() {
        Utils.openApplicationSettings(mActivity);
    }

    private void doOpenSettingsAfterDeniedPriorQ() {
        Utils.openApplicationSettings(mActivity);
    }

    private void doOpenSettingsAfterDeniedS() {
        Utils.openApplicationSettings(mActivity);
    }

    private static void doCancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Returns empty extras, so a ViewModelProvider that uses this fragment as its owner gives its
     * factory no arguments or saved-state data.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
