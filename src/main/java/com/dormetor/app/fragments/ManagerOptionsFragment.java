/*
 * Shows the manager screen for one device, taken from the fragment arguments. From it the user can
 * open the users list, open the history list, change the relay output mode, or delete the device
 * after typing its serial. Relay changes and deletion both follow the same path: a confirmation
 * dialog, a please-wait dialog, a ConnectionManager request, and a Response callback. The callback
 * updates the local database or restores the chip selection. The request subscriptions are held in
 * one CompositeDisposable, which onDestroyView disposes so no late callback reaches a destroyed
 * view.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ManagerOptionsFragment extends Fragment implements View.OnClickListener {
    private DeviceScanActivity mActivity;
    private TranslationManager mTranslationManager;
    /**
     * Collects every request subscription passed to the Response callbacks, so onDestroyView can
     * cancel all of them at once.
     */
    private final CompositeDisposable managerOptionsFragmentCompositeDisposable = new CompositeDisposable();

    private TextView mValidUntilTv, mValidUntilNumber, mUsersTv, mHistoryTv, mDeleteGateTv, relayModeTv;
    private Chip mNormallyOpenChip, mNormalChip, mNormallyClosedChip;
    private ChipGroup mRelayModeChipGroup;
    private ImageView mUsersIv, mUsersImage, mHistoryIv, mHistoryImage, mDeleteGateIv, mLockRelayModeIv;
    private ConstraintLayout mManagerOptionsRelayCl;
    private View mManagerOptionsValidUntilCl;

    /**
     * mDeviceIdComplete is used only through Utils.isInSecondRelaySetting, to choose whether relay
     * output 1 or output 2 is being edited.
     */
    private String mUserName, mDeviceIdComplete;
    private Device mDevice;
    /**
     * Holds a chip view id such as R.id.chipNormal, not a RelayModes value, because it is compared
     * directly with the ChipGroup's checked id.
     */
    private int mCurrentRelayMode;

    private IPalSnackBar mPalSnackBar;

    /**
     * These are the values lockGate switches on; SOURCE retention means the IntDef exists only for
     * lint checks on int parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RelayModes.NORMAL, RelayModes.NORMALLY_CLOSED, RelayModes.NORMALLY_OPENED})
    public @interface RelayModes {
        int NORMAL = 0;
        int NORMALLY_CLOSED = 1;
        int NORMALLY_OPENED = 2;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manager_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The cast requires the hosting activity to be a DeviceScanActivity; every later call
            // depends on it for shared helpers and translations.
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        Bundle bundle = getArguments();

        // The "device" argument is required in practice: initRelayMode, setValidUntilField and the
        // click handlers all dereference mDevice without a null check.
        if (bundle != null) {
            mDevice = bundle.getParcelable("device");
            mUserName = bundle.getString("userName");
            mDeviceIdComplete = bundle.getString("deviceId");
        }

        mUsersTv = view.findViewById(R.id.users);
        mUsersIv = view.findViewById(R.id.rightArrowUsers);
        mUsersImage = view.findViewById(R.id.managerOptionsUsersIv);
        mHistoryTv = view.findViewById(R.id.history);
        mHistoryIv = view.findViewById(R.id.rightArrowHistory);
        mHistoryImage = view.findViewById(R.id.managerOptionsHistoryIv);
        mDeleteGateTv = view.findViewById(R.id.deleteGate);
        mDeleteGateIv = view.findViewById(R.id.managerOptionsDeleteIv);
        mValidUntilTv = view.findViewById(R.id.validUntilText);
        mValidUntilNumber = view.findViewById(R.id.validUntilNumber);
        mNormallyOpenChip = view.findViewById(R.id.chipNormallyOpen);
        mNormalChip = view.findViewById(R.id.chipNormal);
        mNormallyClosedChip = view.findViewById(R.id.chipNormallyClosed);
        relayModeTv = view.findViewById(R.id.relayMode);
        mLockRelayModeIv = view.findViewById(R.id.managerOptionsRelayIv);
        mManagerOptionsRelayCl = view.findViewById(R.id.managerOptionsRelayCl);
        mManagerOptionsValidUntilCl = view.findViewById(R.id.managerOptionsValidUntilCl);

        // The snackbar must exist before any request callback can report an error, and
        // initRelayMode needs the chip fields that were just looked up.
        initToolbar();
        initSnackBar();
        initFab();
        initRelayMode(view);
        setValidUntilField();

        //set view click listeners
        mUsersTv.setOnClickListener(this);
        mUsersIv.setOnClickListener(this);
        mUsersImage.setOnClickListener(this);
        mHistoryTv.setOnClickListener(this);
        mHistoryIv.setOnClickListener(this);
        mHistoryImage.setOnClickListener(this);
        mDeleteGateTv.setOnClickListener(this);
        mDeleteGateIv.setOnClickListener(this);

        //check network connectivity change
        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(Boolean.FALSE, mUsersTv, mUsersIv, mUsersImage, mHistoryTv, mHistoryIv, mHistoryImage, mDeleteGateTv, mDeleteGateIv, relayModeTv, mLockRelayModeIv, mNormallyClosedChip, mNormalChip, mNormallyOpenChip);
        // Observing with the view lifecycle owner stops updates when the view is destroyed; each
        // later connectivity value is passed to the same view-handling helper used above.
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), this::handleConnectivityChanged);

        //translation
        mUsersTv.setText(mTranslationManager.getTranslationString("users"));
        mHistoryTv.setText(mTranslationManager.getTranslationString("history"));
        mDeleteGateTv.setText(mTranslationManager.getTranslationString("delete_device"));

        // Lets the activity show a snackbar that a fragment closed earlier left pending.
        mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
    }

    /**
     * Passes the same view list as the initial call, so one helper applies the connectivity state
     * to every clickable row and to the relay chips.
     */
    private void handleConnectivityChanged(Boolean connected) {
        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(connected, mUsersTv, mUsersIv, mUsersImage, mHistoryTv, mHistoryIv, mHistoryImage, mDeleteGateTv, mDeleteGateIv, relayModeTv, mLockRelayModeIv, mNormallyClosedChip, mNormalChip, mNormallyOpenChip);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels in-flight lock or delete requests, so their callbacks never run against views
        // that no longer exist.
        if (!managerOptionsFragmentCompositeDisposable.isDisposed()) managerOptionsFragmentCompositeDisposable.dispose();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Each row has three tappable views (text, arrow and icon) that lead to the same
        // destination.
        if (id == R.id.rightArrowUsers || id == R.id.users || id == R.id.managerOptionsUsersIv) {
            UsersFragment usersFragment = new UsersFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("device", mDevice);
            bundle.putString("userName", mUserName);
            usersFragment.setArguments(bundle);
            mActivity.getPalCommonActivityMethods().beginTransaction(usersFragment, true, "UsersFragment");
        } else if (id == R.id.rightArrowHistory || id == R.id.history || id == R.id.managerOptionsHistoryIv) {
            HistoryFragment historyFragment = new HistoryFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("device", mDevice);
            historyFragment.setArguments(bundle);
            mActivity.getPalCommonActivityMethods().beginTransaction(historyFragment, true, "HistoryFragment");
        } else if (id == R.id.deleteGate || id == R.id.managerOptionsDeleteIv) {
            // If name2 is set, the label joins both names; for example, "Front" and "Back" give
            // "Front & Back". Otherwise it is name1 alone.
            String deviceName = !TextUtils.isEmpty(mDevice.getName2()) ? mDevice.getName1() + " & " + mDevice.getName2() : mDevice.getName1();

            // The message puts the label and the device id in parentheses between two translated
            // strings, so the user can see which serial to type in the dialog.
            deleteGate(mTranslationManager.getTranslationString("warning"), mTranslationManager.getTranslationString("are_u_sure_device_delete") + deviceName + " (" + mDevice.getId() + ")" +  " ? " + mTranslationManager.getTranslationString("all_active_users_removed"));
        }
    }

    private void initFab() {
        final PalFab mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(0);
    }

    private void initRelayMode(View view) {
        mRelayModeChipGroup = view.findViewById(R.id.relayChipGroup);

        // Relay mode is offered only for devices that Utils recognises as network-based by serial;
        // for others the whole relay section is hidden, and no listener is installed.
        if (!Utils.isNetworkBasedDeviceBySerial(mDevice.getId())) {
            mManagerOptionsRelayCl.setVisibility(View.GONE);
            return;
        }

        // Derived from the device's stored disabled and latch flags for the selected output.
        mCurrentRelayMode = getCurrentRelayMode();

        // The chip texts come from string resources, and handleRelayModeChecked compares against
        // those same resources to map a chip back to a mode.
        mNormallyClosedChip.setText(R.string.normally_closed);
        mNormalChip.setText(R.string.normal);
        mNormallyOpenChip.setText(R.string.normally_open);

        // Setting the initial check happens before the listener is attached, so it does not open a
        // lock dialog.
        mRelayModeChipGroup.check(mCurrentRelayMode);

        mRelayModeChipGroup.setOnCheckedChangeListener((chipGroup, checkId) -> {
            handleRelayModeChecked(chipGroup, checkId);
        });

        relayModeTv.setText(mTranslationManager.getTranslationString("output_lock"));
    }

    private void handleRelayModeChecked(ChipGroup chipGroup, int checkId) {
        // A null chip means no chip is checked (for example, the current one was unselected), so
        // nothing is sent.
        Chip chip = mRelayModeChipGroup.findViewById(checkId);

        if (chip == null) {
            return;
        }

        // Needed because reverting the selection with check(mCurrentRelayMode) after a cancel or
        // failure triggers this listener again; the equality check stops that revert from opening
        // another dialog.
        if (mCurrentRelayMode != checkId) {
            String relayMode = chip.getText().toString();

            // Maps the chip back to a RelayModes value by its label, not by its view id.
            if (mActivity.getString(R.string.normally_open).equals(relayMode)) {
                lockGate(RelayModes.NORMALLY_OPENED);
            } else if (mActivity.getString(R.string.normal).equals(relayMode)) {
                lockGate(RelayModes.NORMAL);
            } else if (mActivity.getString(R.string.normally_closed).equals(relayMode)) {
                lockGate(RelayModes.NORMALLY_CLOSED);
            }
        }
    }

    /**
     * The mapping for the selected output is: disabled false and latch false gives normal;
     * disabled true and latch false gives normally open; disabled true and latch true gives
     * normally closed.
     */
    private int getCurrentRelayMode() {
        if (Utils.isInSecondRelaySetting(mDeviceIdComplete)) {
            if (!mDevice.getOutput2Disabled() && !mDevice.getOutput2LatchStatus()) {
                return R.id.chipNormal;
            } else if (mDevice.getOutput2Disabled() && !mDevice.getOutput2LatchStatus()) {
                return R.id.chipNormallyOpen;
            } else if (mDevice.getOutput2Disabled() && mDevice.getOutput2LatchStatus()) {
                return R.id.chipNormallyClosed;
            }
        } else {
            if (!mDevice.getOutput1Disabled() && !mDevice.getOutput1LatchStatus()) {
                return R.id.chipNormal;
            } else if (mDevice.getOutput1Disabled() && !mDevice.getOutput1LatchStatus()) {
                return R.id.chipNormallyOpen;
            } else if (mDevice.getOutput1Disabled() && mDevice.getOutput1LatchStatus()) {
                return R.id.chipNormallyClosed;
            }
        }

        // Reached when the output is not disabled but its latch is set, a combination with no chip
        // of its own, so it is shown as normal.
        return R.id.chipNormal;
    }

    /**
     * Asks for confirmation before sending anything; the relay selection is committed to
     * mCurrentRelayMode only after the device confirms.
     */
    private void lockGate(int relayMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        
        builder.setTitle(mTranslationManager.getTranslationString("warning")).setMessage(mTranslationManager.getTranslationString("lock_output_msg")).setCancelable(false);
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String title = mTranslationManager.getTranslationString("relay_change");

                mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(title, mTranslationManager.getTranslationString("please_wait"));

                // Re-read when OK is pressed, to pick which output number is sent and which pair
                // of flags carries the new mode.
                boolean inSecondRelaySetting = Utils.isInSecondRelaySetting(mDeviceIdComplete);

                final String output = inSecondRelaySetting ? "2" : "1";

                final boolean output1Disabled;
                final boolean output1LatchStatus;
                final boolean output2Disabled;
                final boolean output2LatchStatus;

                // Only the selected output gets the new flags, and the other output's flags are
                // always sent as false. For example, NORMALLY_CLOSED on output 2 sends
                // output2Disabled=true and output2LatchStatus=true, with both output 1 flags
                // false.
                switch (relayMode) {
                    case RelayModes.NORMALLY_CLOSED:
                        if (!inSecondRelaySetting) {
                            output1Disabled = true;
                            output1LatchStatus = true;
                            output2Disabled = false;
                            output2LatchStatus = false;
                        } else {
                            output1Disabled = false;
                            output1LatchStatus = false;
                            output2Disabled = true;
                            output2LatchStatus = true;
                        }
                        break;
                    case RelayModes.NORMALLY_OPENED:
                        if (!inSecondRelaySetting) {
                            output1Disabled = true;
                            output1LatchStatus = false;
                            output2Disabled = false;
                            output2LatchStatus = false;
                        } else {
                            output1Disabled = false;
                            output1LatchStatus = false;
                            output2Disabled = true;
                            output2LatchStatus = false;
                        }
                        break;
                    case RelayModes.NORMAL:
                    default:
                        output1Disabled = false;
                        output1LatchStatus = false;
                        output2Disabled = false;
                        output2LatchStatus = false;
                        break;
                }

                // This callback is passed to deviceLockGate3G together with the output number and
                // all four flags.
                Response response = new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {
                        managerOptionsFragmentCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onResponse(@androidx.annotation.Nullable Object response) {
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();

                        OpenGateRes openGateRes = (OpenGateRes) response;

                        // A response that is null or not confirmed is treated like a failure: the
                        // chip is reverted and an error is shown.
                        if (openGateRes != null && openGateRes.isConfirmed()) {
                            // Only the edited output's flags are written back to mDevice, so the
                            // other output's stored state is kept even though false values were
                            // sent for it.
                            if (Utils.isInSecondRelaySetting(mDeviceIdComplete)) {
                                mDevice.setOutput2Disabled(output2Disabled);
                                mDevice.setOutput2LatchStatus(output2LatchStatus);
                            } else {
                                mDevice.setOutput1Disabled(output1Disabled);
                                mDevice.setOutput1LatchStatus(output1LatchStatus);
                            }

                            //update db
                            DataBaseManager.getInstance().gateUpdater(mDevice, mActivity);

                            //update widget in launcher
                            mActivity.getPalCommonActivityMethods().updatePalWidget();

                            // Recomputed from the updated flags, so a later tap compares against
                            // the new mode.
                            mCurrentRelayMode = getCurrentRelayMode();
                        } else {
                            // Restores the chip that matches the unchanged device state; the
                            // equality guard in handleRelayModeChecked keeps this from reopening
                            // the dialog.
                            mRelayModeChipGroup.check(mCurrentRelayMode);

                            mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
                        }
                    }

                    @Override
                    public void onFailed(Object throwable) {
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();

                        // Same revert as an unconfirmed response, with the error text built from
                        // the throwable.
                        mRelayModeChipGroup.check(mCurrentRelayMode);

                        mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(throwable), SnackBarUtils.SnackBarType.ErrorSnackBar);
                    }
                };

                //change gate setting
                ConnectionManager.getInstance().deviceLockGate3G(MainApplication.applicationContext, mDevice.getId(), output, output1LatchStatus, output2LatchStatus, output1Disabled, output2Disabled, response);
            }
        });
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Cancelling restores the previous chip, because the ChipGroup already shows the
                // new one.
                mRelayModeChipGroup.check(mCurrentRelayMode);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void initToolbar() {
        final IPalToolbar mPalToolbar = new PalToolbar(mActivity);
        if (mActivity != null) {
            // The title and state are applied only when an activity is attached; the toolbar
            // object itself is not kept.
            mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("manager_options"));
            mPalToolbar.setToolbarState(2);
        }
    }

    private void initSnackBar() {
        // Keeps a single snackbar instance for this fragment, even if initSnackBar runs more than
        // once.
        if (mPalSnackBar != null) {
            return;
        }

        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void deleteGate(String title, String description) {
        // Typed as TextView, but created as an EditText, so it accepts input for the serial
        // confirmation.
        final TextView input = new EditText(mActivity);

        final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        LinearLayout layout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(parms);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(50, 2, 50, 2);

        input.setHint(mTranslationManager.getTranslationString("enter_device_sn"));
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        alert.setTitle(title);
        alert.setView(layout);
        alert.setMessage(description);
        alert.setCancelable(false);

        alert.setPositiveButton(mTranslationManager.getTranslationString("delete_device"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //show please wait progress bar
                mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString("deleting_device"), mTranslationManager.getTranslationString("please_wait"));

                Response response = new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {
                        managerOptionsFragmentCompositeDisposable.add(disposable);
                    }

                    @Override
                    public void onResponse(@androidx.annotation.Nullable Object response) {
                        //hide please wait progress bar
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();

                        //delete from db all gate data
                        DataBaseManager.getInstance().deleteDeviceAllOutputs(mActivity, mDevice.getId());

                        //show removed message
                        String removeMsg = mTranslationManager.getTranslationString("device_removed");
                        mActivity.getPalCommonActivityMethods().popBackStackInclusive(removeMsg, SnackBarUtils.SnackBarType.SuccessSnackBar);
                    }

                    @Override
                    public void onFailed(Object throwable) {
                        //hide please wait progress bar
                        mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();

                        mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(throwable), SnackBarUtils.SnackBarType.ErrorSnackBar);
                    }
                };

                //delete gate request
                ConnectionManager.getInstance().deviceDeleteDevice(MainApplication.applicationContext, mDevice.getId(), response);
            }
        });

        alert.setNegativeButton(mTranslationManager.getTranslationString("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog _alert = alert.create();
        _alert.show();

        // AlertDialog returns its buttons only after the dialog is shown, so this lookup must stay
        // after show().
        final Button positiveButton = _alert.getButton(DialogInterface.BUTTON_POSITIVE);

        positiveButton.setTextColor(Color.GRAY);
        positiveButton.setEnabled(false);

        // Input is capped at 11 characters, so a device id longer than that can never be matched
        // and would keep delete disabled.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        //delete is enabled only once the typed serial matches the device id
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String sn = editable.toString();

                // Delete stays disabled unless the text exactly equals the device id, case
                // included; any edit away from a match disables it again.
                if (sn.equals(mDevice.getId())) {
                    positiveButton.setTextColor(Color.RED);
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setTextColor(Color.GRAY);
                    positiveButton.setEnabled(false);
                }
            }
        });
    }

    private void setValidUntilField() {
        // When the device has no valid-until value, the whole row is hidden; otherwise it shows
        // the number of days that Utils computes from the stored date.
        if (!mDevice.getValidUntil().equals("")) {
            int numberOfDays = Utils.getNumberOfDaysToDate(mDevice.getValidUntil());

            mValidUntilNumber.setText(String.valueOf(numberOfDays));
            mValidUntilTv.setText(mTranslationManager.getTranslationString("valid_until"));
        } else {
            mManagerOptionsValidUntilCl.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies empty creation extras in place of the fragment's defaults, so any view-model
        // factory that reads extras finds none here.
        return CreationExtras.Empty.INSTANCE;
    }
}
