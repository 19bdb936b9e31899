/*
 * Registers a new gate. On first display it launches a code-scanning activity behind a camera
 * permission check and copies the scanned serial and code into the form. The user then adds a
 * name, an address picked in a separate fragment, and a second output name when the serial marks a
 * two-relay device. The toolbar's right button or the keyboard's done action validates the form
 * and sends a create request; on success the device, and for admins its user list, is stored
 * locally before the screen closes. The isAddressSelected flag, set around the address picker and
 * cleared in onResume, stops the scanner relaunching when the view is rebuilt.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.fragment.app.Fragment;

import com.dormetor.app.AddressViewHolder;
import com.dormetor.app.DecoderActivity;
import com.dormetor.app.DeviceScanActivity;
import com.dormetor.app.R;
import com.dormetor.app.data.types.DormeTorDevice;
import com.dormetor.app.data.types.Device;
import com.dormetor.app.data.types.User;
import com.dormetor.app.data.types.responses.DeviceDetailsRes;
import com.dormetor.app.data.types.responses.DeviceUsersRes;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.ConnectionMannager;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Response;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.TranslationManager;
import com.dormetor.app.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * AddNewGateFragmentPermissionsDispatcher calls LaunchDecoderActivity and showRationaleForCamera
 * from outside this class, which is why those two methods are package-private rather than private.
 */
@RuntimePermissions
public class AddNewGateFragment extends Fragment implements TextView.OnEditorActionListener {

    private EditText etGateName, etGateSN, etGateCode, etSecondGateName;
    private View gate2View;

    private TranslationManager mTranslationManager;
    private DeviceScanActivity mActivity;
    private IPalSnackBar mPalSnackBar;

    /**
     * Holds the create-device subscription so onDestroyView can unsubscribe a pending request
     * whose callbacks use this fragment's views and activity.
     */
    private CompositeSubscription addGateFragmentCompositeSubscription = new CompositeSubscription();
    private AlertDialog.Builder mAlertDialogBuilder;
    private AlertDialog mAlertDialog;
    private static final String TAG = "AddNewGateFragment";
    private CircleImageView mGateImage;
    private EditText addressEditText;
    private View.OnFocusChangeListener mAddressOnFocusListener;
    /**
     * Name and place_id of the picked address. It stays null until an address is picked, and
     * validateFields does not check it, so the create request can carry a null address.
     */
    private HashMap<String, String> mAddress;
    /**
     * Guards the scanner auto-launch in onViewCreated; it is true while the address picker is open
     * and while a picked address waits to be shown by onResume.
     */
    private boolean isAddressSelected = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_add_new_gate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // The host must be a DeviceScanActivity or the cast throws; the toolbar and snack bar
        // set-up below use mActivity and mTranslationManager, so they have to run after this
        // block.
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        initToolbar();
        initSnackBar();

        // Initialize a layout variables
        etGateName = view.findViewById(R.id.gateName);
        etGateSN = view.findViewById(R.id.gateSN);
        etGateCode = view.findViewById(R.id.gateCode);
        TextView tvAddNewGateTitle = view.findViewById(R.id.tvAddNewGateTitle);
        addressEditText = view.findViewById(R.id.addressId);

        tvAddNewGateTitle.setText(mTranslationManager.getTranslationString("provide_gate_name"));
        etGateName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etGateName.setHint(mTranslationManager.getTranslationString("type_game_name"));
        etGateSN.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etGateSN.setHint(mTranslationManager.getTranslationString("enter_gate_sn"));
        etGateCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etGateCode.setHint(mTranslationManager.getTranslationString("enter_gate_code"));

        mGateImage = view.findViewById(R.id.addNewGateImage);


