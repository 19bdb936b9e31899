/*
 * Shows and edits one user's settings for a single device, which arrives as the "device"
 * Parcelable argument: its display name, icon and color, notifications, the assistant verification
 * method, plus links to manager options, the auto-open map and removing oneself from the device.
 * Name, notification and assistant edits each send a user-app-settings request through
 * ConnectionManager. On success the change is written into mDevice and the local database; on
 * failure the control is put back. One status LiveData (0, 1, 3, 4) drives the shared loading
 * animation and screen lock around those requests. Icon and color come back from a separately
 * pushed picker through an activity-scoped view model, and many choices depend on whether
 * Utils.isInSecondRelaySetting treats the device id as the second output.
 */
package com.dormetor.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.CustomDialogBuilder;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.GateIconPickerSharedViewModel;
import com.dormetor.app.view.models.GateIconPickerViewModelFactory;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

/**
 * Must be hosted by DeviceScanActivity, because onViewCreated casts the activity to it. It also
 * needs a "device" argument, since assignViews and most setup methods dereference mDevice without
 * a null check.
 */
public class GateOptionsFragment extends Fragment {
    /**
     * Its three radio buttons are given ids 0, 1 and 2 in assignViews, so check() and
     * getCheckedRadioButtonId() work directly in method codes.
     */
    private RadioGroup mGoogleAssistantAuthRadioGroup;
    private RadioButton mGoogleAssistantPinAuthRadio;
    private RadioButton mGoogleAssistantNoAuthRadio;
    private RadioButton mGoogleAssistantConfirmationRadio;

    /**
     * Chip text captured just before a rename request, so onFailed can put that text back on the
     * chip.
     */
    private String mCurrentDisplayName;
    private ConstraintLayout mGateOptionsRootCl;
    private ConstraintLayout mGateOptionManagerCl;
    private ConstraintLayout mGateOptionNotificationsCl;
    private ConstraintLayout mGateGoogleAssistantUserVerificationCl;
    private ConstraintLayout mGateMapCl;
    private ImageView mGateImage;
    private ImageView mGateImageBackground;
    private TextView mManagerOptionsTv;
    private ImageView mManagerOptionsIv;
    private ImageView mGateOptionsManagerArrow;
    private TextView mMapTv;
    private ImageView mMapIv;
    private ImageView mGateOptionsMapArrow;
    private TextView mGateIdText;
    private TextView mGateNameTitle;
    private TextView mGateName;
    private TextView mNotificationsTv;
    private TextView mGoogleAssistantAuthTv;
    private SwitchCompat mNotificationsSw;
    private Chip mGateOptionsEditDeviceNameChip;
    private ConstraintLayout mGateOptionsRemoveMeCl;
    private ImageView mRemoveMeIv;
    private TextView mRemoveMeTv;
    private ImageView mEditGateIcon;
    /**
     * Set only in onViewCreated and used for windows, fragment transactions, dialogs and the
     * shared activity helpers.
     */
    private DeviceScanActivity mActivity;
    /**
     * Changed in place when a save succeeds (names, icon, color, challenge), and passed as-is to
     * the manager and map fragments.
     */
    private Device mDevice;

    /**
     * Read from the app's private preferences under "phoneNumber"; it is the user sent to the icon
     * picker, child fragments and the remove-user request. It may be null if that key was never
     * stored.
     */
    private String mUserId;
    private IPalSnackBar mPalSnackBar;
    private TranslationManager mTranslationManager;
    /**
     * Every request adds its subscription here through onSubscribed. clear() in onDestroyView
     * disposes the pending ones but leaves the container usable for the next view.
     */
    private final CompositeDisposable gatesOptionFragmentCompositeDisposable = new CompositeDisposable();
    /**
     * Found on the activity rather than in this fragment's layout, so this view outlives the
     * fragment's view and is shared with other screens.
     */
    private LottieAnimationView mGateSaveAnimation;
    /**
     * Only 0, 1, 3 and 4 are ever set. handleSaveStatus switches on the unboxed value, so it must
     * never be set to null.
     */
    private final MutableLiveData<Integer> mGatesSaveStatus = new MutableLiveData<>();
    /**
     * Activity-scoped, so its LiveData values outlive this fragment's view; that is why
     * onDestroyView nulls them.
     */
    private GateIconPickerSharedViewModel mModel;
    /**
     * Resource id and color string of the current output, refreshed by setIconAndColor and read by
     * openIconPicker. It must be set before the edit icon can be tapped.
     */
    private Pair<Integer, String> mIconColorPair;
    /**
     * Holds a name that passed validation; the observer registered in setObservers turns each
     * non-empty value into a rename request.
     */
    MutableLiveData<String> mNewDeviceName = new MutableLiveData<>();

