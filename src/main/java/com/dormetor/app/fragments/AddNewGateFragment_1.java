/*
 * Collects a device serial number as the first step of adding a device and passes it on to
 * AddNewGateFragment_2 inside an AddPalDevice parcel. The serial can be typed into a filtered text
 * field or returned by a scanning activity. The toolbar camera icon runs startCamera, which goes
 * through PermissionHelper and AddNewGateFragment_1PermissionsDispatcher, so LaunchDecoderActivity
 * starts the scanner only once CAMERA is held. A scan result stores the serial, the code and the
 * QR flag on mDeviceToAdd and calls goToNextStep at once. onViewCreated must run before onResume
 * and before any scan result, because it creates mDeviceToAdd and the input field that both of
 * them use.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.dormetor.app.R;
import com.dormetor.app.activities.AddDeviceDecoderActivity;
import com.dormetor.app.data.types.AddPalDevice;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewGateFragment_1 extends AddNewGateFragmentBase {

    /**
     * Rebuilt on every onResume, so startCamera and showDeniedForCamera always act on the most
     * recently created helper.
     */
    private PermissionHelper mPermissionHelper;
    private ActivityResultLauncher<Intent> mCameraLauncher;
    /**
     * Created in onViewCreated only while null, so the serial, code and QR flag stored on it
     * outlive a recreated view of the same fragment instance.
     */
    private AddPalDevice mDeviceToAdd;

    /**
     * On devices from the manufacturer matched below, a passing permission check clears the stored
     * denied status and asks the helper to request the permission; a failing check shows an error
     * snackbar whose action opens the app settings. On other devices the request always runs, and
     * any exception it throws is shown as a camera-open failure.
     */
    private void startCamera(){
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (mPermissionHelper.hasSelfPermissionForXiaomi(mActivity, Manifest.permission.CAMERA)) {
                mPermissionHelper.writePermissionsDeniedStatus(false);
                mPermissionHelper.askForPermissions();
            } else {
                SingleClickListener singleClickListener = new SingleClickListener() {
                    @Override
                    public void performClick(View v) {
                        Utils.openApplicationSettings(mActivity);
                    }
                };
                mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("turn_on_camera_permission"), SnackBarUtils.SnackBarType.ErrorSnackBar, mTranslationManager.getTranslationString("settings"), singleClickListener);
            }
        } else {
            try {
                mPermissionHelper.writePermissionsDeniedStatus(false);
                mPermissionHelper.askForPermissions();
            } catch (Exception e) {
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("camera_open_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            }
        }
    }

    /**
     * Called by the dispatcher when CAMERA is already held or has just been granted; the isAdded
     * check skips the launch while the fragment is detached.
     */
    public void LaunchDecoderActivity()
    {
        if (isAdded()) {
            Intent intent = new Intent(mActivity, AddDeviceDecoderActivity.class);
            mCameraLauncher.launch(intent);
        }
    }

    /**
     * An empty field shows a snackbar and stays on this step; otherwise the step-2 arguments are
     * built from the serial.
     */
    @Override
    public void goToNextStep() {
        if(validateField() && mGateInputEt.getText() != null){
            String sn = mGateInputEt.getText().toString();
            // Only serials for which Utils.isVpBySerial is true, on API 24 and above, send an
            // installation-progress message before moving on.
            boolean isViaProxy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Utils.isVpBySerial(sn);
            if (isViaProxy) {
                try {
                    JSONObject state = new JSONObject();
                    state.put("state", 0);
                    // The message carries state 0, to the serial read above (a typed serial is
                    // stored on the device only below). Both callbacks are empty, so a failed send
                    // does not stop the flow to step 2.
                    PalMqttSignaling.getInstance().sendMessage(null, "installation_progress", state, sn, new PalMqttSignaling.IResult() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onFailed() {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The serial is read from the field, so it is the value that passed the input filters,
            // not the raw scan extra.
            mDeviceToAdd.setSerialNumber(sn);

                                    // Only the icon comes from the pair; the color comes from a
                                    // separate lookup on the same serial.
                                    Pair deviceIconAndColor = Utils.getDefaultIconAndColor(sn);
                                    mDeviceToAdd.setIcon((String) deviceIconAndColor.first);
                                    mDeviceToAdd.setColor(Utils.getDeviceColorFromDeviceId(sn));
                                    Bundle bundle = new Bundle();
                                    // AddNewGateFragment_2 reads this parcel back under the same
                                    // "device" key.
                                    bundle.putParcelable("device", mDeviceToAdd);
                                    AddNewGateFragment_2 addFragment = new AddNewGateFragment_2();
                                    addFragment.setArguments(bundle);
                                    mActivity.getPalCommonActivityMethods().beginTransaction(addFragment, true, "AddNewGateFragment_2");
        }else{
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("fill_all_fields"), SnackBarUtils.SnackBarType.ErrorSnackBar);
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        if (mPalToolbar != null) {
            mPalToolbar.setToolbarRightImageView(R.drawable.ic_baseline_camera_alt_24px);
            mPalToolbar.setToolbarRightImageViewClickListener(new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    startCamera();
                }
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_add_new_gate_1, container, false);
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddNewGateFragment_1PermissionsDispatcher.onRequestPermissionsResult(AddNewGateFragment_1.this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper's runnable goes through the dispatcher, so the scanner starts only after a
        // fresh permission check.
        mPermissionHelper = new PermissionHelper(mActivity, "palCamera", Manifest.permission.CAMERA, mTranslationManager, () -> AddNewGateFragment_1PermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(this), null);

        // After a recorded denial, the positive action opens the app settings instead of asking
        // again.
        mPermissionHelper.setPositiveRunnable(mPermissionHelper.isAnyOfPermissionsDenied() ? () -> Utils.openApplicationSettings(mActivity) : () -> AddNewGateFragment_1PermissionsDispatcher.LaunchDecoderActivityWithPermissionCheck(this));
        // Writing the stored serial back into the field also fires the text watcher, which
        // refreshes the icon and color.
        if(mDeviceToAdd != null && mDeviceToAdd.getSerialNumber() != null && !mDeviceToAdd.getSerialNumber().isEmpty()){
            mGateInputEt.setText(mDeviceToAdd.getSerialNumber());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only RESULT_OK with data is handled, so a cancelled scan changes nothing. The field text
        // then passes through the input filters, and a serial the filter rejects leaves the field
        // empty, so goToNextStep stops with the fill-all-fields error.
        mCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->{
            Intent resultIntent = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK && resultIntent != null) {
                String deviceSerialNumber = resultIntent.getStringExtra("sn");
                String deviceCode = resultIntent.getStringExtra("code");
                mDeviceToAdd.setSerialNumber(deviceSerialNumber);
                mGateInputEt.setText(deviceSerialNumber);
                mDeviceToAdd.setCode(deviceCode);
                // The QR flag makes AddNewGateFragment_2 submit the scanned code without waiting
                // for input.
                mDeviceToAdd.setViaQrCode(true);
                goToNextStep();
            }
        });
        TextView mTextView;
        Button mNextButton;
        mTextView = view.findViewById(R.id.tvAddNewGateTitle);
        mTextView.setText(mTranslationManager.getTranslationString("add_device_serial_number"));
        if (mDeviceToAdd == null){
            mDeviceToAdd = new AddPalDevice();
            mDeviceToAdd.setViaQrCode(false);
        }
        mGateInputWrapper = view.findViewById(R.id.addNewGateTf);
        mGateInputWrapper.setHint(mTranslationManager.getTranslationString("enter_device_sn"));
        mGateInputEt = view.findViewById(R.id.addNewGateInput);
        mGateInputEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Rejects the whole insertion if any character in it is not a letter or digit. For
        // example, pasting "AB-12" inserts nothing, while "AB12" is kept; returning null keeps the
        // input as entered.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        // Runs after the character filter and cuts input to 15 characters, so a 17-character paste
        // keeps its first 15.
        InputFilter filter1 = new InputFilter.LengthFilter(15);
        mGateInputEt.setFilters(new InputFilter[]{filter, filter1});
        mGateInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Strips every underline span after each change, then updates the device icon and
                // color from the current text.
                UnderlineSpan[] spans = s.getSpans(0, s.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    s.removeSpan(span);
                }
                setIconAndColor(s.toString());
            }
        });
        mNextButton = view.findViewById(R.id.addNewGateNextButton);
        mNextButton.setText(mTranslationManager.getTranslationString("next"));
        mNextButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {
                goToNextStep();
            }
        });
        initToolbar();
    }

    /**
     * Records the refusal and switches the helper's positive action to opening the app settings.
     */
    public void showDeniedForCamera() {
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(() -> Utils.openApplicationSettings(mActivity));
    }

    /**
     * Any non-empty text passes; character and length rules are left to the input filters.
     */
    @Override
    public boolean validateField() {
        if(mGateInputEt.getText() == null || TextUtils.isEmpty(mGateInputEt.getText().toString())){
            mGateInputWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
            return false;
        }else{
            mGateInputWrapper.setErrorEnabled(false);
            return true;
        }
    }

}