        etSecondGateName = view.findViewById(R.id.secondGateName);
        gate2View = view.findViewById(R.id.gate2View);
        initGate2View();
        etGateCode.setOnEditorActionListener(this);
        etGateCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The serial is passed to Utils.is3gGateBySerial only when the code field gains
                // focus and the serial does not start with "bt", compared case-insensitively.
                if (hasFocus && !etGateSN.getText().toString().toLowerCase().startsWith("bt")) {
                    Utils.is3gGateBySerial(etGateSN.getText().toString());
                }
            }
        });

        addressEditText.setHint(mTranslationManager.getTranslationString("address"));
        // Runs on any focus change of the address field, gained or lost, and opens the address
        // picker in place of this screen. It detaches itself first so focus moves while the picker
        // opens or closes cannot start a second picker; onAddressSelected attaches it again.
        mAddressOnFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The gate image stays hidden while the picker is open and is made visible again
                // only in onAddressSelected.
                mGateImage.setVisibility(View.INVISIBLE);
                addressEditText.setOnFocusChangeListener(null);
                final AddressFragment addressFragment = new AddressFragment();
                // The picker is given the user's session token from the activity.
                addressFragment.setToken(mActivity.getPalCommonActivityMethods().getUserSessionToken());
                addressFragment.setListener(new AddressViewHolder.Listener() {
                    // On a pick, the keyboard is hidden, the image shown, the name and place_id
                    // stored, the listener re-attached and the picker closed with goBack; onResume
                    // then writes the name into the field. If either key is missing, getString
                    // throws and the rest is skipped, so the picker stays open and the listener
                    // stays detached.
                    @Override
                    public void onAddressSelected(JSONObject obj) {
                        Log.d(TAG, "onAddressSelected");
                        try {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                if (imm.isAcceptingText()) {
                                    if (mActivity.getCurrentFocus() != null) {
                                        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                                    }
                                }
                            }
                            mGateImage.setVisibility(View.VISIBLE);
                            mAddress = new HashMap<String, String>();
                            mAddress.put("name", obj.getString("name"));
                            mAddress.put("place_id", obj.getString("place_id"));
                            isAddressSelected = true;
                            addressEditText.setOnFocusChangeListener(mAddressOnFocusListener);
                            mActivity.getPalCommonActivityMethods().goBack();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Set before the picker opens, so a return without a choice does not relaunch the
                // scanner either.
                isAddressSelected = true;
                mActivity.getPalCommonActivityMethods().beginTransaction(mActivity.findViewById(R.id.main_container), addressFragment, true, AddressFragment.class.getSimpleName());


            }
        };
        addressEditText.setOnFocusChangeListener(mAddressOnFocusListener);
        mGateImage.setOnClickListener(null);
        etGateSN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() < 3) {
                    setGate2ToAppear(false);
                } else {
                    String sn;
                    if (s.toString().length() == 3) {
                        sn = s.toString();
                    } else {
                        sn = s.toString().substring(0, 3);
                    }
                    if (Utils.doesTwoRelayDevice(sn)) {

                        setGate2ToAppear(true);
                    }
                }
            }
        });
        // The scanner opens on first display and after any rebuild of the view, but not on the way
        // back from the address picker.
        if (!isAddressSelected) {
            // On Xiaomi devices from KitKat up, the camera is probed directly first. If it can't
            // be opened, the user gets a snack bar whose action opens the app settings, instead of
            // a permission request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                if (hasSelfPermissionForXiaomi(mActivity, Manifest.permission.CAMERA)) {
                    AddNewGateFragmentPermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(AddNewGateFragment.this);
                } else {
                    // Opens the app settings so the user can grant the camera permission
                     View.OnClickListener retryListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.openApplicationSettings(mActivity);
                            }
                     };
                    mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("turn_on_camera_permission"), SnackBarUtils.SnackBarType.ErrorSnackBar,mTranslationManager.getTranslationString("settings"), retryListener);
                }
            } else {
                // An exception from the permission check or from the synchronous activity launch
                // it may make is reported as a camera failure snack bar.
                try {
                    AddNewGateFragmentPermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(this);
                } catch (Exception e) {
                    mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("camera_open_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }
            }
        }
    }

    /**
     * The second gate name field and its companion view start hidden; only setGate2ToAppear shows
     * them.
     */
    private void initGate2View() {
        etSecondGateName.setVisibility(View.GONE);
        etSecondGateName.setHint(mTranslationManager.getTranslationString("type_second_gate_name"));
        gate2View.setVisibility(View.GONE);
    }

    /**
     * Fades the second gate name field and its companion view in or out. The forward focus from
     * the serial field goes to the second name only while it is shown. The fade runs even when
     * visibility doesn't change, as on every serial edit under three characters.
     */
    private void setGate2ToAppear(boolean shouldAppear) {
        int visibility = shouldAppear ? View.VISIBLE : View.GONE;
        etSecondGateName.setVisibility(visibility);
        etSecondGateName.setHint(mTranslationManager.getTranslationString("type_second_gate_name"));
        etSecondGateName.startAnimation(AnimationUtils.loadAnimation(getContext(), shouldAppear ? android.R.anim.fade_in : android.R.anim.fade_out));
        gate2View.setVisibility(visibility);
        gate2View.startAnimation(AnimationUtils.loadAnimation(getContext(), shouldAppear ? android.R.anim.fade_in : android.R.anim.fade_out));

        if (shouldAppear)
            etGateSN.setNextFocusForwardId(R.id.secondGateName);
        else
            etGateSN.setNextFocusForwardId(View.NO_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Completes an address pick by showing the stored name and clearing the flag, so a later
        // rebuild launches the scanner again. When no address has ever been picked, mAddress is
        // null and the flag stays set.
        if(isAddressSelected && mAddress!=null) {
            isAddressSelected = false;
            addressEditText.setText(mAddress.get("name"));
        }
    }

    /**
     * Opens the scanner only while the fragment is attached; the result returns to
     * onActivityResult with request code 0.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void LaunchDecoderActivity() {
        if (isAdded()) {
            Intent intent = new Intent(mActivity, DecoderActivity.class);
            startActivityForResult(intent, 0);
        }

    }


    @OnShowRationale(Manifest.permission.CAMERA)
    void showRationaleForCamera(final PermissionRequest request) {
        showRationaleAlertDialog(request);
    }

    /**
     * The builder is kept across calls. "continue" lets the permission request proceed, and "not
     * now" cancels it and dismisses the dialog. show() builds and shows its own dialog, and that
     * instance is the one kept in mAlertDialog for the negative button to dismiss.
     */
    private void showRationaleAlertDialog(final PermissionRequest request) {


        if (mAlertDialogBuilder == null) {
            mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
        }

        final DialogInterface.OnClickListener proceedOnClicklistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.proceed();
            }
        };

        final DialogInterface.OnClickListener cancelPruningListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                request.cancel();
                mAlertDialog.dismiss();
            }
        };

        mAlertDialogBuilder.setTitle(mTranslationManager.getTranslationString("warning"));
        mAlertDialogBuilder.setMessage(mTranslationManager.getTranslationString("turn_on_camera_permission"))
                .setCancelable(true)
                .setNegativeButton(mTranslationManager.getTranslationString("not_now"), cancelPruningListener)
                .setPositiveButton(mTranslationManager.getTranslationString("continue"), proceedOnClicklistener);

        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog = mAlertDialogBuilder.show();
    }

    /* Permission check for phones such as Xiaomi; the camera is probed by opening it */
    @TargetApi(19)
    private static boolean hasSelfPermissionForXiaomi(Context context, String permission) {
        // For the camera, the check is whether camera 0 opens. A RuntimeException gives false;
        // otherwise the camera is released and the result is true, including when open returns
        // null. Other permissions must pass both the app-ops check, when one maps to them, and the
        // runtime permission check; a missing app-ops service gives false.
        if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            Camera camera;
            try {
                camera = Camera.open(0);
                if (camera == null) {
                    return true;
                }
            } catch(RuntimeException runtimeException){
                return false;
            }
            // Released at once so the scanner activity can open the camera afterwards.
            camera.release();
            return true;
        }
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        String permissionToOp = AppOpsManagerCompat.permissionToOp(permission);
        if (aom == null) {
            return false;
        }
        if (permissionToOp != null) {
            if (aom.checkOpNoThrow(permissionToOp, Process.myUid(), context.getPackageName()) != AppOpsManagerCompat.MODE_ALLOWED) {
                return false;
            }
        }
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * The right button, labelled with the "next" translation, runs the same validate-and-save path
     * as the keyboard's done action.
     */
    private void initToolbar() {
        IPalToolbar mPalToolbar = new PalToolbar(mActivity);
        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("add_new_gate"));
        mPalToolbar.setToolbarState(2);
        mPalToolbar.setToolbarRightButtonClickListener(mTranslationManager.getTranslationString("next"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on right button click
                saveNewGateWithValidation();
            }
        });
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the scanner started in LaunchDecoderActivity, returning "sn" and
        // "code" extras. Setting the serial already fires the text watcher. The call below then
        // decides again from the full text and requires more than three characters, so a
        // three-character serial hides the second gate here even when its prefix matches.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                String SN = data.getStringExtra("sn");
                String Code = data.getStringExtra("code");
                etGateSN.setText(SN);
                etGateCode.setText(Code);
                EditText etGateSN = this.etGateSN;
                setGate2ToAppear(etGateSN != null && etGateSN.getText().toString().length() > 3 && Utils.doesTwoRelayDevice(etGateSN.getText().toString().substring(0, 3)));
            }
        }
    }


    /**
     * Only the done action saves. Returning the save result marks the action handled only when
     * validation passed and the request was sent; other actions keep their default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return saveNewGateWithValidation();
        }
        return false;
    }

    /**
     * Returns true once the request is sent, not when it succeeds; the callbacks report the
     * outcome and hide the wait dialog on every path. The body carries the code, the first name
     * with output1 always on, and the address. It also carries the second name and output2, which
     * are filled only for a two-relay device. The serial goes as its own argument.
     */
    private boolean saveNewGateWithValidation() {
        boolean isValid = validateFields();
        if (isValid) {
            Utils.hideKeyboardFromActivity(mActivity);
            mActivity.getPalCommonActivityMethods().showPleaseWaitDialog("Adding gate", "please wait");

            Map<String, Object> fieldsToUpdate = new HashMap<>();
            fieldsToUpdate.put("code", etGateCode.getText().toString());
            fieldsToUpdate.put("name1", etGateName.getText().toString());
            fieldsToUpdate.put("output1", true);
            fieldsToUpdate.put("address", mAddress);
            // Here and in validateFields the whole serial goes to Utils.doesTwoRelayDevice,
            // whereas the text watcher passes only its first three characters.
            boolean isTwoRelayDevice = Utils.doesTwoRelayDevice(etGateSN.getText().toString());
            fieldsToUpdate.put("name2", isTwoRelayDevice ? etSecondGateName.getText().toString() : "");
            fieldsToUpdate.put("output2", isTwoRelayDevice);


            Subscription deviceCreateNewDeviceSubscription = ConnectionMannager.getInstance().deviceCreateNewDevice(mActivity.getPalCommonActivityMethods().getUserSessionToken(), etGateSN.getText().toString(), fieldsToUpdate,
                    new Response() {
                        @Override
                        public void onResponse(Object response) {
                            // The created device is written to the local database first. Its users
                            // are fetched only when the caller is its admin and it has an id;
                            // otherwise the screen closes at once.
                            DeviceDetailsRes deviceDetailsRes = (DeviceDetailsRes) response;
                            final Device device = deviceDetailsRes.getDevice();

                            DataBaseManager.getInstance().updateGate(device, mActivity);
                            if (device.getAdmin() != null && device.getAdmin() && device.getId() != null) {
                                ConnectionMannager.getInstance().deviceGetAllAuthUsersForDevice(mActivity.getPalCommonActivityMethods().getUserSessionToken(),
                                        device.getId(), new Response() {
                                            @Override
                                            public void onResponse(Object response) {
                                                final DeviceUsersRes deviceUsersRes = (DeviceUsersRes) response;

                                                // Start thread to update users in DB
                                                Runnable runnable = new Runnable() {
                                                    // Saving users runs off the main thread inside one
                                                    // database transaction. setTransactionSuccessful is
                                                    // reached only if both writes return normally, while
                                                    // the finally block always ends the transaction and
                                                    // posts the dialog and screen closing to the main
                                                    // thread.
                                                    public void run() {
                                                        List<User> users = deviceUsersRes.getUsers();
                                                        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
                                                        dataBaseManager.beginTransaction();
                                                        try {
                                                            DormeTorDevice bgd = new DormeTorDevice();
                                                            // A fresh DormeTorDevice carrying only the flag
                                                            // returned by saveUsersToDb is applied to the row
                                                            // whose DEVICE_ID matches.
                                                            bgd.setIsAreUsersLoaded(dataBaseManager.saveUsersToDb(device.getId(), users, users.size(),mActivity));
                                                            dataBaseManager.update(DormeTorDevice.DEVICE_ID.eq(device.getId()), bgd);
                                                            dataBaseManager.setTransactionSuccessful();
                                                        } finally {
                                                            dataBaseManager.endTransaction();
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                                                    finishAddingGate();
                                                                }
                                                            });
                                                        }
                                                    }
                                                };
                                                new Thread(runnable).start();
                                            }

                                            // A failed user fetch is only logged; the gate was
                                            // already created and stored, so the screen still
                                            // closes with the success message.
                                            @Override
                                            public void onFailed(Object response) {
                                                Log.d(TAG, "Fetch users from gate " + device.getId() + " failed!");
                                                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                                finishAddingGate();
                                            }
                                        });
                            } else {
                                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                finishAddingGate();
                            }
                        }

                        // A failed create keeps the form open and shows the message
                        // handleSimpleResException derives from the response, so the user can
                        // correct the fields and resend.
                        @Override
                        public void onFailed(Object response) {
                            mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                            mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
                        }
                    });
            // Only this outer subscription is tracked; the nested user fetch and the database
            // thread are not tied to the view's lifetime.
            addGateFragmentCompositeSubscription.add(deviceCreateNewDeviceSubscription);
            return true;
        } else {
            // validation failed show user a message
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("fill_all_fields"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            return false;
        }
    }


    /**
     * Name, serial and code must all be non-empty, plus the second name when the serial is a
     * two-relay device; the address is not checked. Example: with name and code filled but the
     * serial empty, the result is false whatever the second name holds.
     */
    private boolean validateFields() {
        boolean p1 = !(TextUtils.isEmpty(etGateName.getText().toString()) ||
                TextUtils.isEmpty(etGateSN.getText().toString()) ||
                TextUtils.isEmpty(etGateCode.getText().toString()));
        boolean isTwoRelayDevice = Utils.doesTwoRelayDevice(etGateSN.getText().toString());
        boolean p2 = isTwoRelayDevice ? (p1 && !TextUtils.isEmpty(etSecondGateName.getText())) : p1;
        return p2;
    }


    /**
     * The single exit for every success path: the activity's popBackStackInclusive is handed the
     * "device_added" text as a success snack bar.
     */
    private void finishAddingGate() {
        mActivity.getPalCommonActivityMethods().popBackStackInclusive(mTranslationManager.getTranslationString("device_added"),
                SnackBarUtils.SnackBarType.SuccessSnackBar);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        // clear unsubscribes a pending create request so its callbacks don't run against a
        // destroyed view. Unlike unsubscribe, it leaves the composite usable for the next view.
        if (addGateFragmentCompositeSubscription.hasSubscriptions())
            addGateFragmentCompositeSubscription.clear();
    }

    /**
     * Forwards to the dispatcher, which opens the scanner when the camera permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        AddNewGateFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    /**
     * Built once per fragment instance, so a rebuilt view reuses the same snack bar helper.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null) {
            return;
        }
        mPalSnackBar = new PalSnackBar(mActivity);

    }

}