    /**
     * Radio id (0 = no challenge, 1 = PIN, 2 = confirmation) of the last method the server
     * accepted. Radio listeners compare against it, and the restore methods re-check it.
     */
    private Integer mCurrentGoogleAssistantAuthMethod;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing pending requests here keeps their callbacks from touching views that no longer
        // exist.
        if (!gatesOptionFragmentCompositeDisposable.isDisposed()) {
            gatesOptionFragmentCompositeDisposable.clear();
        }
        // LiveData hands its latest value to each new observer. Without these resets, the next
        // view would re-apply a stale icon, color or saved pair, and a stale name would fire
        // another rename. The observers treat null as a no-op.
        mModel.setIcon(null);
        mModel.setSave(null);
        mModel.setColor(null);
        mModel.setIconToCurrent(null);
        mNewDeviceName.setValue(null);
        // The loading animation view belongs to the activity, not to this fragment's layout, so it
        // is cleared here explicitly. A save still in progress is dropped with the view, so the
        // window lock and dim it set are lifted here too.
        if (mGateSaveAnimation != null && mGateSaveAnimation.getComposition() != null) {
            mGateSaveAnimation.clearAnimation();
        }
        if (Integer.valueOf(1).equals(mGatesSaveStatus.getValue())) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mActivity.getWindow().getDecorView().setAlpha(1.0F);
            if (mGateSaveAnimation != null) {
                mGateSaveAnimation.pauseAnimation();
                mGateSaveAnimation.setVisibility(View.GONE);
            }
            // Puts the status back to idle to match the lock and dim that were just lifted.
            mGatesSaveStatus.setValue(0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gate_options, container, false);
    }

    /**
     * The order matters. The activity, model and device come first. assignViews must run before
     * any method that touches a view. setIconAndColor must run before setEditGateNameAndIcon makes
     * the picker reachable. setViews sets the switch before its listener is attached. Observers
     * are registered before the initial idle status is posted.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Throws ClassCastException if the host is any other activity.
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            // Any fragment of the same activity that asks for this class through the provider gets
            // this same instance; the icon, color and save values observed in setObservers arrive
            // through it.
            mModel = new ViewModelProvider(mActivity, new GateIconPickerViewModelFactory()).get(GateIconPickerSharedViewModel.class);
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDevice = bundle.getParcelable("device");
        }
        // The user id is needed by the icon picker, the child fragments and removeUser.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("Dormetor", Context.MODE_PRIVATE);
        mUserId = sharedPreferences.getString("phoneNumber", null);
        initToolbar();
        initSnackBar();
        initFab();
        assignViews(view);
        setViews();
        setIconAndColor();
        setAdminView();
        setMapView();
        setNotificationsView();
        setGoogleAssistantView();
        setOnClickViews();
        setObservers();
        setEditGateNameAndIcon();
        // The first status reaches handleSaveStatus as 0 and only hides the shared loading
        // animation.
        mGatesSaveStatus.setValue(0);
        // Initialize all the views
        // that can be changed by the connectivity state
        mActivity.getPalCommonActivityMethods()
                .onConnectivityChangeViewHandle(false,
                mManagerOptionsTv,
                mManagerOptionsIv,
                mGateOptionsManagerArrow,
                mMapTv,
                mMapIv,
                mGateOptionsMapArrow,
                mNotificationsSw,
                mRemoveMeIv,
                mRemoveMeTv,
                mEditGateIcon,
                mGateOptionsEditDeviceNameChip,
                mGoogleAssistantAuthRadioGroup);
        // Re-runs the same enable/disable handling as the call above each time the activity
        // reports a connectivity change, for as long as this view lives.
        mActivity.getPalCommonActivityMethods()
                .getConnectionObservable()
                .observe(getViewLifecycleOwner(), this::handleOnViewConnectivity);
        // check if there is any message to show
        mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
    }

    private void assignViews(View view) {
        // Looked up on the activity, because the loading animation is not part of
        // fragment_gate_options.
        mGateSaveAnimation = mActivity.findViewById(R.id.loadingAnim);
        mGateOptionsRootCl = view.findViewById(R.id.gateOptionsRootCl);
        mGateOptionManagerCl = view.findViewById(R.id.gateOptionsManagerCl);
        mGateOptionNotificationsCl = view.findViewById(R.id.gateOptionsNotificationCl);
        mGateGoogleAssistantUserVerificationCl = view.findViewById(R.id.gateOptionsGoogleAuthCl);
        mGateOptionsRemoveMeCl = view.findViewById(R.id.gateOptionsRemoveMeCl);
        mGateImage = view.findViewById(R.id.gateOptionsGateIv);
        mGateImageBackground = view.findViewById(R.id.gateOptionsGateBackgroundIv);
        mManagerOptionsTv = view.findViewById(R.id.gateOptionsManagerTv);
        mManagerOptionsIv = view.findViewById(R.id.gateOptionsManagerIv);
        mGateOptionsManagerArrow = view.findViewById(R.id.gateOptionsManagerArrow);
        mGateMapCl = view.findViewById(R.id.gateOptionsMapCl);
        mMapTv = view.findViewById(R.id.gateOptionsMapTv);
        mMapIv = view.findViewById(R.id.gateOptionsMapIv);
        mGateOptionsMapArrow = view.findViewById(R.id.gateOptionsMapArrow);
        mGateIdText = view.findViewById(R.id.gateOptionsDeviceIdTv);
        mGateNameTitle = view.findViewById(R.id.gateOptionsDeviceNameTitleTv);
        mGateName = view.findViewById(R.id.gateOptionsDeviceNameTv);
        mNotificationsTv = view.findViewById(R.id.gateOptionsNotificationsTv);
        mNotificationsSw = view.findViewById(R.id.gateOptionsNotificationsSw);
        mGateOptionsEditDeviceNameChip = view.findViewById(R.id.gateOptionsEditDeviceNameChip);
        mRemoveMeTv = view.findViewById(R.id.gateOptionsRemoveMeTv);
        mRemoveMeIv = view.findViewById(R.id.gateOptionsRemoveMeIv);
        mEditGateIcon = view.findViewById(R.id.ivEditGateIconAndColor);
        TextView gateId = view.findViewById(R.id.gateOptionsDeviceIdNumberTv);
        // The device id is shown as-is; the translated label for it is set separately in setViews.
        gateId.setText(mDevice.getId());
        mGoogleAssistantAuthTv = view.findViewById(R.id.gateOptionsGoogleAuthTv);
        mGoogleAssistantAuthRadioGroup = view.findViewById(R.id.googleAssistantRadioGroup);
        mGoogleAssistantNoAuthRadio = view.findViewById(R.id.googleAssistantNoAuthRb);
        mGoogleAssistantPinAuthRadio = view.findViewById(R.id.googleAssistantPinAuthRb);
        mGoogleAssistantConfirmationRadio = view.findViewById(R.id.googleAssistantConfirmationRb);
        // Renumbering the buttons makes the checked id equal the method code. For example, a
        // stored "pinNeeded:…" maps to 1 and selects the PIN button via check(1).
        mGoogleAssistantNoAuthRadio.setId(0);
        mGoogleAssistantPinAuthRadio.setId(1);
        mGoogleAssistantConfirmationRadio.setId(2);
    }

    /**
     * Backs the name field's end icon. It fills the field with the output's own name (name1, or
     * name2 for the second output), not the custom display name the chip shows.
     */
    private void resetNameToCurrent(EditText editText, View v) {
        String outputName;
        if (Utils.isInSecondRelaySetting(mDevice.getId())) {
            outputName = mDevice.getName2();
        } else {
            outputName = mDevice.getName1();
        }
        editText.setText(outputName);
    }

    /**
     * The field starts with the chip text. The positive button is given a null listener and
     * rebound after show(), because a builder-set listener always dismisses the dialog; this way
     * validateAndSaveName alone decides when it closes. The buttons can be fetched only after
     * show().
     */
    private void changeDeviceNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        builder.setTitle(mTranslationManager.getTranslationString("add_device_name"));
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_change_device_name, (ViewGroup) getView(), false);
        EditText changeDeviceNameEditText = view.findViewById(R.id.editDeviceNameInput);
        changeDeviceNameEditText.setText(mGateOptionsEditDeviceNameChip.getText());
        builder.setView(view);
        TextInputLayout deviceNameTextInputLayout = view.findViewById(R.id.editDeviceNameTf);
        deviceNameTextInputLayout.setHint(mTranslationManager.getTranslationString("name"));
        deviceNameTextInputLayout.setGravity(GravityCompat.START);
        deviceNameTextInputLayout.setEndIconOnClickListener(view1 -> resetNameToCurrent(changeDeviceNameEditText, view1));
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        okButton.setBackgroundColor(Color.TRANSPARENT);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);
        okButton.setOnClickListener(v -> validateAndSaveName(changeDeviceNameEditText, deviceNameTextInputLayout, alertDialog, v));
    }

    private void initFab() {
        PalFab mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(0);
    }

    // Method to init snack bar
    private void initSnackBar() {
        // The field survives on the fragment instance, so a recreated view reuses the existing
        // snack bar.
        if (mPalSnackBar != null) return;
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    // Method to init toolbar
    private void initToolbar() {
        IPalToolbar mPalToolbar = new PalToolbar(mActivity);
        if (mActivity != null) {
            mPalToolbar.hideToolbarRightImageViewButton();
            mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("settings"));
            mPalToolbar.setToolbarState(2);
        }
    }

    /**
     * Accepts 1 to 50 characters. An empty field, or one of 51 characters, sets the error and
     * leaves the dialog open. "Front gate" (10 characters) clears any earlier error, closes the
     * dialog and hands the text to mNewDeviceName, whose observer sends the rename.
     */
    private void validateAndSaveName(EditText changeDeviceNameEditText, TextInputLayout deviceNameTextInputLayout, AlertDialog alertDialog, View buttonView) {
        boolean showError = false;
        if (changeDeviceNameEditText.getText().toString().length() == 0 || changeDeviceNameEditText.getText().toString().length() > 50) {
            deviceNameTextInputLayout.setError(mTranslationManager.getTranslationString("device_name_error"));
            showError = true;
        } else {
            deviceNameTextInputLayout.setErrorEnabled(false);
        }
        if (!showError) {
            alertDialog.dismiss();
            changeDeviceNameEditText.getText().toString();
            mNewDeviceName.setValue(changeDeviceNameEditText.getText().toString());
        }
    }

    /**
     * Builds the confirmation question with an output suffix. If the device has two outputs the
     * suffix names both output labels; otherwise it names the second or first, depending on the
     * id. The message reads like "<question> <id> (<output label>)?", and the dialog title is the
     * "warning" string.
     */
    private void handleRemoveMeClick(View view) {
        String title;
        String deviceType;
        if (DataBaseManager.getInstance().twoOutputsPresent(mDevice.getId())) {
            deviceType = " (" + mTranslationManager.getTranslationString("output_1") +
                    " & " + mTranslationManager.getTranslationString("output_2") + ")";
        } else {
            deviceType = Utils.isInSecondRelaySetting(mDevice.getId()) ?
                    " (" + mTranslationManager.getTranslationString("output_2") + ")" :
                    " (" + mTranslationManager.getTranslationString("output_1") + ")";
        }
        title = mTranslationManager.getTranslationString("are_u_sure_device_remove_self")
                + " " + mDevice.getId() + deviceType + "?";
        removeUserFromDevice(mTranslationManager.getTranslationString("warning"), title);
    }

    private void setOnClickViews() {
        // The text and the icon share one listener, so either opens the same confirmation.
        View.OnClickListener onClickListener = this::handleRemoveMeClick;
        mRemoveMeTv.setOnClickListener(onClickListener);
        mRemoveMeIv.setOnClickListener(onClickListener);
    }

    /**
     * All observers are bound to the view lifecycle, so they are removed when the view is
     * destroyed and registered again with the next view. Color tints the background, icon previews
     * a drawable, save stores the chosen pair, and iconToCurrent restores a resource image.
     */
    private void setObservers() {
        mGatesSaveStatus.observe(getViewLifecycleOwner(), this::handleSaveStatus);
        mNewDeviceName.observe(getViewLifecycleOwner(), this::handleNewDeviceName);
        mModel.getColor().observe(
                getViewLifecycleOwner(),
                this::applyIconTint);
        mModel.getIcon().observe(
                getViewLifecycleOwner(),
                this::applyGateImageDrawable);
        mModel.getSave().observe(
                getViewLifecycleOwner(),
                this::handleIconColorPair);
        mModel.getIconToCurrent().observe(getViewLifecycleOwner(), this::applyGateImageRes);
    }

    private void applyGateImageDrawable(Drawable drawable) {
        // A null value comes from the reset in onDestroyView and leaves the current image alone.
        if (drawable != null) {
            mGateImage.setImageDrawable(drawable);
        }
    }

    /**
     * With SRC_ATOP, the color paints only the background image's non-transparent pixels, so its
     * shape is kept while its color changes. Null is ignored for the same reset reason as the
     * drawable.
     */
    private void applyIconTint(Integer color) {
        if (color != null) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mGateImageBackground.setColorFilter(porterDuffColorFilter);
        }
    }

    /**
     * Runs when the picker delivers a saved pair (icon name, color string). It always brings back
     * the edit icon and the remove-me click that openIconPicker took away. A non-null pair is
     * stored on the matching output of mDevice, then setIconAndColor redraws from it and refreshes
     * mIconColorPair for the next picker launch.
     */
    private void handleIconColorPair(Pair<String, String> iconColorPair) {
        mEditGateIcon.setVisibility(View.VISIBLE);
        mRemoveMeTv.setClickable(true);
        if (iconColorPair != null) {
            if (Utils.isInSecondRelaySetting(mDevice.getId())) {
                mDevice.setOutput2Icon(iconColorPair.first);
                mDevice.setOutput2Color(iconColorPair.second);
            } else {
                mDevice.setOutput1Icon(iconColorPair.first);
                mDevice.setOutput1Color(iconColorPair.second);
            }
            setIconAndColor();
        }
    }

    /**
     * Restores the controls that openIconPicker disabled, then shows the given drawable resource
     * when one is sent.
     */
    private void applyGateImageRes(Integer resId) {
        mEditGateIcon.setVisibility(View.VISIBLE);
        mRemoveMeTv.setClickable(true);
        if (resId != null) {
            mGateImage.setImageResource(resId);
        }
    }

    /**
     * Ignores the null that onDestroyView posts and any empty value. The request key depends on
     * the output, e.g. {"customName2": "Back gate"} for a second output. The chip is changed only
     * after the server accepts the name.
     */
    private void handleNewDeviceName(String newDeviceName) {
        if (mNewDeviceName != null && mNewDeviceName.getValue() != null && !mNewDeviceName.getValue().equals("")) {
            mCurrentDisplayName = mGateOptionsEditDeviceNameChip.getText().toString();
            HashMap<String, Object> bodyParams = new HashMap<>();
            if (Utils.isInSecondRelaySetting(mDevice.getId())) {
                bodyParams.put("customName2", newDeviceName);
            } else {
                bodyParams.put("customName1", newDeviceName);
            }
            mGatesSaveStatus.setValue(1);
            // The server gets the normalized id, while the local database row is matched on the
            // raw id.
            ConnectionManager.getInstance().deviceUpdateUserAppSettings(
                    MainApplication.applicationContext,
                    Utils.deviceIdNormalizer(mDevice.getId()),
                    bodyParams,
                    new Response() {
                        @Override
                        public void onSubscribed(Disposable disposable) {
                            gatesOptionFragmentCompositeDisposable.add(disposable);
                        }

                        @Override
                        public void onResponse(Object object) {
                            // The update object carries only the changed name fields, so the other
                            // stored columns are not overwritten.
                            DormeTorDevice updatedData = new DormeTorDevice();
                            if (Utils.isInSecondRelaySetting(mDevice.getId())) {
                                mDevice.setCustomName2(newDeviceName);
                                updatedData.setCustomName2(mDevice.getCustomName2());
                            } else {
                                mDevice.setCustomName1(newDeviceName);
                                updatedData.setCustomName1(mDevice.getCustomName1());
                            }
                            mDevice.setDisplayName(newDeviceName);
                            updatedData.setDisplayName(mDevice.getDisplayName());
                            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(
                                            mDevice.getId()),
                                    updatedData
                            );
                            mGateOptionsEditDeviceNameChip.setText(newDeviceName);
                            mGatesSaveStatus.setValue(3);
                        }

                        @Override
                        public void onFailed(Object failureReason) {
                            // Status 4 unlocks the screen and shows the error snack bar; the chip
                            // keeps the text captured before the request.
                            mGatesSaveStatus.setValue(4);
                            mGateOptionsEditDeviceNameChip.setText(mCurrentDisplayName);
                        }
                    }
            );
        }
    }

    private void handleSaveStatus(Integer saveStatus) {
        Utils.getLoadString(saveStatus);
        // 0: idle, 1: saving, 3: saved, 4: save failed
        switch (saveStatus) {
            case 0:
                mGateSaveAnimation.setVisibility(View.GONE);
                break;
            case 1:
                // Touches are blocked and the screen dimmed before the animation appears, so
                // nothing else can be changed while the request runs.
                lockScreen(true);
                if (mGateSaveAnimation.isAnimating()) {
                    mGateSaveAnimation.pauseAnimation();
                }
                // The composition loads asynchronously; applyLoadingAnimation decides on arrival
                // whether to show it.
                LottieTask<LottieComposition> compositionLottieTask =
                        LottieCompositionFactory.fromRawRes(
                                mActivity,
                                R.raw.loading
                        );
                compositionLottieTask.addListener(this::applyLoadingAnimation);
                // loading failures are ignored
                compositionLottieTask.addFailureListener(throwable -> {
                });
                break;
            case 4:
                lockScreen(false);
                mGateSaveAnimation.setVisibility(View.GONE);
                mGateSaveAnimation.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(
                        mTranslationManager.getTranslationString("operation_failed"),
                        SnackBarUtils.SnackBarType.ErrorSnackBar
                );
                break;
            case 3:
                lockScreen(false);
                if (mGateSaveAnimation.isAnimating()) {
                    mGateSaveAnimation.pauseAnimation();
                }
                mGateSaveAnimation.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The composition can arrive after the request has already finished. The status check keeps a
     * looping animation from appearing once the status has moved on to 3 or 4.
     */
    private void applyLoadingAnimation(LottieComposition composition) {
        if (!Integer.valueOf(1).equals(mGatesSaveStatus.getValue())) {
            return;
        }
        mGateSaveAnimation.setScaleX(0.7F);
        mGateSaveAnimation.setScaleY(0.7F);
        mGateSaveAnimation.setSpeed(1);
        // The animation view is the activity's, so listeners other screens attached to it are
        // dropped before it is reused here.
        mGateSaveAnimation.removeAllAnimatorListeners();
        mGateSaveAnimation.setComposition(composition);
        mGateSaveAnimation.setVisibility(View.VISIBLE);
        // It loops until status 3 or 4, or onDestroyView, pauses and hides it.
        mGateSaveAnimation.setRepeatCount(LottieDrawable.INFINITE);
        mGateSaveAnimation.playAnimation();
    }

    // Blocks touches and dims the screen while saving
    private void lockScreen(boolean lock) {
        if (lock) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        // getRootView() climbs to the top of the attached view tree, so the whole window dims, not
        // just this fragment's layout.
        mGateOptionsRootCl.getRootView().setAlpha(lock ? 0.7F : 1.0F);
    }

    private void setEditGateNameAndIcon() {

        // For devices whose Utils.getDeviceType is 2, both icon and name editing are removed.
        // INVISIBLE keeps the icon's space in the layout, and the chip loses its icon and click
        // listener.
        if (Utils.getDeviceType(mDevice) == 2) {
            mEditGateIcon.setOnClickListener(null);
            mEditGateIcon.setVisibility(View.INVISIBLE);
            mGateOptionsEditDeviceNameChip.setOnClickListener(null);
            mGateOptionsEditDeviceNameChip.setChipIcon(null);
        } else {
            View.OnClickListener onClickListener = this::openIconPicker;
            mEditGateIcon.setOnClickListener(onClickListener);
            mEditGateIcon.setVisibility(View.VISIBLE);
            mGateOptionsEditDeviceNameChip.setOnClickListener(this::openChangeNameDialog);
        }
    }

    /**
     * While the picker is open, the edit icon is hidden and the remove-me text cannot be clicked;
     * the picker's save or iconToCurrent value brings both back. The picker is added on top with
     * add() rather than replace(), so this fragment's view and observers stay alive to receive its
     * results.
     */
    private void openIconPicker(View view) {
        mEditGateIcon.setVisibility(View.GONE);
        mRemoveMeTv.setClickable(false);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager()
                .beginTransaction().setCustomAnimations(
                        R.anim.enter_from_bottom,
                        R.anim.exit_to_bottom,
                        R.anim.enter_from_bottom,
                        R.anim.exit_to_bottom
                );
        Fragment fragment = new GateIconPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", mDevice.getId());
        bundle.putString("userName", mUserId);
        bundle.putInt("gateType", Utils.getDeviceType(mDevice));
        // The icon is sent by name, converted from the resource id. It is left out when no
        // resource is known, and the color string can likewise be null.
        if (mIconColorPair.first != null) {
            bundle.putString("outputIcon", SharedUtils.getGateString(mIconColorPair.first));
        }
        bundle.putString("outputColor", mIconColorPair.second);
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.main_container, fragment, "GateIconPickerFragment")
                .addToBackStack(null).commit();
    }

    /**
     * Falls back to the barrier icon when no resource id is known. The color must be a format
     * Color.parseColor accepts, such as "#FF8800", or it throws. A null color becomes a
     * transparent SRC_ATOP tint, which leaves the background as drawn.
     */
    private void setIconAndColor() {
        mIconColorPair = Utils.getIconAndColor(mDevice);
        if (mIconColorPair.first != null) {
            mGateImage.setImageResource(mIconColorPair.first);
        } else {
            mGateImage.setImageResource(R.drawable.ic_barrier_36dp);
        }
        PorterDuffColorFilter porterDuffColorFilter =
                new PorterDuffColorFilter(mIconColorPair.second != null ? Color.parseColor(mIconColorPair.second) : Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
        mGateImageBackground.setColorFilter(porterDuffColorFilter);
    }

    private void setGoogleAssistantView() {
        // The stored selection is checked before the listeners are attached, so setting up the
        // screen does not open any warning or PIN dialog.
        if (mDevice.isGoogleAssistantActive()) {
            setGoogleAssistantMethod(Utils.isInSecondRelaySetting(mDevice.getId()) ?
                    mDevice.getOutput2GoogleAssistantChallenge() : mDevice.getOutput1GoogleAssistantChallenge());
            mGoogleAssistantNoAuthRadio.setOnCheckedChangeListener(this::handleNoAuthChecked);
            mGoogleAssistantPinAuthRadio.setOnCheckedChangeListener(this::handlePinChecked);
            mGoogleAssistantConfirmationRadio.setOnCheckedChangeListener(this::handleConfirmationChecked);
        } else {
            mGateGoogleAssistantUserVerificationCl.setVisibility(View.GONE);
        }
    }

    /**
     * Only the part before the first colon matters. For example "pinNeeded:1234" selects PIN (1),
     * and "ackNeeded" selects confirmation (2). "noChallenge" and any unknown text select no
     * challenge (0). The argument must not be null.
     */
    private void setGoogleAssistantMethod(String method) {
        String methodType = method.split(":")[0];
        switch (methodType) {
            case "noChallenge":
            default:
                mCurrentGoogleAssistantAuthMethod = 0;
                mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
                break;
            case "pinNeeded":
                mCurrentGoogleAssistantAuthMethod = 1;
                mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
                break;
            case "ackNeeded":
                mCurrentGoogleAssistantAuthMethod = 2;
                mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
                break;
        }
    }

    private void selectNoChallenge() {
        updateGoogleAssistantAuthMethod("noChallenge");
    }

    private void handleNoAuthChecked(CompoundButton btn, boolean isChecked) {
        // RadioGroup also fires for the button being unchecked, hence the isChecked test. The id
        // test ignores the re-check done by the restore methods and onFailed, which selects the
        // already-confirmed button; without it, reverting would open the dialog again.
        if (isChecked && btn.getId() != mCurrentGoogleAssistantAuthMethod) {
            showGoogleAssistantNoAuthWarning(
                    this::selectNoChallenge,
                    this::restoreNoAuthSelection);
        }
    }

    private void handlePinChecked(CompoundButton btn, boolean isChecked) {
        if (isChecked && btn.getId() != mCurrentGoogleAssistantAuthMethod) {
            // The PIN dialog hands "pinNeeded:<pin>" straight to updateGoogleAssistantAuthMethod;
            // cancelling it re-checks the previous method.
            addGoogleAssistantPin(this::updateGoogleAssistantAuthMethod,
                    this::restorePinSelection);
        }
    }

    private void selectAckNeeded() {
        updateGoogleAssistantAuthMethod("ackNeeded");
    }

    private void handleConfirmationChecked(CompoundButton btn, boolean isChecked) {
        if (isChecked && btn.getId() != mCurrentGoogleAssistantAuthMethod) {
            // Confirmation shows the same warning text as the no-challenge choice before the
            // request is sent.
            showGoogleAssistantNoAuthWarning(
                    this::selectAckNeeded,
                    this::restoreConfirmationSelection);
        }
    }

    /**
     * Re-checking the confirmed id moves the selection back after a cancelled dialog. Its own
     * listener then sees a matching id and does nothing.
     */
    private void restoreNoAuthSelection() {
        mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
    }

    private void restorePinSelection() {
        mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
    }

    private void restoreConfirmationSelection() {
        mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
    }

    /**
     * The key depends on the output. For example, choosing PIN 1234 on the first output sends
     * {"output1GoogleAssistantChallenge": "pinNeeded:1234"}. The new radio stays checked while the
     * request runs.
     */
    private void updateGoogleAssistantAuthMethod(String method) {
        HashMap<String, Object> bodyParams = new HashMap<>();
        if (Utils.isInSecondRelaySetting(mDevice.getId())) {
            bodyParams.put("output2GoogleAssistantChallenge", method);
        } else {
            bodyParams.put("output1GoogleAssistantChallenge", method);
        }
        mGatesSaveStatus.setValue(1);
        ConnectionManager.getInstance().deviceUpdateUserAppSettings(
                MainApplication.applicationContext,
                Utils.deviceIdNormalizer(mDevice.getId()),
                bodyParams,
                new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {
                        gatesOptionFragmentCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onResponse(Object object) {
                        DormeTorDevice updatedData = new DormeTorDevice();
                        boolean isSecondOutput = Utils.isInSecondRelaySetting(mDevice.getId());
                        if (isSecondOutput) {
                            updatedData.setOutput2GoogleAssistantChallenge(method);
                            mDevice.setOutput2GoogleAssistantChallenge(method);
                        } else {
                            updatedData.setOutput1GoogleAssistantChallenge(method);
                            mDevice.setOutput1GoogleAssistantChallenge(method);
                        }
                        DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(
                                        mDevice.getId()),
                                updatedData
                        );
                        // The checked radio is still the one the user picked, so it becomes the
                        // confirmed method for later comparisons.
                        mCurrentGoogleAssistantAuthMethod = mGoogleAssistantAuthRadioGroup.getCheckedRadioButtonId();
                        mGatesSaveStatus.setValue(3);
                    }

                    @Override
                    public void onFailed(Object failureReason) {
                        // Rolls the selection back to the last confirmed method before reporting
                        // the failure.
                        mGoogleAssistantAuthRadioGroup.check(mCurrentGoogleAssistantAuthMethod);
                        mGatesSaveStatus.setValue(4);
                    }
                }
        );
    }

    /**
     * Uses the same show-then-rebind positive button as the name dialog, so a short PIN keeps the
     * dialog open. dismiss() does not call the cancel listener, so the cancel button and
     * back/outside dismissal each run onCancel exactly once. It is posted to the main looper, so
     * it runs after the dialog's own callback returns.
     */
    private void addGoogleAssistantPin(Consumer<String> onConfirm, Runnable onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        builder.setTitle(mTranslationManager.getTranslationString("google_assistant_setup"));
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_google_assistant_add_pin, (ViewGroup) getView(), false);
        EditText googleAssistantPinEditText = view.findViewById(R.id.addGoogleAssistantPinInput);
        builder.setView(view);
        TextInputLayout googleAssistantPinTextInputLayout = view.findViewById(R.id.addGoogleAssistantPinTf);
        googleAssistantPinTextInputLayout.setHint(mTranslationManager.getTranslationString("google_assistant_pin_code"));
        googleAssistantPinTextInputLayout.setGravity(GravityCompat.START);
        builder.setPositiveButton(mTranslationManager.getTranslationString("save"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, which) -> {
            dialog.dismiss();
            if (onCancel != null) {
                new Handler().post(onCancel);
            }
        });
        builder.setOnCancelListener(dialog -> {
            if (onCancel != null) {
                new Handler().post(onCancel);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        okButton.setBackgroundColor(Color.TRANSPARENT);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);
        okButton.setOnClickListener(v -> validatePinAndSubmit(googleAssistantPinEditText, googleAssistantPinTextInputLayout, alertDialog, onConfirm, v));
    }

    /**
     * Requires at least 4 characters and sets no upper limit. "12" shows the error; "1234" closes
     * the dialog and passes "pinNeeded:1234" to onConfirm.
     */
    private void validatePinAndSubmit(EditText addGoogleAssistantPinEditText, TextInputLayout addGoogleAssistantPinTextInputLayout, AlertDialog alertDialog, Consumer<String> onConfirm, View buttonView) {
        boolean showError = false;
        if (addGoogleAssistantPinEditText.getText().toString().length() < 4) {
            addGoogleAssistantPinTextInputLayout.setError(mTranslationManager.getTranslationString("google_assistant_pin_error"));
            showError = true;
        } else {
            addGoogleAssistantPinTextInputLayout.setErrorEnabled(false);
        }
        if (!showError) {
            alertDialog.dismiss();
            String pinCode = addGoogleAssistantPinEditText.getText().toString();
            onConfirm.accept("pinNeeded:" + addGoogleAssistantPinEditText.getText().toString());
        }
    }

    /**
     * Cannot be dismissed by back or an outside tap. Cancel runs onNo, which restores the previous
     * radio; OK runs onYes, which sends the request.
     */
    private void showGoogleAssistantNoAuthWarning(Runnable onYes, Runnable onNo) {
        new CustomDialogBuilder(mActivity)
                .setTitle(mTranslationManager.getTranslationString("warning"))
                .setMsg(mTranslationManager.getTranslationString("google_assistant_no_auth_warning"))
                .setMsgSize(16)
                .setCancelable(false)
                .setCancelButton(false)
                .setBackOnCancel(true)
                .setNegativeButton(mTranslationManager.getTranslationString("cancel"), onNo)
                .setPositiveButton(mTranslationManager.getTranslationString("ok"), onYes)
                .createCustomDialog().show();
    }

    private void setViews() {
        // The chip shows the display name, while mGateName shows the output's own name1 or name2.
        mGateOptionsEditDeviceNameChip.setText(mDevice.getDisplayName());
        mRemoveMeTv.setText(mTranslationManager.getTranslationString("remove_me"));
        mManagerOptionsTv.setText(mTranslationManager.getTranslationString("manager_options"));
        mGateIdText.setText(mTranslationManager.getTranslationString("device_id"));
        mGateNameTitle.setText(mTranslationManager.getTranslationString("device_name"));
        mNotificationsTv.setText(mTranslationManager.getTranslationString("notifications"));
        mMapTv.setText(mTranslationManager.getTranslationString("auto_open"));
        mGateName.setText(Utils.isInSecondRelaySetting(mDevice.getId()) ? mDevice.getName2() : mDevice.getName1());
        mRemoveMeTv.setTextColor(Color.RED);
        // A null notifications value shows as off. The switch has no listener yet at this point,
        // so setting it sends no request.
        mNotificationsSw.setChecked(
                mDevice.getNotifications() != null ? mDevice.getNotifications() : false
        );
        mGoogleAssistantAuthTv.setText(mTranslationManager.getTranslationString("google_assistant_user_verification"));
    }

    private void enableNotificationsSwitch() {
        mNotificationsSw.setClickable(true);
    }

    /**
     * The switch is made unclickable for 1000 ms after each toggle, which limits how fast requests
     * can follow one another. The body is just {"notifications": true|false}.
     */
    private void handleNotificationsChecked(CompoundButton compoundButton, boolean isChecked) {
        if (getView() != null) {
            mNotificationsSw.setClickable(false);
            getView().postDelayed(this::enableNotificationsSwitch, 1000);
        }
        HashMap<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("notifications", isChecked);
        mGatesSaveStatus.setValue(1);
        ConnectionManager.getInstance().deviceUpdateUserAppSettings(
                MainApplication.applicationContext,
                Utils.deviceIdNormalizer(mDevice.getId()),
                bodyParams,
                new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {
                        gatesOptionFragmentCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onResponse(Object object) {
                        DormeTorDevice updatedData = new DormeTorDevice();
                        updatedData.setIsNotifications(isChecked);
                        // With two outputs, the LIKE match "<normalized id>%" updates every row
                        // whose id starts with the normalized id, so both outputs' rows change.
                        // Otherwise only the exact row changes.
                        if (DataBaseManager.getInstance().twoOutputsPresent(mDevice.getId())) {
                            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.like(
                                            Utils.deviceIdNormalizer(
                                                    mDevice.getId()
                                            ) + "%"),
                                    updatedData
                            );
                        } else {
                            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(
                                            mDevice.getId()),
                                    updatedData
                            );
                        }
                        mGatesSaveStatus.setValue(3);
                    }

                    @Override
                    public void onFailed(Object failureReason) {
                        mGatesSaveStatus.setValue(4);
                        // The listener is detached while the switch is flipped back, so the revert
                        // does not send a request of its own; it is then attached again.
                        mNotificationsSw.setOnCheckedChangeListener(null);
                        mNotificationsSw.setChecked(!isChecked);
                        mNotificationsSw.setOnCheckedChangeListener(GateOptionsFragment.this::handleNotificationsChecked);
                    }
                }
        );
    }

    private void setNotificationsView() {
        // Only devices the serial check marks as network based show the notifications row; for the
        // rest it is hidden.
        if (Utils.isNetworkBasedDeviceBySerial(mDevice.getId())) {
            mNotificationsSw.setOnCheckedChangeListener(this::handleNotificationsChecked);
        } else {
            mGateOptionNotificationsCl.setVisibility(View.GONE);
        }
    }

    /**
     * The child fragment gets the same device object, the raw id and the user id.
     */
    private void loadGoogleMapFragment() {
        Fragment googleMapFragment = new GoogleMapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", mDevice.getId());
        mDevice.setId(mDevice.getId());
        bundle.putParcelable("device", mDevice);
        bundle.putString("userName", mUserId);
        googleMapFragment.setArguments(bundle);
        mActivity.getPalCommonActivityMethods().beginTransaction(
                googleMapFragment, true, "GoogleMapFragment");
    }

    private void openGoogleMap(View view) {
        loadGoogleMapFragment();
    }

    /**
     * The row appears only when auto-open is allowed in the app preferences, the device is present
     * and Utils.is4gBtDevice accepts it. The text, icon and arrow share one click listener.
     */
    private void setMapView() {
        if (Preferences.from(mActivity)
                .isAutoOpenAllowed() && mDevice != null &&
                Utils.is4gBtDevice(mDevice)) {
            View.OnClickListener clickListener = this::openGoogleMap;
            mMapTv.setOnClickListener(clickListener);
            mMapIv.setOnClickListener(clickListener);
            mGateOptionsMapArrow.setOnClickListener(clickListener);
        } else {
            mGateMapCl.setVisibility(View.GONE);
        }
    }

    private void setAdminView() {
        // Only admins of the device see the manager row; for others it is hidden.
        if (mDevice.getAdmin()) {
            View.OnClickListener clickListener = this::openManagerOptions;
            mManagerOptionsTv.setOnClickListener(clickListener);
            mManagerOptionsIv.setOnClickListener(clickListener);
            mGateOptionsManagerArrow.setOnClickListener(clickListener);
        } else {
            mGateOptionManagerCl.setVisibility(View.GONE);
        }
    }

    private void openChangeNameDialog(View view) {
        changeDeviceNameDialog();
    }

    /**
     * Passes the device object, raw id and user id in the same form the map fragment receives.
     */
    private void openManagerOptions(View view) {
        Fragment managerOptionsFragment = new ManagerOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", mDevice.getId());
        mDevice.setId(mDevice.getId());
        bundle.putParcelable("device", mDevice);
        bundle.putString("userName", mUserId);
        managerOptionsFragment.setArguments(bundle);
        mActivity.getPalCommonActivityMethods().beginTransaction(
                managerOptionsFragment, true, "ManagerOptionsFragment");
    }

    /**
     * A check box in a custom layout gates the destructive button. The dialog cannot be cancelled
     * by back or an outside tap, and only the "back" button closes it without removing.
     */
    private void removeUserFromDevice(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        int marginTopInDp = 50;
        int marginBottomInDp = 2;
        int marginEndInDp = 50;
        int marginStartInDp = 2;

        int marginTopInPx = marginTopInDp;
        int marginBottomInPx = marginBottomInDp;
        int marginEndInPx = marginEndInDp;
        int marginStartInPx = marginStartInDp;

        LinearLayout layout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(marginTopInPx, marginStartInPx, marginEndInPx, marginBottomInPx);

        AppCompatCheckBox removeMeCheckBox = new AppCompatCheckBox(mActivity, null);
        removeMeCheckBox.setText(
                mTranslationManager.getTranslationString("remove_me") +
                        mTranslationManager.getTranslationString("from_device") + mDevice.getId());
        layout.addView(removeMeCheckBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        builder.setTitle(title);
        builder.setView(layout);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton(mTranslationManager.getTranslationString("remove_me"), this::removeUser);
        builder.setNegativeButton(mTranslationManager.getTranslationString("back"), (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The positive button starts disabled and grey, so a single tap cannot remove the user
        // before the box is checked.
        Button removeMeButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        removeMeButton.setTextColor(Color.GRAY);
        removeMeButton.setEnabled(false);
        // the remove button is enabled only while the confirmation box is checked
        removeMeCheckBox.setOnClickListener(v -> {
            CompoundButton checkBox = (AppCompatCheckBox) v;
            removeMeButton.setTextColor(checkBox.isChecked() ? Color.RED : Color.GRAY);
            removeMeButton.setEnabled(checkBox.isChecked());
        });
    }

    /**
     * A please-wait dialog covers the request instead of the save status, and both outcomes hide
     * it. On success every local output row of the device is deleted before returning with a
     * success message. On failure the activity helper turns the reason into the snack bar text.
     */
    private void removeUser(DialogInterface dialogInterface, int i) {
        mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString(
                        "remove_user"),
                mTranslationManager.getTranslationString("please_wait"));
        ConnectionManager.getInstance().deviceRemoveUserFromDevice(
                MainApplication.applicationContext,
                mDevice.getId(),
                mUserId,
                new Response() {

                    @Override
                    public void onSubscribed(Disposable disposable) {
                        gatesOptionFragmentCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onResponse(Object object) {
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                        DataBaseManager.getInstance().deleteDeviceAllOutputs(
                                mActivity,
                                mDevice.getId()
                        );
                        mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("user_removed_successfully"),
                                SnackBarUtils.SnackBarType.SuccessSnackBar);
                    }

                    @Override
                    public void onFailed(Object failureReason) {
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                        mPalSnackBar.showSnackBarWithNoAction(
                                mActivity.getPalCommonActivityMethods().handleSimpleResException(failureReason),
                                SnackBarUtils.SnackBarType.ErrorSnackBar
                        );
                    }
                }
        );
    }

    /**
     * The view list must match the one passed in onViewCreated, so the same controls get enabled
     * or disabled on every connectivity change.
     */
    private void handleOnViewConnectivity(Boolean isConnected) {
        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(
                isConnected,
                mManagerOptionsTv,
                mManagerOptionsIv,
                mGateOptionsManagerArrow,
                mMapTv,
                mMapIv,
                mGateOptionsMapArrow,
                mNotificationsSw,
                mRemoveMeIv,
                mRemoveMeTv,
                mEditGateIcon,
                mGateOptionsEditDeviceNameChip,
                mGoogleAssistantAuthRadioGroup
        );
    }

}
