/*
 * Runs the screen where a manager adds a user to the device passed in the arguments: a name, a
 * phone number with a country prefix, output and option switches and, on some devices, a call
 * group. The toolbar's done button calls saveChanges, which validates the form locally and asks
 * the server to check the number. From there, saveUser adds a new user, or the flow goes back to
 * the users screen when the number already belongs to this device, and a successful add may offer
 * an SMS invite. The screen shares the mCallGroup and mUserEditStatus live data with its base
 * class; mUserEditStatus gets 0 on view creation, 1 when a request starts, 3 on success and 4 on
 * failure. A motion layout switches between the form and a call-group chooser, and the toolbar and
 * fab are set up again on each switch.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.app.view.models.UsersSharedViewModel;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.User;
import com.dormetor.shared.data.types.responses.AddUserToDeviceRes;
import com.dormetor.shared.data.types.responses.DeviceUserRes;
import com.dormetor.shared.data.types.responses.VerifyPhoneRes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@RuntimePermissions
public class ManagerAddUserFragment extends AbsUserFragment {
    /**
     * Built in onViewCreated and handed to the country picker; while it is empty, tapping the
     * prefix only shows a "please wait" toast.
     */
    private List<CountryDetails> countryList;
    EditText etUserName;
    EditText etUserPhoneNumber;
    /**
     * Supplies both the "+code" prefix label and the ISO code sent with the number check; it is
     * cleared in onDestroyView, so a new view detects the country again.
     */
    CountryDetails mDetectedCountry;
    TextView tvPrefix;
    /**
     * Kept so onDestroyView can remove the same listener instance that onViewCreated added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private String mUserName;
    private IPalToolbar mPalToolbar;
    private IPalFab mPalFab;
    /**
     * Rebuilt on every onResume, so its positive action matches the permission state at that
     * moment.
     */
    private PermissionHelper mPermissionHelper;
    /**
     * Collects the subscriptions of every server call started here, so onDestroyView can dispose
     * them together.
     */
    final CompositeDisposable editUserFragmentCompositeDisposable = new CompositeDisposable();
    private ActivityResultLauncher<Intent> mSmsLauncher;
    private ActivityResultLauncher<Intent> mPickContactLauncher;
    IPalSnackBar mPalSnackBar;
    /**
     * True while the fab is hidden, so scroll events during that time do not restart the hide
     * animation or queue more restore callbacks.
     */
    private boolean mScrollLock = false;
    /**
     * Bound to the main looper, so the delayed fab restore runs on the UI thread.
     */
    private final Handler mScrollHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to the dispatcher, which then calls pickUserFromContactsList on
        // a grant or showDeniedForReadContacts on a denial.
        ManagerAddUserFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A grant calls pickUserWithPermissionCheck; the positive action below opens app settings
        // if the permission was already denied, and otherwise requests it again.
        mPermissionHelper = new PermissionHelper(mActivity, "palContacts", Manifest.permission.READ_CONTACTS, mTranslationManager, this::pickUserWithPermissionCheck, null);
        mPermissionHelper.setPositiveRunnable(mPermissionHelper.isAnyOfPermissionsDenied() ?
                this::openAppSettingsFromResume : this::requestContactsPermissionOnResume);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Gives view-model factories an empty set of creation extras, so fragment arguments and
        // saved state do not reach them this way.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_user_v3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both launchers are registered here, before the fragment is started, which the result API
        // requires; their results go to onSmsResultReceived and onContactPicked.
        mSmsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSmsResultReceived);
        mPickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);
        if (getArguments() != null) {
            // The later init calls read mDevice.getId() without a null check, so a "device"
            // argument is a precondition for this screen.
            mDevice = getArguments().getParcelable("device");
            mUserName = getArguments().getString("userName");
        }
        if (mActivity != null && getView() != null) {
            Utils.hideSoftKeyboard(mActivity);
        }
        mManagerUserMl = view.findViewById(R.id.managerAddUserMainCl);
        etUserPhoneNumber = view.findViewById(R.id.userPhoneNumber);
        etUserName = view.findViewById(R.id.userFullName);
        tvPrefix = view.findViewById(R.id.userPrefix);
        callGroupTv = view.findViewById(R.id.callGroupTv);
        // Shows the current call-group name from the shared live data, or an empty label if no
        // group is set; saveChanges later treats an empty label as "no group chosen".
        callGroupTv.setText(mCallGroup.getValue() != null ? mCallGroup.getValue().getName() : "");
        callGroupTv.setOnClickListener(this::onChooseCallGroupClicked);
        etUserPhoneNumber.setHint(mTranslationManager.getTranslationString("phone_number"));
        etUserName.setHint(mTranslationManager.getTranslationString("name"));
        tvPrefix.setOnClickListener(this::onCountryFieldClicked);
        initToolbar(false);
        initFab(false);
        initSnackBar();
        initVpCallGroup(mUser);
        // Uses the view lifecycle, so the observer is dropped with the view and not added twice
        // when the view is recreated.
        mCallGroup.observe(getViewLifecycleOwner(), this::onCallGroupChanged);
        // Hide the fab while scrolling and bring it back after a short delay
        mOnScrollChangedListener = () -> {
            if (!mScrollLock) {
                // Acts only while the motion layout rests in its start state, which is the main
                // form and not the call-group chooser reached through transitionToEnd.
                if (mManagerUserMl.getCurrentState() == mManagerUserMl.getStartState()) {
                    mScrollLock = true;
                    ConstraintLayout fabCl = mPalFab.getFabCl();
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabCl.getLayoutParams();
                    // Moves the fab down by its height plus its bottom margin so it leaves the
                    // screen completely; for example, a 56 px fab with a 16 px margin moves 72 px.
                    fabCl.animate().translationY(fabCl.getHeight() + layoutParams.bottomMargin).setInterpolator(new LinearInterpolator()).start();

                    // After one second the fab slides back and the lock is released, even if
                    // scrolling continues; the next scroll event then hides it again.
                    mScrollHandler.postDelayed(() -> onScrollAnimationEnd(fabCl), 1000);
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        // Output one starts enabled and checked, so a form left at its defaults passes the "at
        // least one output" rule in saveChanges.
        outputOne.setEnabled(true);
        outputOne.setChecked(true);
        initDialToOpen();
        initGateLatching();
        initLocalOnly();
        initHidden();
        // The second output row appears only for two-relay devices; a null device is tested as an
        // empty id.
        outputTwoCl.setVisibility(Utils.doesTwoRelayDevice(mDevice != null ? mDevice.getId() : "") ?
                View.VISIBLE : View.GONE);

        // Stays non-null while the view lives, so a country chosen in the picker, which only hides
        // this screen, is not overwritten by detection.
        if (mDetectedCountry == null) {
            mDetectedCountry = Utils.detectCountryCode(mActivity);
        }
        tvPrefix.setText("+" + mDetectedCountry.getCountryCode());
        countryList = Utils.getCountryList(mActivity, mTranslationManager.getTranslationString("custom"));
        mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
        // Sets the starting edit status before handleUsersEditStatus applies it to the users
        // animation.
        mUserEditStatus.setValue(0);
        handleUsersEditStatus(usersAnim);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Applies the edit status again after the views restore their saved state.
        handleUsersEditStatus(usersAnim);
    }

    private void initDialToOpen() {
        // The dial-to-open row is shown only for network-based devices, as judged by the serial.
        showDialToOpenView(Utils.isNetworkBasedDeviceBySerial(mDevice.getId()));
    }

    private void initHidden() {
        // Shows the hidden option only for devices that Utils.isVpBySerial accepts, the same test
        // saveChanges uses to require a call group.
        showHiddenView(Utils.isVpBySerial(mDevice.getId()));
    }

    private void initLocalOnly() {
        showLocalOnlyView(Utils.is4gBtDevice(mDevice));
    }

    private void initFab(boolean isChooseCallGroupFragment) {
        // The fab wrapper is created once and reused; each call only swaps its image and click
        // action.
        if (mPalFab == null) mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(1);
        // In the chooser, the fab creates a new call group; on the form, it starts the
        // contacts-permission flow for picking a contact.
        if (isChooseCallGroupFragment) {
            mPalFab.setFabImageResource(R.drawable.ic_baseline_group_add_24);
            mPalFab.setFabActionClickListener(this::onAddCallGroupClick);
        } else {
            mPalFab.setFabImageResource(R.drawable.ic_baseline_person_add_24);
            mPalFab.setFabActionClickListener(this::onAskContactsPermissionClick);
        }
    }

    private void initSnackBar() {
        // Keeps a single snackbar wrapper across repeated view creation.
        if (mPalSnackBar != null) {
            return;
        }
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void initToolbar(boolean isCallGroupSelectFragment) {
        if (mPalToolbar == null) mPalToolbar = new PalToolbar(mActivity);
        if (isCallGroupSelectFragment) {
            // In the chooser, the toolbar's back action returns the motion layout to the form and
            // restores the form's toolbar and fab.
            mPalToolbar.setToolbarState(2, new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    mManagerUserMl.transitionToStart();
                    initToolbar(false);
                    initFab(false);
                }
            });
            mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("call_group_choose"));
            mPalToolbar.hideToolbarRightTextViewButton();
            mPalToolbar.hideToolbarRightImageViewButton();
        } else {
            mPalToolbar.setToolbarState(2);
            mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("user_details"));
            mPalToolbar.hideToolbarRightTextViewButton();
            // On the form, the right-hand done icon is the only way in this screen to start
            // saveChanges.
            mPalToolbar.setToolbarRightImageView(R.drawable.baseline_done_24);
            mPalToolbar.setToolbarRightImageViewClickListener(new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    saveChanges();
                }
            });
        }
    }

    private void onAddCallGroupClick(View view) {
        addNewCallGroup();
    }

    private void onAskContactsPermissionClick(View view) {
        // Clears the stored denied status before asking, so the helper handles this tap as a fresh
        // request.
        mPermissionHelper.writePermissionsDeniedStatus(false);
        mPermissionHelper.askForPermissions();
    }

    private void onChooseCallGroupClicked(View view) {
        // Moves the motion layout to its end state, the call-group chooser, and sets up the
        // toolbar and fab for that mode.
        mManagerUserMl.transitionToEnd();
        initToolbar(true);
        initFab(true);
    }

    private void onCountryFieldClicked(View view) {
        if (countryList.size() != 0) {
            // The picker calls back onCountrySelected, which sets the country and then pops the
            // picker.
            mActivity.getPalCommonActivityMethods().beginTransaction(CountryListFragment.getInstance(countryList, this::onCountrySelected), true, "CountryListFragment");
        } else {
            Toast.makeText(getContext(), mTranslationManager.getTranslationString("please_wait"), Toast.LENGTH_SHORT).show();
        }
    }

    private void onCountrySelected(CountryDetails countryDetails) {
        setUserCountry(countryDetails);
        mActivity.getPalCommonActivityMethods().goBack();
    }

    private void pickUserWithPermissionCheck() {
        // Goes through the dispatcher, which asks for READ_CONTACTS if needed and calls
        // pickUserFromContactsList once it is granted.
        ManagerAddUserFragmentPermissionsDispatcher.pickUserFromContactsListWithPermissionCheck(this);
    }

    private void requestContactsPermissionOnResume() {
        ManagerAddUserFragmentPermissionsDispatcher.pickUserFromContactsListWithPermissionCheck(this);
    }

    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    public void pickUserFromContactsList() {
        // Asks the system for a contact phone entry; the chosen row's URI comes back through
        // mPickContactLauncher to onContactPicked.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        mPickContactLauncher.launch(intent);
    }

    private void openAppSettingsFromResume() {
        Utils.openApplicationSettings(mActivity);
    }

    private void openAppSettingsFromDenied() {
        Utils.openApplicationSettings(mActivity);
    }

    private void onSmsResultReceived(ActivityResult activityResult) {
        if (mActivity != null) {
            mActivity.getPalCommonActivityMethods().goBack();
        }
    }

    private void onContactPicked(ActivityResult activityResult) {
        // An OK result with data reads the picked row; a cancel shows the error snackbar; any
        // other result code, or OK without data, changes nothing.
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            Cursor cursor = null;
            try {
                Uri result = activityResult.getData().getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.PhoneLookup.DISPLAY_NAME};
                if (result != null) {
                    cursor = mActivity.getContentResolver().query(result, projection, null, null, null);
                }
                // A null cursor, which includes a null result URI, is thrown so it ends in the
                // same error snackbar as any failure while reading the row.
                if (cursor == null) throw new Exception();
                cursor.moveToFirst();
                int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                final String number = cursor.getString(numberColumnIndex);
                final String displayName = cursor.getString(nameColumnIndex);
                // Each field is overwritten only when the contact supplies a value, so a missing
                // name keeps whatever was typed.
                if (displayName != null) {
                    etUserName.setText(displayName);
                }
                if (number != null) {
                    etUserPhoneNumber.setText(number);
                }
            } catch (Exception e) {
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("contact_pick_error"), SnackBarUtils.SnackBarType.InfoSnackBar);
            } finally {
                // The cursor is closed whether the read succeeded or threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("contact_pick_error"), SnackBarUtils.SnackBarType.InfoSnackBar);
        }
    }

    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    public void showDeniedForReadContacts() {
        // Records the denial and changes the helper's positive action to open app settings,
        // because asking again in the app is no longer effective after a denial.
        mPermissionHelper.writePermissionsDeniedStatus(true);
        mPermissionHelper.setPositiveRunnable(this::openAppSettingsFromDenied);
    }

    private void onCallGroupChanged(CallGroup callGroup) {
        // Reacts only to a group with a non-empty name, then returns to the form with its toolbar
        // and fab; a null or empty group leaves the chooser open.
        if (mCallGroup.getValue() != null && !mCallGroup.getValue().getName().equals("")) {
            callGroupTv.setText(callGroup.getName());
            mManagerUserMl.transitionToStart();
            initToolbar(false);
            initFab(false);
            callGroupIv.setVisibility(View.INVISIBLE);
        }
    }

    private void onScrollAnimationEnd(ConstraintLayout constraintLayout) {
        mScrollLock = false;
        constraintLayout.animate().translationY(0.0f).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Checks run in this order and each failure stops with an error snackbar: at least one output,
     * then a call group on VP devices, then the name; only then does a request start.
     */
    private void saveChanges() {
        if (mActivity != null && getView() != null) {
            Utils.hideSoftKeyboard(mActivity);
        }
        final Map<String, Object> params = new HashMap<>();
        final boolean isAdmin = adminToggle.isChecked();
        final boolean isOutputOneRelay = outputOne.isChecked();
        final boolean isOutputTwoRelay = outputTwo.isChecked();
        final boolean isDialToOpen = dialToOpenSwitch.isChecked();
        final boolean isLatchOutputOne = latchOutputOneSw.isChecked();
        final boolean isLatchOutputTwo = latchOutputTwoSw.isChecked();

        final boolean isSecondaryDevice = linkedDevice.isChecked();
        final boolean isLocalOnly = localOnlySw.isChecked();
        final boolean isHidden = hiddenSw.isChecked();

        params.put("admin", isAdmin);

        // For example, with both outputs unchecked, the method returns here without sending
        // anything to the server.
        if (!isOutputOneRelay && !isOutputTwoRelay) {
            mPalSnackBar.showSnackBarWithNoAction(mActivity.
                            getTranslationManager().
                            getTranslationString("choose_one_output"),
                    SnackBarUtils.SnackBarType.ErrorSnackBar);
            return;
        }
        params.put("output1", isOutputOneRelay);
        params.put("output2", isOutputTwoRelay);
        params.put("dialToOpen", isDialToOpen);
        params.put("output1Latch", isLatchOutputOne);
        params.put("output2Latch", isLatchOutputTwo);
        params.put("secondaryDevice", isSecondaryDevice);
        params.put("localOnly", isLocalOnly);
        params.put("hidden", isHidden);

        if (Utils.isVpBySerial(mDevice.getId())) {
            // On VP devices an empty group label blocks saving; the call-group fields below are
            // added only for those devices.
            if (callGroupTv.getText().equals("")) {
                mPalSnackBar.showSnackBarWithNoAction(mActivity.
                                getTranslationManager().
                                getTranslationString("choose_call_group"),
                        SnackBarUtils.SnackBarType.ErrorSnackBar);
                return;
            }
            if (mCallGroup.getValue() != null) {
                // A group without an id is sent with an empty string, and the other group fields
                // are sent only when they are non-null.
                params.put("callGroupId", mCallGroup.getValue().get_id() != null ? mCallGroup.getValue().get_id() : "");
                if (mCallGroup.getValue().getName() != null) {
                    params.put("callGroupName", mCallGroup.getValue().getName());
                }
                if (mCallGroup.getValue().getCode() != null) {
                    params.put("code", mCallGroup.getValue().getCode());
                }
                if (mCallGroup.getValue().getGroupDisplayNumber() != null) {
                    params.put("groupDisplayNumber", mCallGroup.getValue().getGroupDisplayNumber());
                }
                if (mCallGroup.getValue().getCallGroupHidden() != null) {
                    params.put("callGroupHidden", mCallGroup.getValue().getCallGroupHidden());
                }
            }
        }

        final String userName = etUserName.getText().toString();
        try {
            isNameValid(userName);
            // Splits on the first run of whitespace after trimming, so "  Ana Maria Lopez " gives
            // firstname "Ana" and lastname "Maria Lopez", while "Ana" alone gives an empty
            // lastname.
            final String[] userNameArr = userName.trim().split("\\s+", 2);
            if (userNameArr.length == 1) {
                params.put("firstname", userNameArr[0]);
                params.put("lastname", "");
            } else {
                params.put("firstname", userNameArr[0]);
                params.put("lastname", userNameArr[1]);
            }
            // Status 1 is set only after all local checks pass, just before the first server call.
            mUserEditStatus.setValue(1);

            // Sends the raw typed number with the country ISO, the prefix label and the device id;
            // the response says whether the number belongs to an existing user.
            ConnectionManager.getInstance().userCheckFormatNumber(MainApplication.applicationContext,
                    mDetectedCountry.getIso(), etUserPhoneNumber.getText().toString(),
                    tvPrefix.getText().toString(), mDevice.getId(),
                    new Response() {
                        @Override
                        public void onSubscribed(Disposable d) {
                            editUserFragmentCompositeDisposable.add(d);
                        }

                        @Override
                        public void onResponse(Object response) {
                            // A successful check resets the red color that an earlier failed check
                            // applied.
                            etUserPhoneNumber.setTextColor(Color.WHITE);
                            VerifyPhoneRes verifyPhoneRes = (VerifyPhoneRes) response;
                            // The user id sent to the add call is the number returned by the
                            // server, not the typed text.
                            params.put("id", verifyPhoneRes.getPn());
                            params.put("prefix", tvPrefix.getText().toString());
                            params.put("iso", mDetectedCountry.getIso());
                            if (!verifyPhoneRes.getUserExists()) {
                                /**
                                 * Check if there is an error message to display
                                 */
                                if (verifyPhoneRes.getErr() == null) {
                                    // A new number with no server error goes straight to the add
                                    // call, using the params built so far.
                                    saveUser(params);
                                } else {
                                    mActivity.runOnUiThread(() -> {
                                        mUserEditStatus.setValue(4);
                                        mPalSnackBar.showSnackBarWithNoAction(verifyPhoneRes.getErr(), SnackBarUtils.SnackBarType.ErrorSnackBar);
                                    });
                                }
                            } else {
                                /**
                                 * User exists
                                 * We need to send another API to check if the user is in the current device list
                                 */
                                ConnectionManager.getInstance().deviceGetDeviceUserDetails(MainApplication.applicationContext,
                                        mDevice.getId(), verifyPhoneRes.getPn(),
                                        new Response() {
                                            @Override
                                            public void onSubscribed(Disposable d) {
                                                editUserFragmentCompositeDisposable.add(d);
                                            }

                                            @Override
                                            public void onResponse(Object response) {
                                                DeviceUserRes deviceUserRes = (DeviceUserRes) response;
                                                /**
                                                 * User exists on the app
                                                 */
                                                // Back first: the pop is queued before the edit screen that the
                                                // users screen opens for this value, so it does not close it.
                                                Utils.hideSoftKeyboard(mActivity);
                                                mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("user_exists"), SnackBarUtils.SnackBarType.InfoSnackBar);
                                                // Uses a view model scoped to the activity, so the
                                                // found user and the typed name outlive this
                                                // fragment and reach the users screen.
                                                new ViewModelProvider(mActivity).get(UsersSharedViewModel.class).setUser(new Pair<>(deviceUserRes.getUser(), etUserName.getText().toString()));
                                            }

                                            @Override
                                            public void onFailed(Object response) {
                                                /**
                                                 * User exists on the app, but not in this device.
                                                 */
                                                saveUser(params);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onFailed(Object response) {
                            // Marks the edit as failed, shows the server's message and turns the
                            // number red until a later check succeeds.
                            mActivity.runOnUiThread(() -> {
                                mUserEditStatus.setValue(4);
                                mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
                                etUserPhoneNumber.setTextColor(Color.RED);
                            });
                        }
                    });
        } catch (ValidationErrorException e) {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("name_min_char"), SnackBarUtils.SnackBarType.ErrorSnackBar);
        }
    }

    public void saveUser(Map<String, Object> params) {
        // Sends the collected params for the device; on success or failure it continues on the UI
        // thread in onUserAdded or showAddUserError.
        ConnectionManager.getInstance().deviceAddAuthUserForDevice(MainApplication.applicationContext,
                mDevice.getId(),
                params,
                new Response() {
                    @Override
                    public void onSubscribed(Disposable d) {
                        editUserFragmentCompositeDisposable.add(d);
                    }

                    @Override
                    public void onResponse(Object response) {
                        final AddUserToDeviceRes addUserToDeviceRes = (AddUserToDeviceRes) response;
                        final User user = new User();
                        user.setId(addUserToDeviceRes.getUserId());
                        user.setFirstname(etUserName.getText().toString().trim());
                        user.setAdmin(adminToggle.isChecked());
                        user.setOutput1(outputOne.isChecked());
                        user.setOutput2(outputTwo.isChecked());
                        user.setDialToOpen(dialToOpenSwitch.isChecked());
                        user.setImage(addUserToDeviceRes.getImage() != null && addUserToDeviceRes.getImage());
                        user.setOutput1Latch(latchOutputOneSw.isChecked());
                        user.setOutput2Latch(latchOutputTwoSw.isChecked());

                        // The result is handled on the UI thread because it updates live data, the
                        // snackbar and navigation.
                        mActivity.runOnUiThread(() -> onUserAdded(addUserToDeviceRes));
                    }

                    @Override
                    public void onFailed(Object response) {
                        mActivity.runOnUiThread(() -> showAddUserError(response));
                    }
                });
    }

    private void showAddUserError(Object errorResponse) {
        // Status 4 marks the failed attempt for the users animation before the server message is
        // shown.
        mUserEditStatus.setValue(4);
        mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(errorResponse),
                SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    private void onUserAdded(AddUserToDeviceRes addUserToDeviceRes) {
        // Status 3 marks success; an invite response then leads to the SMS prompt instead of going
        // straight back.
        mUserEditStatus.setValue(3);
        mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("user_added"), SnackBarUtils.SnackBarType.SuccessSnackBar);
        if (addUserToDeviceRes.isInvite()) {
            presentPopupBeforeSendingSms(addUserToDeviceRes);
        } else {
            mActivity.getPalCommonActivityMethods().goBack();
        }
    }

    public void presentPopupBeforeSendingSms(final AddUserToDeviceRes addUserToDeviceRes) {

        String deviceName = "";

        // Joins the names of the checked outputs, name1 before name2, with no separator; for
        // example, "Gate" and "Garage" become "GateGarage".
        if (outputOne != null) {
            if (outputOne.isChecked()) {
                deviceName += mDevice.getName1();
            }
        }
        if (outputTwo != null) {
            if (outputTwo.isChecked()) {
                deviceName += mDevice.getName2();
            }
        }

        final String finalDeviceName = deviceName;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mTranslationManager.getTranslationString("message"));
        // The question ends with the returned user id, which is also the SMS recipient below.
        builder.setMessage(mTranslationManager.getTranslationString("do_u_want_to_send_sms") + addUserToDeviceRes.getUserId() + "?");
        builder.setPositiveButton(mTranslationManager.getTranslationString("yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                final Intent intent = new Intent("com.dormetor.app.skipOnResume");

                // Sent through the local broadcast manager before the SMS app opens, so receivers
                // for this action in the app are notified first.
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

                // The message is part one, the output names, part two, then the iPhone link and,
                // after a blank line, the Android link, each on its own line.
                String sms = mTranslationManager.getTranslationString("invitation_sms_part_one") +
                        finalDeviceName +
                        mTranslationManager.getTranslationString("invitation_sms_part_two") +
                        System.getProperty("line.separator") +
                        mTranslationManager.getTranslationString("iphone_app_link") +
                        System.getProperty("line.separator") + System.getProperty("line.separator") +
                        mTranslationManager.getTranslationString("android_app_link");

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("smsto:" + addUserToDeviceRes.getUserId());
                sendIntent.setData(uri);
                sendIntent.putExtra("sms_body", sms);
                // Whatever the SMS app returns, onSmsResultReceived then navigates back.
                mSmsLauncher.launch(sendIntent);
            }
        });
        builder.setNegativeButton(mTranslationManager.getTranslationString("no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Declining the invite closes the dialog and leaves the screen, the same as the
                // no-invite path.
                mActivity.getPalCommonActivityMethods().goBack();
            }
        });

        // Create the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showDialToOpenView(boolean show) {
        int showHide = show ? View.VISIBLE : View.GONE;
        dialToOpenSwitch.setVisibility(showHide);
        tvDialToOpen.setVisibility(showHide);
        dialToOpenIv.setVisibility(showHide);
        // The switch is reset only when the row is shown; when it is hidden its checked state is
        // left as it was.
        if (show) {
            dialToOpenSwitch.setChecked(false);
        }
    }

    private void showHiddenView(boolean show) {
        int showHide = show ? View.VISIBLE : View.GONE;
        hiddenIv.setVisibility(showHide);
        hiddenTv.setVisibility(showHide);
        hiddenSw.setVisibility(showHide);
        // Unchecked whether shown or not, so when the row is hidden, saveChanges sends false for
        // "hidden".
        hiddenSw.setChecked(false);

    }

    private void showLocalOnlyView(boolean show) {
        int showHide = show ? View.VISIBLE : View.GONE;
        localOnlySw.setVisibility(showHide);
        localOnlyTv.setVisibility(showHide);
        localOnlyIv.setVisibility(showHide);
        // Unchecked whether shown or not, so a device without this option sends false for
        // "localOnly".
        localOnlySw.setChecked(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes every collected request subscription when the view goes away, since their
        // callbacks write to this view's widgets.
        if (!editUserFragmentCompositeDisposable.isDisposed()) {
            editUserFragmentCompositeDisposable.dispose();
        }
        mDetectedCountry = null;
        // Removes the listener added in onViewCreated, so the tree observer does not keep pointing
        // at this fragment.
        mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
    }

    /**
     * Called from the country list, whose screen only hides this one, so the view stays and its
     * prefix label is set here.
     */
    public void setUserCountry(CountryDetails country) {
        // The new country's ISO replaces the detected one and is sent with the next number check
        // and in the "iso" param.
        mDetectedCountry = country;
        tvPrefix.setText("+" + country.getCountryCode());
    }
}
