/*
 * Shows which of two secondary device slots are linked and lets the user unlink one or link a new
 * one. fetchDeviceLinkStatus loads the slot flags, names and last-used values, drives the loading
 * animation through mDeviceLinkLoadStatus, and builds either the list or the empty view. Linking
 * runs from the button to a name dialog, then a camera permission request through
 * PermissionHelper, then the decoder activity; on its OK result it calls establishDeviceLink for
 * the next free slot. Unlinking runs from an adapter click to a confirm dialog and then
 * getDeviceUnlink. Every request adds its Disposable to deviceLinkFragmentCompositeDisposable,
 * which is cleared in onDestroyView.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import com.airbnb.lottie.LottieCompositionFactory;

import com.airbnb.lottie.LottieAnimationView;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SecondaryDeviceDecoderActivity;
import com.dormetor.app.adapters.DeviceLinkAdapter;
import com.dormetor.app.data.types.DeviceLinkElement;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.DeviceLinkStatus;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.activity.result.contract.ActivityResultContracts;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieTask;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

/*
 * Displays linked devices - allows unlinking devices and linking a new one
 */
public class DeviceLinkFragment extends Fragment implements DeviceLinkAdapter.OnAdapterItemClickListener{

    // Layout elements
    private RecyclerView            mPairDeviceRecycleView;
    private Button                  mPairLinkDeviceBtn;
    /**
     * Looked up on the host activity, not in this fragment's layout, so the animation states below
     * change a view the activity owns.
     */
    private LottieAnimationView     mDeviceLinkLoadingAnim;
    private ConstraintLayout        mPairQrDeviceLayout;
    private RelativeLayout          mDeviceLinkNoDevicesRl;
    private TextView                mDeviceLinkNoDevicesTv,
                                    mDeviceLinkHeaderTv;

    // Main
    private DeviceScanActivity              mActivity;
    // Managers
    private PermissionHelper                mPermissionHelper;

    // Snackbar
    protected IPalSnackBar mPalSnackBar;

    // Main
    private Boolean                         mSecondary1Set = false, mSecondary2Set = false;
    /**
     * Last-used values of each slot, 0.0 when the server sends none; passed into the list items.
     */
    private Double                          mSecondary1LastUsed, mSecondary2LastUsed;
    /**
     * Slot names, filled from the status response (an empty string for null). The name dialog
     * overwrites the one for the slot about to be linked, and that name is then sent with
     * establishDeviceLink.
     */
    private String                          mSecondary1Name, mSecondary2Name;
    // Api call status
    private final MutableLiveData<Integer>    mDeviceLinkLoadStatus = new MutableLiveData<>();
    // Subscriptions handlers
    final CompositeDisposable                            deviceLinkFragmentCompositeDisposable = new CompositeDisposable();

    /**
     * Registered in onViewCreated and launched by LaunchDecoderActivity; its callback turns the
     * scanned id into a link request.
     */
    private ActivityResultLauncher<Intent>    mSecondaryDeviceLauncher;

    // Managers
    TranslationManager                              mTranslationManager;

