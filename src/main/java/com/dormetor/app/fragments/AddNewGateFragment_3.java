/*
 * Collects the display names for a gate being added. A serial that Utils.doesTwoRelayDevice
 * accepts needs two names; any other serial needs one. onViewCreated takes the AddPalDevice from
 * the "device" argument, sets up both name fields and sends the Next button either to the
 * ViewFlipper or to goToNextStep. goToNextStep validates, copies the typed names onto the device
 * and hands it to AddNewGateFragment_4. onResume writes names already stored on the device back
 * into the fields.
 */
package com.dormetor.app.fragments;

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
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dormetor.app.R;
import com.dormetor.app.data.types.AddPalDevice;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AddNewGateFragment_3 extends AddNewGateFragmentBase {
    /**
     * Name field for the second output; goToNextStep and validateField only read it for two-relay
     * serials.
     */
    private TextInputEditText mGateInputSecondEt;
    private TextInputLayout mGateInputSecondWrapper;
    /**
     * Holds both name fields; the Next click calls showNext on it while a two-relay device still
     * has an empty second field.
     */
    private ViewFlipper mSecondGateFlipper;
    /**
     * Set in onViewCreated from the arguments. goToNextStep, validateField and the Next click use
     * it without a null check, so they need the "device" argument to be present.
     */
    private AddPalDevice mDeviceToAdd;

    @Override
    public void goToNextStep() {
        // When validation fails the device is not changed, and only the error snackbar below is
        // shown.
        if (validateField()) {
            if (mGateInputEt.getText() != null)
                mDeviceToAdd.setName(mGateInputEt.getText().toString());

            // The second name is copied only for a two-relay serial, so any other device keeps
            // whatever second name it came in with.
            if (Utils.doesTwoRelayDevice(mDeviceToAdd.getSerialNumber()) && mGateInputSecondEt.getText() != null) {
                mDeviceToAdd.setSecondName(mGateInputSecondEt.getText().toString());
            }

            Bundle bundle = new Bundle();
            AddNewGateFragmentBase addNewGateFragment = new AddNewGateFragment_4();
            bundle.putParcelable("device", mDeviceToAdd);
            addNewGateFragment.setArguments(bundle);
            // Step four receives the device only through this bundle, under the "device" key that
            // AddNewGateFragment_4 reads back in onViewCreated.
            mActivity.getPalCommonActivityMethods().beginTransaction(addNewGateFragment, true, "AddNewGateFragment_4");
        } else {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("fill_all_fields"), SnackBarUtils.SnackBarType.ErrorSnackBar);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_add_new_gate_3, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the stored name back into the first field; a null or empty stored name leaves the
        // field as it is.
        if (mDeviceToAdd != null && mDeviceToAdd.getName() != null && !mDeviceToAdd.getName().isEmpty()) {
            mGateInputEt.setText(mDeviceToAdd.getName());
        }
        // The second field is refilled only for two-relay serials, and only when a first name is
        // also stored on the device.
        if (mDeviceToAdd != null && Utils.doesTwoRelayDevice(mDeviceToAdd.getSerialNumber()) && mDeviceToAdd.getName() != null && !mDeviceToAdd.getName().isEmpty()) {
            mGateInputSecondEt.setText(mDeviceToAdd.getSecondName());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSecondGateFlipper = view.findViewById(R.id.addNewGateTf);

        TextView tvAddNewGateTitle = view.findViewById(R.id.tvAddNewGateTitle);
        tvAddNewGateTitle.setText(mTranslationManager.getTranslationString("add_device_name"));


        Bundle bundle = getArguments();
        if (bundle != null) {
            mDeviceToAdd = bundle.getParcelable("device");
            if (mDeviceToAdd != null) {
                // Every device that arrives here through the arguments is flagged as not added via
                // QR code.
                mDeviceToAdd.setViaQrCode(false);
                // Icon and color are picked from the serial number; a null or empty serial skips
                // the call.
                if (mDeviceToAdd.getSerialNumber() != null && !mDeviceToAdd.getSerialNumber().equals(""))
                    setIconAndColor(mDeviceToAdd.getSerialNumber());
            }
        }


        mGateInputWrapper = view.findViewById(R.id.addNewGateOutputOneTf);
        mGateInputWrapper.setHint(mTranslationManager.getTranslationString("type_output_name"));

        mGateInputEt = (TextInputEditText) view.findViewById(R.id.addNewGateInput);
        mGateInputEt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // One length filter caps both name fields at 15 characters; longer pasted or typed input
        // is cut at the limit.
        InputFilter lengthFilter = new InputFilter.LengthFilter(15);

        mGateInputEt.setFilters(new InputFilter[]{lengthFilter});

        mGateInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every underline span after each change, so the field never keeps
                // underlined text.
                for (UnderlineSpan span : s.getSpans(0, s.length(), UnderlineSpan.class)) {
                    s.removeSpan(span);
                }
            }
        });

        // The first field gets focus and the soft keyboard as soon as the view is built.
        mGateInputEt.requestFocus();
        Utils.showSoftKeyboard(mActivity);

        mGateInputSecondWrapper = view.findViewById(R.id.addNewGateOutputTwoTf);
        mGateInputSecondWrapper.setHint(mTranslationManager.getTranslationString("type_second_output_name"));

        mGateInputSecondEt = (TextInputEditText) view.findViewById(R.id.addNewGateSecondInput);
        mGateInputSecondEt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mGateInputSecondEt.setFilters(new InputFilter[]{lengthFilter});

        mGateInputSecondEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same span stripping as the first field.
                for (UnderlineSpan span : s.getSpans(0, s.length(), UnderlineSpan.class)) {
                    s.removeSpan(span);
                }
            }
        });


        Button addNewDeviceButton = view.findViewById(R.id.addNewGateNextButton);
        addNewDeviceButton.setText(mTranslationManager.getTranslationString("next"));
        addNewDeviceButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {
                // A two-relay device with no second name yet flips to the second output's input first
                if (Utils.doesTwoRelayDevice(mDeviceToAdd.getSerialNumber()) && mGateInputSecondEt.getText() != null &&
                        TextUtils.isEmpty(mGateInputSecondEt.getText().toString()))
                    mSecondGateFlipper.showNext();
                else
                    goToNextStep();
            }
        });

    }

    @Override
    public boolean validateField() {
        // For two-relay serials only the second field is checked, and the error goes on its
        // wrapper; for other serials only the first field is checked. Example: a single-relay
        // device with an empty first field shows the error on the first wrapper and returns false,
        // and goToNextStep then shows the "fill_all_fields" snackbar. A field that has text turns
        // its error off.
        if (Utils.doesTwoRelayDevice(mDeviceToAdd.getSerialNumber())) {
            if (mGateInputSecondEt.getText() == null || TextUtils.isEmpty(mGateInputSecondEt.getText().toString())) {
                mGateInputSecondWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
                return false;
            } else {
                mGateInputSecondWrapper.setErrorEnabled(false);
                return true;
            }
        } else {
            if (mGateInputEt.getText() == null || TextUtils.isEmpty(mGateInputEt.getText().toString())) {
                mGateInputWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
                return false;
            } else {
                mGateInputWrapper.setErrorEnabled(false);
                return true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
