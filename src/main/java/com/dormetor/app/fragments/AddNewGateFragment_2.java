/*
 * Collects the device code as the second step, on top of the AddPalDevice parcel from
 * AddNewGateFragment_1, and passes the updated parcel on to AddNewGateFragment_3. onViewCreated
 * reads the parcel, shows the icon and color for its serial and sets up a digits-only field. When
 * the parcel already holds a code, it is filled into the field. If that code came from a scan,
 * goToNextStep runs at once, so a scanned device passes through this screen without any input.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dormetor.app.R;
import com.dormetor.app.data.types.AddPalDevice;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;

public class AddNewGateFragment_2 extends AddNewGateFragmentBase {

    /**
     * Read from the "device" argument in onViewCreated; goToNextStep stores the entered code on it
     * before forwarding it.
     */
    private AddPalDevice mDeviceToAdd;

    @Override
    public void goToNextStep() {
        if (validateField()) {
            // The filtered field text replaces any code the parcel already held.
            mDeviceToAdd.setCode(mGateInputEt.getText().toString());
            Bundle bundle = new Bundle();
            bundle.putParcelable("device", mDeviceToAdd);
            AddNewGateFragment_3 addFragment_3 = new AddNewGateFragment_3();
            addFragment_3.setArguments(bundle);
            mActivity.getPalCommonActivityMethods().beginTransaction(addFragment_3, true, "AddNewGateFragment_3");
        } else {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("fill_all_fields"), SnackBarUtils.SnackBarType.ErrorSnackBar);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_add_new_gate_2, container, false);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored non-empty code is written back into the field on each resume.
        if(mDeviceToAdd != null && mDeviceToAdd.getCode() != null && !mDeviceToAdd.getCode().isEmpty()){
            mGateInputEt.setText(mDeviceToAdd.getCode());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView mTextView;
        Button mNextButton;
        mTextView = view.findViewById(R.id.tvAddNewGateTitle);
        mTextView.setText(mTranslationManager.getTranslationString("add_device_code"));
        Bundle extras = getArguments();
        if (extras != null) {
            mDeviceToAdd = extras.getParcelable("device");
        }
        // The icon and color follow the serial chosen in step one; a missing or empty serial skips
        // this.
        if(mDeviceToAdd != null && mDeviceToAdd.getSerialNumber() != null && !mDeviceToAdd.getSerialNumber().equals("")){
            setIconAndColor(mDeviceToAdd.getSerialNumber());
        }
        mGateInputWrapper = view.findViewById(R.id.addNewGateTf);
        mGateInputWrapper.setHint(mTranslationManager.getTranslationString("enter_device_code"));
        mGateInputEt = view.findViewById(R.id.addNewGateInput);
        mGateInputEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mGateInputEt.requestFocus();
        mNextButton = view.findViewById(R.id.addNewGateNextButton);
        mNextButton.setText(mTranslationManager.getTranslationString("next"));
        // Only the base toolbar is set up, so this step has no camera icon.
        super.initToolbar();
        mNextButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {
                goToNextStep();
            }
        });
        // Rejects an insertion containing any non-digit: pasting "12a4" inserts nothing, while
        // "1234" is kept. The length filter then caps the code at 15 digits.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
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
                // Only strips underline spans; unlike step one, the text does not change the icon.
                UnderlineSpan[] spans = s.getSpans(0, s.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    s.removeSpan(span);
                }
            }
        });
        // The filters are installed before this setText, so a stored code is checked like typed
        // input. A code containing a non-digit leaves the field empty, and the automatic step then
        // fails validation with the fill-all-fields snackbar.
        if (mDeviceToAdd.getCode() != null && !TextUtils.isEmpty(mDeviceToAdd.getCode())) {
            mGateInputEt.setText(mDeviceToAdd.getCode());
            // Only a scanned device advances automatically; a code entered earlier just prefills
            // the field.
            if (mDeviceToAdd.isViaQrCode()) {
                goToNextStep();
            }
        }
    }

    @Override
    public boolean validateField() {
        // Any non-empty text passes; the digit and length rules come from the input filters.
        if(mGateInputEt.getText() == null || TextUtils.isEmpty(mGateInputEt.getText().toString())){
            mGateInputWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
            return false;
        }else{
            mGateInputWrapper.setErrorEnabled(false);
            return true;
        }
    }
}