    /**
     * Besides inflating the layout, caches the host as DeviceScanActivity along with its
     * TranslationManager; onViewCreated and all the callbacks below rely on both being set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_secondary_device_pair, container, false);
        if(getActivity() != null){
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On RESULT_OK with data, reads the scanned device id from the "id" extra and requests a
        // link for the slot given by getAvailableSecondary, sending the slot number as a string
        // and that slot's name. Example: slot 1 is already linked, so getAvailableSecondary gives
        // 2 and the extras are secondary "2" and mSecondary2Name. RESULT_CANCELED shows the
        // operation-failed snackbar; other result codes do nothing.
        mSecondaryDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if(result.getResultCode() == Activity.RESULT_OK){
                Intent data = result.getData();
                if(data != null){
                    String deviceId = data.getStringExtra("id");
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("secondary", String.valueOf(getAvailableSecondary()));
                    extras.put("name", getAvailableSecondary()==1?mSecondary1Name:mSecondary2Name);
                    ConnectionManager.getInstance().establishDeviceLink(MainApplication.applicationContext, deviceId, extras, new DeviceLinkEstablishResponse(this));
                }
            }
            if(result.getResultCode() == Activity.RESULT_CANCELED){
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            }
        });
        // 0 matches no case in handleDeviceLinkLoadStatus, so this starting value leaves the
        // shared loading view as it is until fetchDeviceLinkStatus sets 1.
        mDeviceLinkLoadStatus.setValue(0);
        // Layout elements binding
        mPairDeviceRecycleView = view.findViewById(R.id.pairDeviceRecycleView);
        mPairLinkDeviceBtn = view.findViewById(R.id.pairLinkDeviceBtn);
        mDeviceLinkHeaderTv = view.findViewById(R.id.deviceLinkHeaderTv);
        mDeviceLinkNoDevicesTv = view.findViewById(R.id.deviceLinkNoDevicesTv);
        mPairQrDeviceLayout = view.findViewById(R.id.pairQrDeviceLayout);
        mDeviceLinkNoDevicesRl = view.findViewById(R.id.deviceLinkNoDevicesRl);
        mDeviceLinkLoadingAnim = mActivity.findViewById(R.id.loadingAnim);
        mDeviceLinkLoadingAnim.setScaleX(0.7F);
        mDeviceLinkLoadingAnim.setScaleY(0.7F);

        // Set initial
        mPairDeviceRecycleView.setVisibility(View.GONE);
        // Both the list and the empty view start hidden; the status response decides which one
        // appears.
        mDeviceLinkNoDevicesRl.setVisibility(View.GONE);
        mDeviceLinkNoDevicesTv.setText(mTranslationManager.getTranslationString("device_linking_empty"));
        mDeviceLinkHeaderTv.setText(mTranslationManager.getTranslationString("device_linking_header"));
        mPairLinkDeviceBtn.setText(mTranslationManager.getTranslationString("device_link").toUpperCase(Locale.ROOT));
        // Events
        mPairLinkDeviceBtn.setOnClickListener(v -> {
            // There are only two slots; with both linked, the user gets the limit message and no
            // dialog opens.
            if(mSecondary1Set && mSecondary2Set) {
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("device_linking_limit"), SnackBarUtils.SnackBarType.InfoSnackBar);
            }
            else {
                addDeviceLinkName();
            }
        });


        // Toolbar
        initToolbar();
        // Snackbar
        initSnackBar();
        // Fab
        initFab();

        // Lets the activity update the link button on connectivity changes, tied to the view
        // lifecycle so the observer stops with the view.
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), isConnected -> {
            mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(isConnected, mPairLinkDeviceBtn);
        });

        // Handle loading statuses
        handleDeviceLinkLoadStatus();

        // Start fetch link status
        fetchDeviceLinkStatus();
    }

    // Permission handlers

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to DeviceLinkFragmentPermissionsDispatcher, the same class whose
        // permission-checked launch is used in onResume.
        DeviceLinkFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /*
     * Camera permission denied - positive action opens the application settings
     */
    public void showDeniedForCamera() {
        // Marks the permission as denied in the helper and swaps its positive action from
        // launching the decoder to opening the application settings.
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(() -> {
            Utils.openApplicationSettings(mActivity);
        });
    }

    /*
     * Launch device decoder activity
     */
    public void LaunchDecoderActivity() {
        // isAdded skips the launch when the call arrives after the fragment has left its activity.
        if (isAdded()) {
            mSecondaryDeviceLauncher.launch(new Intent(mActivity, SecondaryDeviceDecoderActivity.class));
        }
    }


    // Layout functions

