/*
 * Builds the manager's edit screen for one device user. onViewCreated fills the inherited switches
 * from mUser and mDevice, shows only the options the device serial supports, and wires the delete,
 * rename and call-group controls. The toolbar and FAB switch between two modes: a details mode,
 * whose done button runs saveChanges, and a call-group picking mode tied to the motion layout's
 * end state. saveChanges and removeUserFromDb set mUserEditStatus to 1 before sending a request;
 * the request's callback later sets 3 or 4 and navigates. Every callback registers its
 * subscription in userFragmentCompositeDisposable, which onStop and onDestroyView clear.
 */
package com.dormetor.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import androidx.appcompat.app.AlertDialog;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Manager screen for one user's rights on mDevice. Saving and removal go through
 * ConnectionManager, and the results come back through the CallGroupRemoveResponse,
 * UserUpdateResponse and UserRemoveResponse callbacks, which read
 * this fragment's fields directly.
 */
public class ManagerEditUserFragment extends AbsUserFragment {
    /**
     * Package-visible so the response callbacks can add their subscriptions. It is cleared rather
     * than disposed, so it stays usable for requests made after the fragment restarts.
     */
    final CompositeDisposable userFragmentCompositeDisposable = new CompositeDisposable();
    /**
     * Shows mUser's id. The delete listener reads it at click time, and UserUpdateResponse
     * compares it with userPhoneNumber.
     */
    TextView tvEditUserId;
    String userPhoneNumber;
    IPalSnackBar mPalSnackBar;
    private IPalToolbar mPalToolbar;
    private Chip mUserNameChip;
    private IPalFab mPalFab;
    /**
     * Name returned by setUsername and used in the removal confirmation text. It is assigned after
     * the delete listener is created, which is fine because the listener reads it only when
     * clicked.
     */
    private String mDisplayName;
    /**
     * Fallback name passed to setUsername; stays empty when the argument is absent.
     */
    private String mExistUserName = "";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_user_v3, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearSubscriptions();
    }

    /**
     * Request subscriptions are disposed as soon as the fragment stops, not only when its view is
     * destroyed.
     */
    @Override
    public void onStop() {
        super.onStop();
        clearSubscriptions();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar, snackbar and FAB helpers are created once here, and later mode switches
        // reuse them.
        initToolbar(false);
        initSnackBar();
        initFab(false);
        Bundle args = this.getArguments();
        if (args != null) {
            // mUser must be present, because the lines below dereference it without a check.
            this.mUser = args.getParcelable("user");
            // The user ids are later compared with this value: in saveChanges, and in the
            // UserUpdateResponse and UserRemoveResponse callbacks, which update or delete local device data when they match.
            this.userPhoneNumber = args.getString("userName");
            this.mExistUserName = args.getString("userExistName", "");
        }
        mManagerUserMl = view.findViewById(R.id.managerEditUserMainCl);
        this.mUserNameChip = view.findViewById(R.id.managerEditUserName);
        this.tvEditUserId = view.findViewById(R.id.editUserId);

        ImageView deleteUserIv = view.findViewById(R.id.deleteUserIv);
        TextView deleteUserTv = view.findViewById(R.id.deleteUser);
        TextView userTypeTv = view.findViewById(R.id.userType);
        // Boolean.TRUE.equals treats a null admin flag as a plain user, for both the label and the
        // icon.
        userTypeTv.setText(Boolean.TRUE.equals(this.mUser.getAdmin()) ? mTranslationManager.getTranslationString("admin") : mTranslationManager.getTranslationString("user"));
        userTypeIv.setImageResource(Boolean.TRUE.equals(this.mUser.getAdmin()) ? R.drawable.ic_baseline_engineering_24 : R.drawable.ic_baseline_person_24);

        // The message is built when the button is clicked, so it uses the mDisplayName, device id
        // and id text as they are then, not as they are now.
        View.OnClickListener viewClickListener = v -> removeUserFromDb(mTranslationManager.getTranslationString("warning"),
                mTranslationManager.getTranslationString("are_u_sure_device_remove") + mDisplayName
                        + mTranslationManager.getTranslationString("from_device") + mDevice.getId() + "?",
                tvEditUserId.getText().toString(), userPhoneNumber);
        deleteUserIv.setOnClickListener(viewClickListener);
        deleteUserTv.setOnClickListener(viewClickListener);
        deleteUserTv.setText(mTranslationManager.getTranslationString("remove_user"));
        this.mDisplayName = setUsername(this.mUser, this.mUserNameChip, this.mExistUserName);

        this.tvEditUserId.setText(this.mUser.getId());
        // A null flag on mUser shows as unchecked; the same null-to-false pattern repeats for the
        // other switches.
        this.outputOne.setChecked(this.mUser.getOutput1() != null ? this.mUser.getOutput1() : false);
        this.outputOne.setEnabled(true);
        this.linkedDevice.setChecked(this.mUser.getSecondaryDevice() != null ? this.mUser.getSecondaryDevice() : false);
        // These steps depend on the device serial; each one hides its controls when the device
        // type lacks the feature.
        initGateRelays();
        initDialToOpen();
        initGateLatching();
        initLocalOnly();
        initHidden();
        initVpCallGroup(this.mUser);

        this.mUserNameChip.setOnClickListener(v -> changeUserNameDialog());
        // Each new non-null group shows its name and returns the layout, toolbar and FAB to
        // details mode; null values are ignored.
        this.mCallGroup.observe(this.getViewLifecycleOwner(), group -> {
            if (mCallGroup != null && group != null) {
                callGroupTv.setText(group.getName());
                mManagerUserMl.transitionToStart();
                initToolbar(false);
                initFab(false);
            }
        });

        // overriding values inherited from AbsUserFragment
        this.latchOutputOneSw.setChecked(this.mUser.getOutput1Latch() != null ? this.mUser.getOutput1Latch() : false);
        this.latchOutputOneSw.setEnabled(true);
        this.latchOutputTwoSw.setChecked(this.mUser.getOutput2Latch() != null ? this.mUser.getOutput2Latch() : false);
        this.latchOutputTwoSw.setEnabled(true);
        this.adminToggle.setChecked(this.mUser.getAdmin() != null ? this.mUser.getAdmin() : false);
        // getImage is a nullable Boolean, so only an explicit true starts the load.
        if (this.mUser.getImage() != null && this.mUser.getImage()) {

            // The image request carries the user id and the current session token as query
            // parameters.
            String url = SharedConstants.serverUrl("https://api1.service.example/v1/bt/user/image?id=" + this.mUser.getId() + "&bt_token=" + this.mActivity.getPalCommonActivityMethods().getUserSessionToken());
            // image loading needs an attached activity
            DeviceScanActivity activity = this.mActivity;
            if (activity == null) {
                throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
            }
            // Glide caches the fetched bitmap on disk and crops it to a circle before setting it
            // into userImage.
            Glide.with(activity).asBitmap().load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop())
                    .into(this.userImage);
        }

        // Tapping the call-group area moves the motion layout to its end state and switches the
        // toolbar and FAB into picking mode. The toolbar's back action and the group observer
        // above undo this.
        this.callGroupDummyView.setOnClickListener(v -> {
            mManagerUserMl.transitionToEnd();
            initToolbar(true);
            initFab(true);
        });
        this.mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
        handleUsersEditStatus(this.usersAnim);
        // Reset to 0 on each view creation, after status handling is attached to usersAnim;
        // requests later move it to 1 and then to 3 or 4.
        this.mUserEditStatus.setValue(0);
    }

    /**
     * Creates the FAB helper lazily. Only picking mode (show true) sets mode 1, the add-group icon
     * and the click action that calls addNewCallGroup; details mode sets mode 0.
     */
    private void initFab(boolean show) {

        if (this.mPalFab == null)
            this.mPalFab = new PalFab(mActivity);

        if (show) {
            this.mPalFab.setFabMode(1);
            this.mPalFab.setFabImageResource(R.drawable.ic_baseline_group_add_24);
            this.mPalFab.setFabActionClickListener(v -> addNewCallGroup());
        } else {
            this.mPalFab.setFabMode(0);
        }
    }

    /**
     * Dial-to-open controls appear only for network-based serials.
     */
    private void initDialToOpen() {
        this.showDialToOpenView(Utils.isNetworkBasedDeviceBySerial(this.mDevice.getId()));
    }

    private void initHidden() {
        this.showHiddenView(Utils.isVpBySerial(this.mDevice.getId()));
    }

    /**
     * Local-only appears only for 4G BT devices; otherwise its switch is forced off, so
     * saveChanges sends false.
     */
    private void initLocalOnly() {
        this.showLocalOnlyView(Utils.is4gBtDevice(this.mDevice));
    }

    /**
     * For two-relay serials, output 2 is shown and loaded from mUser, but its latch switch is
     * loaded from mDevice. onViewCreated runs this before it sets that latch again from mUser's
     * output2Latch, so mUser's value is the one that stays.
     */
    private void initGateRelays() {
        if (Utils.doesTwoRelayDevice(this.mDevice != null ? this.mDevice.getId() : ""))  {
            this.outputTwoCl.setVisibility(View.VISIBLE);
            this.outputTwo.setChecked(this.mUser.getOutput2() != null ? this.mUser.getOutput2() : false);
            this.latchOutputTwoSw.setChecked(this.mDevice.getOutput2Latch() != null ? this.mDevice.getOutput2Latch() : false);
        } else {
            this.outputTwoCl.setVisibility(View.GONE);
        }
    }

    private void initSnackBar() {
        if (this.mPalSnackBar != null)
            return;

        this.mPalSnackBar = new PalSnackBar(this.mActivity);
    }

    private void initToolbar(boolean showSpecialToolbar) {
        if (this.mPalToolbar == null)
            this.mPalToolbar = new PalToolbar(this.mActivity);

        // Both modes use toolbar state 2. Picking mode titles the call-group choice, hides both
        // right buttons, and uses the back action to leave picking. Details mode shows a done
        // image whose listener runs saveChanges.
        if (showSpecialToolbar) {
            // got to non special mode
            this.mPalToolbar.setToolbarState(2, new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    mManagerUserMl.transitionToStart();
                    initToolbar(false);
                    initFab(false);
                }
            });
            this.mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("call_group_choose"));
            this.mPalToolbar.hideToolbarRightTextViewButton();
            this.mPalToolbar.hideToolbarRightImageViewButton();
        } else {
            this.mPalToolbar.setToolbarState(2);
            this.mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("user_details"));
            this.mPalToolbar.hideToolbarRightTextViewButton();
            this.mPalToolbar.setToolbarRightImageView(R.drawable.baseline_done_24);
            this.mPalToolbar.setToolbarRightImageViewClickListener(new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    saveChanges();
                }
            });
        }
    }

    private void changeUserNameDialog() {

        // The dialog layout is inflated against the fragment's root view, so without a context or
        // view there is nothing to show.
        if (this.getContext() == null || this.getView() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_change_device_name, (ViewGroup) this.getView(), false);
        EditText editDeviceName = dialogView.findViewById(R.id.editDeviceNameInput);
        // The dialog starts from the chip's current text, which may already hold an unsaved
        // rename, not from mUser's stored name.
        editDeviceName.setText(this.mUserNameChip.getText());
        // Set the layout for the dialog
        builder.setView(dialogView);
        TextInputLayout tfEditDeviceNameTv = dialogView.findViewById(R.id.editDeviceNameTf);

        tfEditDeviceNameTv.setHint(this.mTranslationManager.getTranslationString("name"));
        tfEditDeviceNameTv.setGravity(Gravity.START);

        // end icon restores the current user name
        tfEditDeviceNameTv.setEndIconOnClickListener(v -> editDeviceName.setText(setUsername(mUser, mUserNameChip, mExistUserName)));

        // Add action buttons
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // The positive listener is attached after show(), because getButton returns the button
        // only once the dialog is shown. A builder listener would always dismiss the dialog, while
        // this one keeps it open when validation fails.
        View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        View negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setBackgroundColor(Color.TRANSPARENT);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);
        positiveButton.setOnClickListener(v -> {
            try {
                // A rejected name throws ValidationErrorException, which shows the error on the
                // field and leaves the dialog open.
                super.isNameValid(editDeviceName.getText().toString());
                tfEditDeviceNameTv.setErrorEnabled(false);
                dialog.dismiss();
                String deviceName = editDeviceName.getText().toString();
                // Only the chip changes here; nothing is sent until saveChanges reads the chip
                // text.
                this.mUserNameChip.setText(editDeviceName.getText().toString());
            } catch (ValidationErrorException exception) {
                tfEditDeviceNameTv.setError(mTranslationManager.getTranslationString("name_min_char"));
            }
        });
    }

    /**
     * Nothing is sent until OK is pressed. successCallback (UserRemoveResponse) receives both ids so it can tell
     * whether the removed entry matches userPhoneNumber.
     */
    private void removeUserFromDb(String title, String message, String userIdToDelete, String userPhoneNumber) {

        // Built before the dialog, so the OK handler sends this single callback; cancelling just
        // drops it.
        Response successCallback = new UserRemoveResponse(this, userIdToDelete, userPhoneNumber);

        AlertDialog.Builder confirmationDialogInitializer = new AlertDialog.Builder(mActivity);
        confirmationDialogInitializer.setTitle(title);
        confirmationDialogInitializer.setMessage(message);
        // Not cancelable by back or outside taps, so the dialog closes only through OK or cancel.
        confirmationDialogInitializer.setCancelable(false);
        confirmationDialogInitializer.setPositiveButton(mTranslationManager.getTranslationString("ok"), (dialog, id) -> {
            mUserEditStatus.setValue(1);
            // Call-group serials use the call-group removal, which also needs mUser's call group
            // id; other serials use the plain device removal.
            if (Utils.isVpBySerial(mDevice.getId()))
                ConnectionManager.getInstance().deviceRemoveUserFromVpDevice(MainApplication.applicationContext, mDevice.getId(), userIdToDelete, mUser.getCallGroupId(), successCallback);
            else
                ConnectionManager.getInstance().deviceRemoveUserFromDevice(MainApplication.applicationContext, mDevice.getId(), userIdToDelete, successCallback);
        });
        confirmationDialogInitializer.setNegativeButton(mTranslationManager.getTranslationString("cancel"), (dialog, id) -> dialog.cancel());

        confirmationDialogInitializer.create().show();
    }

    private void saveChanges() {
        // At least one output must be enabled. Otherwise an error snackbar is shown, and neither
        // the status nor the server changes.
        if (!(this.outputOne.isChecked() || this.outputTwo.isChecked())) {
            this.mPalSnackBar.showSnackBarWithNoAction(this.mActivity.getTranslationManager().getTranslationString("choose_one_output"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            return;
        }
        this.mUserEditStatus.setValue(1);
        boolean isCallGroupChanged = false;
        // Every save sends the full flag set read from the switches, including switches hidden for
        // this device type.
        Map<String, Object> params = new HashMap<>();
        params.put("admin", this.adminToggle.isChecked());
        params.put("id", this.mUser.getId());
        params.put("output1", this.outputOne.isChecked());
        params.put("output2", this.outputTwo.isChecked());
        params.put("dialToOpen", this.dialToOpenSwitch.isChecked());
        params.put("output1Latch", this.latchOutputOneSw.isChecked());
        params.put("output2Latch", this.latchOutputTwoSw.isChecked());
        params.put("secondaryDevice", this.linkedDevice.isChecked());
        params.put("localOnly", this.localOnlySw.isChecked());
        params.put("hidden", this.hiddenSw.isChecked());

        final String newUserName = this.mUserNameChip.getText().toString();

        try {
            super.isNameValid(newUserName);
            // The trimmed name splits at the first run of whitespace. For example, "a b c" gives
            // firstname "a" and lastname "b c", while a single word gives an empty lastname.
            String[] names = newUserName.trim().split("\\s+", 2);
            if (names.length == 1) {
                params.put("firstname", names[0]);
                params.put("lastname", "");
            } else {
                params.put("firstname", names[0]);
                params.put("lastname", names[1]);
            }

            if (Utils.isVpBySerial(this.mDevice.getId())) {
                // A group counts as changed only when one is selected and its id differs from
                // mUser's call group id. With no selection, the group fields are sent as empty
                // strings and code 0.
                isCallGroupChanged = this.mCallGroup.getValue() != null && !this.mCallGroup.getValue().get_id().equals(this.mUser.getCallGroupId());
                params.put("callGroupName", this.mCallGroup.getValue() != null ? this.mCallGroup.getValue().getName() : "");
                params.put("callGroupId", this.mCallGroup.getValue() != null ? this.mCallGroup.getValue().get_id() : "");
                params.put("code", this.mCallGroup.getValue() != null ? this.mCallGroup.getValue().getCode() : Integer.valueOf(0));
                params.put("groupDisplayNumber", (this.mCallGroup.getValue() != null ? this.mCallGroup.getValue().getGroupDisplayNumber() : ""));
            }
            // A call-group change is done in two steps: remove the user from the old group
            // (mUser's call group id), then re-add the user with params in CallGroupRemoveResponse. When the user id
            // equals userPhoneNumber, the change is refused and reported as an error.
            if (isCallGroupChanged) {
                if (!this.mUser.getId().equals(this.userPhoneNumber)) {
                    ConnectionManager.getInstance().deviceRemoveUserFromVpDevice(MainApplication.applicationContext, this.mDevice.getId(), this.mUser.getId(), this.mUser.getCallGroupId(), new CallGroupRemoveResponse(this, params));
                } else {
                    mActivity.runOnUiThread(() -> mUserEditStatus.setValue(4));
                    mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("call_group_change_error"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }
            } else {
                // Without a group change, one update request carries params. UserUpdateResponse
                // then updates local device data when the edited id matches userPhoneNumber.
                ConnectionManager.getInstance().deviceUpdateUserForDevice(MainApplication.applicationContext, this.mDevice.getId(), params, new UserUpdateResponse(this));
            }

        } catch (ValidationErrorException exception) {
            // The name check comes before both request paths, so an invalid name sends nothing.
            this.mPalSnackBar.showSnackBarWithNoAction(this.mTranslationManager.getTranslationString("name_min_char"), SnackBarUtils.SnackBarType.ErrorSnackBar);
        }
    }

    /**
     * The switch, label and icon are shown or hidden together. The switch is loaded from mUser
     * only when shown; otherwise it keeps its current state.
     */
    private void showDialToOpenView(boolean show) {
        this.dialToOpenSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
        this.tvDialToOpen.setVisibility(show ? View.VISIBLE : View.GONE);
        this.dialToOpenIv.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            this.dialToOpenSwitch.setChecked(this.mUser.getDialToOpen() != null && this.mUser.getDialToOpen());
        }
    }

    /**
     * When hidden, the switch is forced off, so saveChanges sends false for devices that lack this
     * option.
     */
    private void showHiddenView(boolean show) {
        this.hiddenIv.setVisibility(show ? View.VISIBLE : View.GONE);
        this.hiddenTv.setVisibility(show ? View.VISIBLE : View.GONE);
        this.hiddenSw.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            this.hiddenSw.setChecked(this.mUser.getHidden() != null && this.mUser.getHidden());
        } else {
            this.hiddenSw.setChecked(false);
        }
    }

    private void showLocalOnlyView(boolean show) {
        this.localOnlySw.setVisibility(show ? View.VISIBLE : View.GONE);
        this.localOnlyTv.setVisibility(show ? View.VISIBLE : View.GONE);
        this.localOnlyIv.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            this.localOnlySw.setChecked(this.mUser.getUserLocalOnly() != null && this.mUser.getUserLocalOnly());
        } else {
            this.localOnlySw.setChecked(false);
        }
    }

    /**
     * clear disposes the held subscriptions but keeps the container open for new ones, so the
     * fragment can still send requests after onStop.
     */
    private void clearSubscriptions() {
        if (!userFragmentCompositeDisposable.isDisposed())
            userFragmentCompositeDisposable.clear();
    }

    /**
     * View models created through the default factory get no creation extras from this fragment,
     * such as its arguments.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
