/*
 * Picks an address for a new gate through AddressFragment, then sends the gathered device data to
 * the server and shows progress with Lottie animations. The AddPalDevice arrives under "device".
 * Tapping the input opens the picker, and onAddressSelected stores the chosen place on the device
 * and in the field. goToNextStep validates, builds the request map and calls
 * ConnectionManager.deviceCreateNewDevice; its callbacks save the returned device through
 * DataBaseManager and post status codes into mAddGateStatus. The observer from
 * handleAddGateLoadStatus turns those codes into animations and, on success, closes the flow
 * through popBackStackInclusive.
 */
package com.dormetor.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.data.types.AddPalDevice;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.responses.DeviceDetailsRes;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewGateFragment_4 extends AddNewGateFragmentBase {
    /**
     * Looked up on the activity, not on this fragment's layout, so it stays in place after this
     * fragment's view is gone.
     */
    private LottieAnimationView mAddGateLoadingAnim;
    /**
     * Kept across view re-creation; once it is non-null, onViewCreated no longer opens the picker
     * by itself.
     */
    private AddressFragment mAddressFragment;
    /**
     * Set when the picker returns an address; together with mAddressFragment it decides whether
     * the picker opens automatically.
     */
    private boolean isAddressSelected = false;

    AddPalDevice mDeviceToAdd;
    /**
     * Collects the create-request disposable so onDestroyView can dispose it.
     */
    final CompositeDisposable addGateFragmentCompositeDisposable = new CompositeDisposable();
    /**
     * Posted from the network callbacks through runOnUiThread, because LiveData.setValue must run
     * on the main thread.
     */
    final MutableLiveData<Integer> mAddGateStatus = new MutableLiveData<>();

    private View.OnFocusChangeListener mAddressOnFocusListener;


    @Override
    public void goToNextStep() {
        if (validateField()) {
            Utils.hideSoftKeyboard(mActivity);
            mActivity.runOnUiThread(() -> mAddGateStatus.setValue(1));
            // These keys form the create-request body; output 1 is always enabled and carries the
            // device's color and icon.
            HashMap<String, Object> map = new HashMap<>();
            map.put("code", mDeviceToAdd.getCode());
            map.put("name1", mDeviceToAdd.getName());
            map.put("output1", true);
            map.put("address", mDeviceToAdd.getAddress());
            map.put("output1Color", mDeviceToAdd.getColor());
            map.put("output1Icon", mDeviceToAdd.getIcon());

            boolean doesIt2Out = Utils.doesTwoRelayDevice(mDeviceToAdd.getSerialNumber());

            // Example: a two-relay serial sends name2 as the second name, output2 as true, and the
            // same color and icon as output 1. Any other serial sends empty strings and output2 as
            // false.
            map.put("name2", doesIt2Out ? mDeviceToAdd.getSecondName() : "");
            map.put("output2", doesIt2Out);
            map.put("output2Color", doesIt2Out ? mDeviceToAdd.getColor() : "");
            map.put("output2Icon", doesIt2Out ? mDeviceToAdd.getIcon() : "");


            // The serial number is passed next to the map; the request's disposable comes back
            // through onSubscribed.
            ConnectionManager.getInstance().deviceCreateNewDevice(MainApplication.applicationContext, mDeviceToAdd.getSerialNumber(), map, new Response() {
                @Override
                public void onSubscribed(Disposable disposable) {
                    // Added to the composite so disposing it in onDestroyView also disposes this
                    // request.
                    addGateFragmentCompositeDisposable.add(disposable);
                }

                @Override
                public void onResponse(Object obj) {
                    // The response is cast to DeviceDetailsRes; the first save stores the device
                    // under the id the server returned.
                    Device responseDevice = ((DeviceDetailsRes) obj).getDevice();
                    DataBaseManager.getInstance().gateUpdater(responseDevice, mActivity);
                    if (responseDevice.getOutput2() != null && responseDevice.getOutput2()) {
                        // The second output is stored as its own gate with a ":2" id suffix
                        responseDevice.setId(responseDevice.getId() + ":2");
                        DataBaseManager.getInstance().gateUpdater(responseDevice, mActivity);
                    }
                    // Status 3 makes the observer hide the animation and close the flow with the
                    // success message.
                    mActivity.runOnUiThread(() -> mAddGateStatus.setValue(3));
                    // On API 24 and later, and only for serials Utils.isVpBySerial accepts, the
                    // device is sent an MQTT "installation_progress" message with state 1. Its
                    // result callbacks do nothing; onFailed sends state 3 the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            Utils.isVpBySerial(mDeviceToAdd.getSerialNumber())) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("state", 1);
                            PalMqttSignaling.getInstance().sendMessage(null, "installation_progress", jsonObject, mDeviceToAdd.getSerialNumber(), new PalMqttSignaling.IResult() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailed() {
                                }
                            });
                        } catch (JSONException e) {

                            // A JSON error here is only printed; by this point the gate is already
                            // saved and status 3 is already posted.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailed(Object errorRes) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            Utils.isVpBySerial(mDeviceToAdd.getSerialNumber())) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("state", 3);
                            PalMqttSignaling.getInstance().sendMessage(null, "installation_progress", jsonObject, mDeviceToAdd.getSerialNumber(), new PalMqttSignaling.IResult() {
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
                    // Status 4 pauses a running loading animation and plays the failure animation
                    // once; the snackbar text comes from the activity's error handler.
                    mActivity.runOnUiThread(() -> mAddGateStatus.setValue(4));
                    mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(errorRes), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }
            });
        } else {
            // Invalid input also posts status 4, so the failure animation plays alongside the
            // fill-all-fields snackbar.
            mActivity.runOnUiThread(() -> mAddGateStatus.setValue(4));
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("fill_all_fields"), SnackBarUtils.SnackBarType.ErrorSnackBar);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_add_new_gate_4, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes the create request if it is still running when the view is destroyed.
        if (!addGateFragmentCompositeDisposable.isDisposed())
            addGateFragmentCompositeDisposable.dispose();
        mAddGateStatus.removeObservers(this);
        // clearAnimation is called only after a composition has been set, which means an animation
        // was shown at least once.
        if (mAddGateLoadingAnim != null && mAddGateLoadingAnim.getComposition() != null)
            mAddGateLoadingAnim.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the device already holds an address, its "name" entry is written back into the
        // field and isAddressSelected is reset to false.
        if (mDeviceToAdd != null && mDeviceToAdd.getAddress() != null && !TextUtils.isEmpty(mDeviceToAdd.getAddress().toString())) {
            isAddressSelected = false;
            mGateInputEt.setText(mDeviceToAdd.getAddress().get("name"));
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddGateLoadingAnim = mActivity.findViewById(R.id.loadingAnim);
        TextView tvAddNewGateTitle = view.findViewById(R.id.tvAddNewGateTitle);
        tvAddNewGateTitle.setText(mTranslationManager.getTranslationString("add_device_address"));

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDeviceToAdd = bundle.getParcelable("device");
        }
        // A null or empty serial skips choosing the icon and color.
        if (mDeviceToAdd != null && mDeviceToAdd.getSerialNumber() != null && !mDeviceToAdd.getSerialNumber().equals(""))
            setIconAndColor(mDeviceToAdd.getSerialNumber());

        mGateInputWrapper = view.findViewById(R.id.addNewGateTf);
        mGateInputWrapper.setHint(mTranslationManager.getTranslationString("address"));

        mGateInputEt = (TextInputEditText) view.findViewById(R.id.addNewGateInput);
        mGateInputEt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mGateInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (UnderlineSpan span : s.getSpans(0, s.length(), UnderlineSpan.class)) {
                    s.removeSpan(span);
                }
            }
        });

        // Each tap creates a new picker, gives it a listener that forwards the chosen place to
        // onAddressSelected, and pushes it on the back stack with the tag "AddressFragment".
        mGateInputEt.setOnClickListener(v -> {
            mAddressFragment = new AddressFragment();
            mAddressFragment.setListener(jsonObject -> onAddressSelected(jsonObject));
            mActivity.getPalCommonActivityMethods().beginTransaction(mAddressFragment, true, "AddressFragment");
        });

        // Open the address picker right away the first time the screen is shown
        if (mAddressFragment == null && !isAddressSelected)
            mGateInputEt.callOnClick();

        Button addNewDeviceButton = view.findViewById(R.id.addNewGateNextButton);
        addNewDeviceButton.setText(mTranslationManager.getTranslationString("done"));
        addNewDeviceButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {
                goToNextStep();
            }
        });

        // The observer is registered before the status is set to 0. Once the view is started, that
        // 0 hides any animation still visible on the activity view and replaces a value left by an
        // earlier view.
        handleAddGateLoadStatus();

        mAddGateStatus.setValue(0);
    }

    @Override
    public boolean validateField() {
        // Only checks that the address field has text. When it is empty, the error goes on the
        // wrapper and the method returns false.
        if (mGateInputEt.getText() == null || TextUtils.isEmpty(mGateInputEt.getText().toString())) {
            mGateInputWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
            return false;
        } else {
            mGateInputWrapper.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Show a Lottie animation on the view (scaled down on the root view)
     *
     * @param animationComposition A prepared animation composition
     */
    private void showLoadingAnimation(LottieComposition animationComposition) {
        // At 0.7 scale with infinite repeat, the loading animation runs until a later status
        // pauses it.
        mAddGateLoadingAnim.setScaleX(0.7f);
        mAddGateLoadingAnim.setScaleY(0.7f);

        mAddGateLoadingAnim.setComposition(animationComposition);
        mAddGateLoadingAnim.setVisibility(View.VISIBLE);
        mAddGateLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
        mAddGateLoadingAnim.playAnimation();
    }


    /**
     * Show a Lottie animation visually ON TOP of another view (scaled down)
     *
     * @param animationComposition A prepared animation composition
     */
    private void showSmallAnimation(LottieComposition animationComposition) {
        mAddGateLoadingAnim.setScaleX(0.3f);
        mAddGateLoadingAnim.setScaleY(0.3f);
        // A repeat count of 0 plays the failure animation one time.
        mAddGateLoadingAnim.setRepeatCount(0);
        mAddGateLoadingAnim.setVisibility(View.VISIBLE);
        mAddGateLoadingAnim.setComposition(animationComposition);
        mAddGateLoadingAnim.playAnimation();
    }

    private void finishAddingGate() {
        // The activity receives the translated "device_added" text and the success snackbar type
        // together with the back-stack pop.
        mActivity.getPalCommonActivityMethods().popBackStackInclusive(mTranslationManager.getTranslationString("device_added"), SnackBarUtils.SnackBarType.SuccessSnackBar);
    }

    /**
     * Animations utils
     */
    private void handleAddGateLoadStatus() {
        // Status: 0 and 2 hide the animation, 1 loading, 3 added, 4 failed
        mAddGateStatus.observe(getViewLifecycleOwner(), integer -> {
            Utils.getLoadString(integer);
            switch (integer) {
                case 0:
                case 2:
                    mAddGateLoadingAnim.setVisibility(View.GONE);
                    mAddGateLoadingAnim.pauseAnimation();
                    break;
                case 1:
                    // Compositions load asynchronously from raw resources, and the animation only
                    // starts in the success listener. A load failure is dropped by
                    // ignoreLoadError, so no animation appears.
                    LottieTask<LottieComposition> loadingTask = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
                    loadingTask.addListener(comp -> showLoadingAnimation(comp));
                    loadingTask.addFailureListener(AddNewGateFragment_4::ignoreLoadError);
                    break;
                case 3:
                    mAddGateLoadingAnim.pauseAnimation();
                    mAddGateLoadingAnim.setVisibility(View.GONE);
                    finishAddingGate();
                    break;
                case 4:
                    // Pauses the loading animation only if it is still playing before the failure
                    // composition loads.
                    if (mAddGateLoadingAnim.isAnimating())
                        mAddGateLoadingAnim.pauseAnimation();
                    LottieTask<LottieComposition> failedTask = LottieCompositionFactory.fromRawRes(mActivity, R.raw.failed);
                    failedTask.addListener(comp -> showSmallAnimation(comp));
                    failedTask.addFailureListener(AddNewGateFragment_4::ignoreError);
                default:
            }
        });
    }


    /**
     * Drops the error from loading the failure animation; the status has already been handled,
     * just without an animation.
     */
    private static void ignoreError(Throwable throwable) {
    }

    /**
     * Drops the error from loading the loading animation.
     */
    private static void ignoreLoadError(Throwable throwable) {
    }


    /**
     * Reads "name" and "place_id" from the picker result into a two-key map that becomes the
     * device's address. If either key is missing, a JSONException is thrown before setAddress
     * runs. The device and the field then keep their old values, the picker stays open, and the
     * exception is recorded in Crashlytics with the stored userId as a custom key.
     */
    private void onAddressSelected(JSONObject jsonObject) {
        try {
            Utils.hideSoftKeyboard(mActivity);
            HashMap<String, String> mAddressMap = new HashMap<>();
            mAddressMap.put("name", jsonObject.getString("name"));
            mAddressMap.put("place_id", jsonObject.getString("place_id"));

            mDeviceToAdd.setAddress(mAddressMap);
            isAddressSelected = true;
            // Going back closes the address picker and shows this step again; it was only hidden
            // under the picker, so onResume does not run and the chosen name is set here.
            mGateInputEt.setText(mAddressMap.get("name"));
            mActivity.onBackPressed();
        } catch (JSONException je) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(je);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