    /**
     * Add device link name dialog
     */
    private void addDeviceLinkName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        builder.setTitle(mTranslationManager.getTranslationString("add_device_name"));
        View deviceNameView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_device_name, (ViewGroup) getView(), false);
        EditText deviceNameEt = deviceNameView.findViewById(R.id.editDeviceNameInput);
        builder.setView(deviceNameView);

        TextInputLayout deviceNameTextInputLayout =  deviceNameView.findViewById(R.id.editDeviceNameTf);
        deviceNameTextInputLayout.setEndIconDrawable(null);
        deviceNameTextInputLayout.setEndIconOnClickListener(null);
        deviceNameTextInputLayout.setHint(mTranslationManager.getTranslationString("name"));
        deviceNameTextInputLayout.setGravity(Gravity.START);

        // Set buttons
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after the dialog is shown, so show must come first.
        View btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        btnNegative.setBackgroundColor(Color.TRANSPARENT);
        btnPositive.setBackgroundColor(Color.TRANSPARENT);

        // The positive button was given a null listener in the builder and gets its own listener
        // here, so a click does not close the dialog by itself; it stays open with an error while
        // the name is empty or longer than 50 characters. Example: a 51-character name sets the
        // error, while a 10-character name clears it, closes the dialog and starts the camera
        // flow.
        btnPositive.setOnClickListener(v -> {
            boolean shouldClose = false;
            if (deviceNameEt.getText().toString().length() == 0 || deviceNameEt.getText().toString().length() > 50) {
                deviceNameTextInputLayout.setError(mTranslationManager.getTranslationString("device_name_error"));
            } else {
                shouldClose = true;
                deviceNameTextInputLayout.setErrorEnabled(false);
            }
            if (shouldClose) {
                dialog.dismiss();
                startCamera();
                String deviceName = deviceNameEt.getText().toString();
                // The name goes into the slot getAvailableSecondary reports, which is the same
                // slot the activity result reads it back from when building the link request.
                if(getAvailableSecondary() == 1){
                    mSecondary1Name = deviceNameEt.getText().toString();
                }
                else {
                    mSecondary2Name = deviceNameEt.getText().toString();
                }
            }
        });
    }

    /*
     * Ask for camera permission - on Xiaomi devices without it, offer the application settings
     */
    private void startCamera()  {
        // On Xiaomi devices, when hasSelfPermissionForXiaomi passes, the denied flag is reset and
        // the request is made; otherwise a snackbar with a Settings action opens the application
        // settings.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (mPermissionHelper.hasSelfPermissionForXiaomi(mActivity, Manifest.permission.CAMERA)) {
                mPermissionHelper.writePermissionsDeniedStatus(false);
                mPermissionHelper.askForPermissions();
            }
            else {
                SingleClickListener settingsClickListener = new SingleClickListener() {
                    @Override
                    public void performClick(View v) {
                        Utils.openApplicationSettings(mActivity);
                    }
                };
                mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("turn_on_camera_permission"), SnackBarUtils.SnackBarType.ErrorSnackBar, mTranslationManager.getTranslationString("settings"), settingsClickListener);
            }
        } else {
            // On other devices the denied flag is reset before asking; any exception from the
            // request becomes a camera_open_failed snackbar.
            try {
                mPermissionHelper.writePermissionsDeniedStatus(false);
                mPermissionHelper.askForPermissions();
            } catch (Exception e) {
                mPalSnackBar.showSnackBarWithNoAction(
                        mTranslationManager.getTranslationString("camera_open_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            }
        }
    }

    /**
     * Unlink device dialog.
     * Promt to confirm unlining device
     */
    private void unlinkDeviceDialog(String deviceName, DialogInterface.OnClickListener onUnlink){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mTranslationManager.getTranslationString("warning"));
        // The translated prompt is joined straight to the device name and a question mark, with no
        // space added between them.
        builder.setMessage(mTranslationManager.getTranslationString("are_u_sure_device_unlink") + deviceName + "?");
        // Not cancelable, so only Unlink or Cancel closes it; Unlink runs the onUnlink listener
        // passed in by onDeviceUnlink.
        builder.setCancelable(false);

        builder.setPositiveButton(mTranslationManager.getTranslationString("unlink"), onUnlink);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     *  Load handle
     */
    private void handleDeviceLinkLoadStatus(){
        // Status codes: 1 plays the looping loading animation at 0.7 scale. 2 (fetch failed) and 3
        // (fetch succeeded) hide and pause it. 4 pauses any running animation and plays the failed
        // animation once at 0.3 scale. Other values, such as the starting 0, do nothing.
        mDeviceLinkLoadStatus.observe(getViewLifecycleOwner(), deviceLinkLoadStatus -> {
            String loadStatus = Utils.getLoadString(deviceLinkLoadStatus);
            switch (deviceLinkLoadStatus) {
                case 1: {
                    // The composition loads asynchronously, so the view is set up inside the
                    // listener; the scale is reset to 0.7 because state 4 leaves it at 0.3.
                    LottieTask<LottieComposition> result = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
                    result.addListener(deviceLinkLoadData -> {
                        mDeviceLinkLoadingAnim.setScaleX(0.7F);
                        mDeviceLinkLoadingAnim.setScaleY(0.7F);
                        mDeviceLinkLoadingAnim.setComposition(deviceLinkLoadData);
                        mDeviceLinkLoadingAnim.setVisibility(View.VISIBLE);
                        mDeviceLinkLoadingAnim.setRepeatCount(ValueAnimator.INFINITE);
                        mDeviceLinkLoadingAnim.playAnimation();
                    });
                    result.addFailureListener(throwable -> {
                    });
                }
                break;
                case 2:{
                    mDeviceLinkLoadingAnim.setVisibility(View.GONE);
                    mDeviceLinkLoadingAnim.pauseAnimation();
                }
                break;
                case 3: {
                    mDeviceLinkLoadingAnim.setVisibility(View.GONE);
                    mDeviceLinkLoadingAnim.pauseAnimation();
                }
                break;
                case 4: {
                    if(mDeviceLinkLoadingAnim.isAnimating()){
                        mDeviceLinkLoadingAnim.pauseAnimation();
                    }
                    LottieTask<LottieComposition> result = LottieCompositionFactory.fromRawRes(mActivity, R.raw.failed);
                    result.addListener(deviceLinkLoadFailedData -> {
                        mDeviceLinkLoadingAnim.setScaleX(0.3F);
                        mDeviceLinkLoadingAnim.setScaleY(0.3F);
                        // A repeat count of 0 plays the failed animation once, replacing the
                        // INFINITE count set by state 1.
                        mDeviceLinkLoadingAnim.setRepeatCount(0);
                        mDeviceLinkLoadingAnim.setComposition(deviceLinkLoadFailedData);
                        mDeviceLinkLoadingAnim.playAnimation();
                    });
                    result.addFailureListener(throwable -> {
                    });
                }
                break;
            }
        });
    }


    // Functionality

    /*
     * Fetch device link status from server
     */
    final void fetchDeviceLinkStatus() {
        // Set animation
        mDeviceLinkLoadStatus.setValue(1);
        // State 1 is set before the request so the loading animation shows while it runs. On
        // failure, state 2 hides it and the activity goes back with an error message; on success,
        // state 3 hides it and the response fills the slot fields.
        ConnectionManager.getInstance().getDeviceLinkStatus(MainApplication.applicationContext, new Response() {
            @Override
            public void onFailed(Object errorBody) {
                mDeviceLinkLoadStatus.setValue(2);
                mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            }

            @Override
            public void onResponse(Object response) {
                mDeviceLinkLoadStatus.setValue(3);
                DeviceLinkStatus statusResp = (DeviceLinkStatus) response;
                // These two flags drive the empty view, the list entries, getAvailableSecondary
                // and the limit check on the link button.
                mSecondary1Set = statusResp.getSecondary1();
                mSecondary2Set = statusResp.getSecondary2();
                // Null names become "" and null last-used values become 0.0, so the list items
                // built below get no null for these.
                mSecondary1Name = statusResp.getName1()!=null?statusResp.getName1():"";
                mSecondary2Name = statusResp.getName2()!=null?statusResp.getName2():"";
                mSecondary1LastUsed = statusResp.getLastUsed1()!=null?statusResp.getLastUsed1().doubleValue():0.0;
                mSecondary2LastUsed = statusResp.getLastUsed2()!=null?statusResp.getLastUsed2().doubleValue():0.0;
                // Handle links empty page
                Transition trans = new AutoTransition();
                trans.setDuration(500);
                trans.addTarget(mDeviceLinkNoDevicesRl);
                trans.addTarget(mPairDeviceRecycleView);

                // Example: flags false and false show the empty view; true and false show a list
                // with one item for slot 1.
                boolean shouldShowEmpty = !(mSecondary1Set || mSecondary2Set);
                // beginDelayedTransition has to come before the visibility changes so that the
                // swap between empty view and list animates over 500 ms, limited to those two
                // targets.
                TransitionManager.beginDelayedTransition(mPairQrDeviceLayout, trans);
                mDeviceLinkNoDevicesRl.setVisibility(shouldShowEmpty?View.VISIBLE:View.GONE);
                mPairDeviceRecycleView.setVisibility(shouldShowEmpty?View.GONE:View.VISIBLE);

                if(!shouldShowEmpty) {
                    // RecycleView
                    //recycleView layout manager initiation
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), RecyclerView.VERTICAL, false);
                    ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);

                    // A new layout manager and adapter are made on each response, so a fetch after
                    // linking or unlinking replaces the whole list.
                    mPairDeviceRecycleView.setLayoutManager(layoutManager);

                    // Each item stores its slot number, 1 or 2, not its list position; with only
                    // slot 2 linked, the single item still carries 2.
                    ArrayList<DeviceLinkElement> dataSource = new ArrayList<>();
                    if(mSecondary1Set){
                        dataSource.add(new DeviceLinkElement(mSecondary1Name, mSecondary1LastUsed, 1));
                    }
                    if(mSecondary2Set){
                        dataSource.add(new DeviceLinkElement(mSecondary2Name, mSecondary2LastUsed,2));
                    }

                    // The fragment is passed as the item click listener and so receives
                    // onDeviceUnlink.
                    DeviceLinkAdapter adapter = new DeviceLinkAdapter(dataSource, DeviceLinkFragment.this);
                    mPairDeviceRecycleView.setAdapter(adapter);
                }
            }

            @Override
            public void onSubscribed(Disposable disposable) {
                deviceLinkFragmentCompositeDisposable.add(disposable);
            }
        });
    }

    /*
     * Get number of available secondary
     */
    private int getAvailableSecondary(){
        // Returns the slot a new link goes into: 1 while slot 1 is free, otherwise 2. With both
        // slots set it still returns 2, but the link button's check stops that case before any
        // dialog opens.
        return (mSecondary1Set?2:1);
    }

    /** Adapter item click listeners **/
    // Handle delete device click from recycleview
    @Override
    public void onDeviceUnlink(String deviceName, int index) {
        // Asks for confirmation first; only Unlink sends getDeviceUnlink with the slot index as a
        // string, for example index 2 sends "2". On success, the status is fetched again so the
        // list and slot flags update.
        unlinkDeviceDialog(deviceName,  (dialog, which) -> {
            ConnectionManager.getInstance().getDeviceUnlink(MainApplication.applicationContext, String.valueOf(index), new Response() {
                @Override
                public void onFailed(Object errorBody) {
                    mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }

                @Override
                public void onResponse(Object response) {
                    fetchDeviceLinkStatus();
                }

                @Override
                public void onSubscribed(Disposable disposable) {
                    deviceLinkFragmentCompositeDisposable.add(disposable);
                }
            });
        });
    }




    /**
     * Init toolbar
     */
    private void initToolbar() {
        IPalToolbar toolbar = new PalToolbar(mActivity);
        toolbar.setToolbarTitle(mTranslationManager.getTranslationString("device_linking"));
        toolbar.setToolbarState(2);
    }

    /*
     * Initiate fab
     */
    private void initFab(){
        PalFab fab = new PalFab(mActivity);
        fab.setFabMode(0);
    }

    /*
     * Initiate snackbar
     * used for displaying popup mesages
     */
    private void initSnackBar(){
        // Keeps one snackbar helper across view recreations, since fragment fields outlive
        // onDestroyView.
        if(mPalSnackBar != null){
            return;
        }
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    /*
     * Handle clear subcriptions
     */
    private void clearSubscriptions(){
        // Runs only when the flag is false and then calls clear() on the composite.
        if(!deviceLinkFragmentCompositeDisposable.isDisposed()) {
            // clear disposes the pending requests but leaves the composite usable, so a recreated
            // view can add new subscriptions; dispose would make every later add dispose at once.
            deviceLinkFragmentCompositeDisposable.clear();
        }
    }

    /*
     * Destroy view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the requests still running for this view, whose callbacks change its views.
        clearSubscriptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is rebuilt on each resume, so the denied check below reflects the permission
        // state each time the screen returns. If any permission is denied, the positive action
        // opens the application settings; otherwise it launches the decoder through the
        // permission-checked dispatcher call.
        Runnable positiveRunnable;
        // Init permission helper
        mPermissionHelper = new PermissionHelper(mActivity,"palCamera",
                android.Manifest.permission.CAMERA, mTranslationManager,
                () -> DeviceLinkFragmentPermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(DeviceLinkFragment.this), null
        );

        if (mPermissionHelper.isAnyOfPermissionsDenied()) {
            positiveRunnable = () -> Utils.openApplicationSettings(mActivity);
        } else {
            positiveRunnable = ()  -> DeviceLinkFragmentPermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(DeviceLinkFragment.this);
        }
        mPermissionHelper.setPositiveRunnable(positiveRunnable);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Gives view model factories empty creation extras instead of the default ones built from
        // this fragment.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
