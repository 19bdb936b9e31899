/*
 * Drives a shared user-edit screen for a device: it binds the output, latch, dial-to-open,
 * local-only, hidden and admin switches, shows localized labels, and for devices whose serial
 * passes Utils.isVpBySerial it loads a paged, searchable two-column grid of call groups.
 * onViewCreated must run first, because it reads the hosting DeviceScanActivity, the "device"
 * argument and every view that the later helpers touch. Selecting a call group, or creating one in
 * a dialog, publishes it through mCallGroup. The search text and the load status are LiveData
 * handed to the call-group view model, which filters and reloads the list and reports progress
 * that handleUsersEditStatus turns into Lottie animations.
 */
package com.dormetor.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.adapters.CallGroupsAdapter;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.CallGroupCodeValidator;
import com.dormetor.app.validators.CallGroupNameValidator;
import com.dormetor.app.validators.CallGroupNumberValidator;
import com.dormetor.app.validators.UserNameValidator;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.app.view.models.CallGroupViewModel;
import com.dormetor.app.view.models.CallGroupViewModelFactory;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.User;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.rxbinding.widget.RxTextView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Callers must host this fragment in a DeviceScanActivity and pass a "device" argument, since the
 * id of mDevice is read unguarded in onViewCreated and in the setup helpers.
 */
public class AbsUserFragment extends Fragment implements CallGroupsAdapter.OnCallGroupItemClickListener {
    protected DeviceScanActivity mActivity;
    private AlertDialog mAlertDialog;
    private ImageView resetSearchImageView;
    User mUser;
    Device mDevice;
    /**
     * Current call-group filter text; it is handed to the view-model factory, so setting it
     * changes the query that the next data-source load uses.
     */
    private MutableLiveData<String> mCallGroupSearch = new MutableLiveData<>();
    /**
     * Holds the call group picked in the grid or built in the new-group dialog, starting from the
     * "callGroup" argument when one is given.
     */
    MutableLiveData<CallGroup> mCallGroup = new MutableLiveData<>();
    /**
     * Load status codes shared with the call-group view model and read by handleUsersEditStatus.
     */
    protected MutableLiveData<Integer> mUserEditStatus = new MutableLiveData<>();
    ScrollView mScrollView;
    MotionLayout mManagerUserMl;
    SwitchCompat adminToggle;
    private CallGroupViewModel callGroupViewModel;
    View callGroupDummyView;
    FrameLayout callGroupFl;
    TextView callGroupTv;
    TextView linkedDeviceTv;
    TextView localOnlyTv;
    TextView hiddenTv;
    protected ShapeableImageView userImage;
    ImageView userTypeIv, outputOneIv, outputOneLatchIv, outputTwoIv, outputTwoLatchIv, dialToOpenIv, callGroupIv, hiddenIv, localOnlyIv, callGroupHeaderIv;
    TextView tvOutputOne;
    TextView tvOutputTwo;
    private TextView mTvOutputOneLatch, mTvOutputTwoLatch;
    TextView tvDialToOpen;
    SwitchCompat localOnlySw, hiddenSw, linkedDevice, dialToOpenSwitch, outputOne, outputTwo, latchOutputOneSw, latchOutputTwoSw;
    protected TranslationManager mTranslationManager;
    private EditText mSearchCallGroup;
    ConstraintLayout outputTwoCl;
    LottieAnimationView usersAnim;
    private final CompositeDisposable absFragmentCompositeDisposable = new CompositeDisposable();
    private Subscription mSearchSubscription;
    /**
     * Snapshot of the output and latch switches taken when admin is switched on, so they can be
     * put back when admin is switched off again.
     */
    private boolean mInitialGate1State;
    private boolean mInitialGate2State;
    private boolean mInitialGate1LatchState;
    private boolean mInitialGate2LatchState;


    /**
     * Shows and returns the name to display, in this order: a non-empty username, then the trimmed
     * "first last" name, then the user id. For example, a firstname of "Ann" with a null lastname
     * gives "Ann " and then "Ann". A null user with an empty username returns "" and leaves the
     * view's text unchanged. username must be non-null, because equals is called on it.
     */
    public String setUsername(User user, TextView tvFullName, String username) {
        if(!username.equals("")){
            tvFullName.setText(username);
            return username;
        }

        String fullName = "";
        if(user != null){
            String firstName;
            String lastName;
            if (user.getFirstname() != null) {
                firstName = user.getFirstname();
            } else {
                firstName = "";
            }

            if (user.getLastname() != null) {
                lastName = user.getLastname();
            } else {
                lastName = "";
            }

            // The space is always added, so one missing part leaves a stray space, and the trim
            // below removes it.
            fullName = firstName + " " + lastName;
        }

        fullName = fullName.trim();

        if (!fullName.isEmpty()) {
            tvFullName.setText(fullName);
            return fullName;
        } else {
            if (user != null) {
                tvFullName.setText(user.getId());
                return user.getId();
            }
        }

        return fullName;
    }

    /**
     * Supplies no creation extras, so view-model factories used by this fragment get nothing from
     * the fragment's arguments or saved state.
     */
    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The cast fails if the host is any other activity; a null activity leaves mActivity
            // and mTranslationManager unset, and the label setup below needs both.
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        Bundle args = getArguments();
        if (args != null) {
            mDevice = args.getParcelable("device");
            mCallGroup.setValue(args.getParcelable("callGroup"));
        }

        userImage = view.findViewById(R.id.managerUserImage);

        tvOutputTwo = view.findViewById(R.id.gateSecond);
        dialToOpenSwitch = view.findViewById(R.id.dialToOpenToggle);
        mScrollView = view.findViewById(R.id.userScrollView);
        tvOutputOne = view.findViewById(R.id.outputOneTv);
        linkedDeviceTv = view.findViewById(R.id.deviceLink);
        localOnlyTv = view.findViewById(R.id.deviceLocalOnly);
        hiddenTv = view.findViewById(R.id.deviceHiddenTv);
        linkedDevice = view.findViewById(R.id.deviceLinkToggle);
        outputOne = view.findViewById(R.id.outputOneToggle);
        outputTwo = view.findViewById(R.id.gateSecondToggle);
        latchOutputOneSw = view.findViewById(R.id.outputOneLatchToggle);
        latchOutputTwoSw = view.findViewById(R.id.latchRelay2Toggle);
        mTvOutputOneLatch = view.findViewById(R.id.outputOneLatchTv);
        mTvOutputTwoLatch = view.findViewById(R.id.latchRelay2);
        outputTwoCl = view.findViewById(R.id.outputTwoCl);
        adminToggle = view.findViewById(R.id.adminToggle);
        localOnlySw = view.findViewById(R.id.deviceLocalOnlyToggle);
        hiddenSw = view.findViewById(R.id.deviceHiddenToggle);

        outputOneIv = view.findViewById(R.id.outputOneIv);
        outputOneLatchIv = view.findViewById(R.id.outputOneLatchIv);
        outputTwoIv = view.findViewById(R.id.outputTwoIv);
        outputTwoLatchIv = view.findViewById(R.id.outputTwoLatchIv);
        dialToOpenIv = view.findViewById(R.id.dialToOpenIv);
        callGroupIv = view.findViewById(R.id.callGroupIv);
        callGroupTv = view.findViewById(R.id.callGroupTv);
        callGroupDummyView = view.findViewById(R.id.callGroupDummyView);
        callGroupHeaderIv = view.findViewById(R.id.callGroupHeaderIv);
        callGroupFl = view.findViewById(R.id.callGroupFl);
        userTypeIv = view.findViewById(R.id.userTypeIv);
        // The loading animation lives in the activity's layout rather than this fragment's view,
        // so it is looked up on mActivity.
        usersAnim = mActivity.findViewById(R.id.loadingAnim);
        resetSearchImageView = view.findViewById(R.id.callGroupResetSearch);

        mSearchCallGroup = view.findViewById(R.id.callGroupFilter);

        tvDialToOpen = view.findViewById(R.id.dialToOpen);
        localOnlyIv = view.findViewById(R.id.deviceLocalOnlyIv);
        hiddenIv = view.findViewById(R.id.deviceHiddenIv);

        mTvOutputOneLatch.setText(mTranslationManager.getTranslationString("latch_output_1"));
        mTvOutputTwoLatch.setText(mTranslationManager.getTranslationString("latch_output_2"));

        tvOutputOne.setText(mTranslationManager.getTranslationString("output_1"));
        tvOutputTwo.setText(mTranslationManager.getTranslationString("output_2"));
        tvDialToOpen.setText(mTranslationManager.getTranslationString("dial_to_open"));
        linkedDeviceTv.setText(mTranslationManager.getTranslationString("linked_device"));
        localOnlyTv.setText(mTranslationManager.getTranslationString("local_only"));

        TextView adminTv = view.findViewById(R.id.assignAdmin);
        adminTv.setText(mTranslationManager.getTranslationString("assign_admin"));

        hiddenTv.setText(mTranslationManager.getTranslationString("hidden_call_group"));

        // The reset icon starts hidden with no handler; the search callback shows it only while
        // the filter holds text.
        resetSearchImageView.setVisibility(View.GONE);
        resetSearchImageView.setOnClickListener(null);

        // Debounced text changes of the call group filter, handled on the UI thread (the delay was
        // lost from the first commit; 500 ms is chosen)
        EditText searchCallGroup = mSearchCallGroup;
        // Fails fast with a clear message if the layout has no filter field, before RxTextView
        // subscribes to it.
        if (searchCallGroup == null) {
            throw new NullPointerException("view == null");
        }
        Observable<CharSequence> textChanges = RxTextView.textChanges(searchCallGroup);
        // Text is emitted only after typing has paused for 500 ms, so a burst of keystrokes causes
        // a single reload. The delivery happens on the computation scheduler, which is why the
        // handler hops back with runOnUiThread before touching views or setting LiveData.
        Observable<CharSequence> debouncedChanges = textChanges.debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation());
        mSearchSubscription = debouncedChanges.map(text -> text.toString())
                .subscribe(text -> mActivity.runOnUiThread(() -> {
                    String searchText = text;
                    // Filter changes are dropped until the view model and its data source exist,
                    // which is the case only for devices that passed the serial check at the end
                    // of this method.
                    if (callGroupViewModel != null)
                        if (callGroupViewModel.callGroupDataSourceFactory != null)
                            if (callGroupViewModel.callGroupDataSourceFactory.callGroupDataSource != null) {
                                if (!searchText.isEmpty()) {
                                    resetSearchImageView.setVisibility(View.VISIBLE);
                                    // Clearing through the reset icon empties the field, sets an
                                    // empty filter at once and invalidates, without waiting for
                                    // the debounced emission.
                                    resetSearchImageView.setOnClickListener(v -> {
                                        if (mSearchCallGroup != null) {
                                            mSearchCallGroup.setText("");
                                            mCallGroupSearch.setValue("");
                                            callGroupViewModel.callGroupDataSourceFactory.callGroupDataSource.invalidate();
                                        }
                                    });
                                } else {
                                    resetSearchImageView.setVisibility(View.GONE);
                                    resetSearchImageView.setOnClickListener(null);
                                }
                                mCallGroupSearch.setValue(searchText);
                                // Invalidating the current data source makes the paged list build
                                // a new one, which then reads the updated search value.
                                callGroupViewModel.callGroupDataSourceFactory.callGroupDataSource.invalidate();
                            }
                }));


        // Turning admin on forces both outputs on and locks them. Turning it off restores the
        // outputs and latch switches to the snapshot and unlocks them. This also runs when
        // adminToggle is set from code, so setting it before the output switches are filled would
        // snapshot their layout defaults.
        adminToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mInitialGate1State = outputOne.isChecked();
                mInitialGate2State = outputTwo.isChecked();
                mInitialGate1LatchState = latchOutputOneSw.isChecked();
                mInitialGate2LatchState = latchOutputTwoSw.isChecked();
                outputOne.setChecked(true);
                outputTwo.setChecked(true);
                outputOne.setEnabled(false);
                outputTwo.setEnabled(false);
            } else {
                outputOne.setChecked(mInitialGate1State);
                outputTwo.setChecked(mInitialGate2State);
                outputOne.setEnabled(true);
                outputTwo.setEnabled(true);
                latchOutputOneSw.setChecked(mInitialGate1LatchState);
                latchOutputTwoSw.setChecked(mInitialGate2LatchState);
                latchOutputOneSw.setEnabled(true);
                latchOutputTwoSw.setEnabled(true);
            }
        });


        // Local-only disables dial-to-open and unchecks it. Turning local-only off again
        // re-enables dial-to-open and checks it only when mUser exists and its dialToOpen is true;
        // null counts as false.
        localOnlySw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            dialToOpenSwitch.setEnabled(!isChecked);
            dialToOpenSwitch.setChecked(!isChecked && mUser != null && mUser.getDialToOpen() != null && mUser.getDialToOpen());
        });


        // A click listener, unlike a checked-change listener, fires only on user taps, not on the
        // setChecked calls made by the admin handler. After a tap isChecked already holds the new
        // state, so the warning appears only when latching is being turned on.
        latchOutputOneSw.setOnClickListener(v -> {
            if (latchOutputOneSw.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                String translationStr = mTranslationManager.getTranslationString("warning");
                builder.setTitle(translationStr);
                builder.setMessage(mTranslationManager.getTranslationString("latch_on_warning"));
                // The dialog cannot be cancelled, so the user must press OK to keep latching on,
                // or Cancel to switch it back off.
                builder.setCancelable(false);

                builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"),
                        (dialog, id) -> {
                            // The dismiss goes through the mAlertDialog field, which always points
                            // to the most recently created latch warning.
                            mAlertDialog.dismiss();

                            latchOutputOneSw.setChecked(false);
                        });
                builder.setPositiveButton(mTranslationManager.getTranslationString("ok"),
                        (dialog, id) -> mAlertDialog.dismiss());
                mAlertDialog = builder.create();
                // Showing a dialog for a finishing activity is skipped.
                if (!mActivity.isFinishing()) {
                    mAlertDialog.show();
                }
            }
        });

        // Same warning flow as the first latch switch, but for the second output's latch.
        latchOutputTwoSw.setOnClickListener(v -> {
            if (latchOutputTwoSw.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                String translationStr = mTranslationManager.getTranslationString("warning");
                builder.setTitle(translationStr);
                builder.setMessage(mTranslationManager.getTranslationString("latch_on_warning"));
                builder.setCancelable(false);

                builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"),
                        (dialog, id) -> {
                            mAlertDialog.dismiss();

                            latchOutputTwoSw.setChecked(false);
                        });
                builder.setPositiveButton(mTranslationManager.getTranslationString("ok"),
                        (dialog, id) -> mAlertDialog.dismiss());
                mAlertDialog = builder.create();
                if (!mActivity.isFinishing()) {
                    mAlertDialog.show();
                }
            }
        });

        // Only devices that pass this serial check get the call-group grid and view model; for all
        // others callGroupViewModel stays null and the search handler does nothing.
        if (Utils.isVpBySerial(mDevice.getId())) {
            RecyclerView recyclerView = view.findViewById(R.id.callGroupsRecyclerView);
            RecyclerView.LayoutManager mLayoutManager = (new GridLayoutManager(mActivity.getApplicationContext(), 2));
            recyclerView.setLayoutManager(mLayoutManager);
            try {
                // The factory gets the device id and the same search and status LiveData objects
                // this fragment writes to, so filter changes and load progress pass through shared
                // instances.
                CallGroupViewModelFactory factory = new CallGroupViewModelFactory(mDevice.getId(), mCallGroupSearch, mUserEditStatus);
                callGroupViewModel = new ViewModelProvider(this, factory).get(CallGroupViewModel.class);
                final CallGroupsAdapter adapter = new CallGroupsAdapter(mActivity, this);
                // The paged list is observed with the view's lifecycle, so updates stop when the
                // view is destroyed while the fragment itself may live on.
                callGroupViewModel.callGroupPagedList.observe(getViewLifecycleOwner(), adapter::submitList);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                // A setup failure leaves the grid without an adapter; it is reported to
                // Crashlytics tagged with the stored user id instead of crashing the screen.
                FirebaseCrashlytics.getInstance().setCustomKey("callGroup", Preferences.from(mActivity).getString("userId"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows the call-group row only for devices whose serial passes Utils.isVpBySerial. The
     * optional views are null-checked because a layout may leave them out. The user's call-group
     * name is shown when present, and an empty string otherwise.
     */
    public void initVpCallGroup(User user) {
        int vpSerial = Utils.isVpBySerial(mDevice.getId()) ? View.VISIBLE : View.GONE;

        callGroupIv.setVisibility(vpSerial);
        callGroupTv.setVisibility(vpSerial);

        if (callGroupDummyView != null) callGroupDummyView.setVisibility(vpSerial);
        if (callGroupFl != null) callGroupFl.setVisibility(vpSerial);
        if (callGroupHeaderIv != null) callGroupHeaderIv.setVisibility(vpSerial);

        if (user != null && vpSerial == View.VISIBLE)
            callGroupTv.setText(user.getCallGroupName() != null ? user.getCallGroupName() : "");
    }

    /**
     * Returns normally for a valid name and throws ValidationErrorException from UserNameValidator
     * otherwise.
     */
    public void isNameValid(String n) throws ValidationErrorException {
        UserNameValidator validator = new UserNameValidator();
        validator.validated(n);
    }

    /**
     * Opens a dialog to define a new call group locally; the result is only published through
     * mCallGroup, and nothing is stored here.
     */
    public void addNewCallGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        String translationStr = mTranslationManager.getTranslationString("new_call_group");
        builder.setTitle(translationStr);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View viewInflated = inflater.inflate(R.layout.dialog_single_text_view, (ViewGroup) getView(), false);

        TextInputLayout callGroupNameTf = viewInflated.findViewById(R.id.callGroupNameTf);
        callGroupNameTf.setHint(mTranslationManager.getTranslationString("name"));

        TextInputLayout callGroupCodeTf = viewInflated.findViewById(R.id.callGroupCodeTf);
        callGroupCodeTf.setHint(mTranslationManager.getTranslationString("call_group_entry_code"));

        TextInputLayout callGroupNumberTf = viewInflated.findViewById(R.id.callGroupNumberTf);
        callGroupNumberTf.setHint(mTranslationManager.getTranslationString("call_group_number"));

        final EditText callGroupName = viewInflated.findViewById(R.id.callGroupNameInput);
        final EditText callGroupCode = viewInflated.findViewById(R.id.callGroupCodeInput);
        final EditText callGroupNumber = viewInflated.findViewById(R.id.callGroupNumberInput);

        CheckBox callGroupIsHiddenCb = viewInflated.findViewById(R.id.callGroupIsHiddenCb);
        callGroupIsHiddenCb.setText(mTranslationManager.getTranslationString("hidden_call_group"));

        builder.setView(viewInflated);

        // Add the buttons
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"),
                (dialog, id) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after show() has built the dialog, so this lookup has
        // to come after that call.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveButton.setBackgroundColor(Color.TRANSPARENT);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);

        // Fields are checked in the order name, code, number. The first one that fails gets its
        // translated error and the dialog stays open, so only one error is added per press.
        positiveButton.setOnClickListener(v -> {
            CallGroupNameValidator nameValidator = new CallGroupNameValidator();
            try {
                nameValidator.validated(callGroupName.getText().toString());
            } catch (ValidationErrorException e) {
                callGroupNameTf.setError(mTranslationManager.getTranslationString("call_group_name_error"));
                return;
            }
            callGroupNameTf.setErrorEnabled(false);

            CallGroupCodeValidator codeValidator = new CallGroupCodeValidator();
            try {
                codeValidator.validated(callGroupCode.getText().toString());
            } catch (ValidationErrorException e) {
                callGroupCodeTf.setError(mTranslationManager.getTranslationString("call_group_code_error"));
                return;
            }
            callGroupCodeTf.setErrorEnabled(false);

            CallGroupNumberValidator numberValidator = new CallGroupNumberValidator();
            try {
                numberValidator.validated(callGroupNumber.getText().toString());
            } catch (ValidationErrorException e) {
                callGroupNumberTf.setError(mTranslationManager.getTranslationString("call_group_number_error"));
                return;
            }
            dialog.dismiss();
            String name = callGroupName.getText().toString();
            // Built from the current field text after all three checks pass; the hidden flag comes
            // from the checkbox.
            CallGroup callGroup = new CallGroup(callGroupName.getText().toString(), "", callGroupNumber.getText().toString(), callGroupCode.getText().toString(), callGroupIsHiddenCb.isChecked());
            mCallGroup.setValue(callGroup);
        });

    }

    @Override
    public void onCallGroupClick(@NonNull CallGroup callGroup) {
        String name = callGroup.getName();
        mCallGroup.setValue(callGroup);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (callGroupViewModel != null) {
            if (callGroupViewModel.getCallGroupLoadStatus() != null)
                mUserEditStatus = callGroupViewModel.getCallGroupLoadStatus();
            if (callGroupViewModel.getGroupCallSearch() != null)
                mCallGroupSearch = callGroupViewModel.getGroupCallSearch();
        }
    }

    /**
     * Maps each status to an animation state: 1 plays the looping loading animation at 70% scale,
     * 0 hides it, 2 changes nothing, 3 hides and pauses it, 4 plays the failed animation once at
     * 30% scale, and any other value is ignored. Posted values must be non-null, since the switch
     * unboxes them.
     */
    public void handleUsersEditStatus(LottieAnimationView anim) {
        mUserEditStatus.observe(getViewLifecycleOwner(), status -> {
            String loadString = Utils.getLoadString(status);
            switch (status) {
                case 1:
                    // Compositions load asynchronously, so the view is set up inside the success
                    // listener; the empty failure listeners mean a load error leaves the view as
                    // it was.
                    LottieTask<LottieComposition> compositeTask = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
                    compositeTask.addListener(res -> {
                        anim.setScaleX(0.7f);
                        anim.setScaleY(0.7f);
                        anim.setComposition(res);
                        anim.setVisibility(View.VISIBLE);
                        anim.setRepeatCount(LottieDrawable.INFINITE);
                        anim.playAnimation();
                    });
                    compositeTask.addFailureListener(throwable -> {
                    });
                    break;
                case 0:
                    anim.setVisibility(View.GONE);
                    break;
                case 2:
                    break;
                case 3:
                    anim.setVisibility(View.GONE);
                    anim.pauseAnimation();
                    break;
                case 4:
                    // A running loading loop is paused before the failed composition replaces it.
                    if (anim.isAnimating())
                        anim.pauseAnimation();
                    LottieTask<LottieComposition> failedTask = LottieCompositionFactory.fromRawRes(mActivity, R.raw.failed);
                    failedTask.addListener(res -> {
                        anim.setScaleX(0.3f);
                        anim.setScaleY(0.3f);
                        anim.setRepeatCount(0);
                        anim.setComposition(res);
                        anim.playAnimation();
                    });
                    failedTask.addFailureListener(throwable -> {
                    });
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Latch controls are shown only for devices that Utils.isNetworkBasedDeviceBySerial accepts.
     */
    public void initGateLatching() {
        boolean isOutputTwoDevice = Utils.isNetworkBasedDeviceBySerial(mDevice.getId());
        showGateLatchingView(isOutputTwoDevice);
    }

    private void showGateLatchingView(boolean isNetworkDevice) {
        int visibility = isNetworkDevice ? View.VISIBLE : View.GONE;
        latchOutputOneSw.setVisibility(visibility);
        mTvOutputOneLatch.setVisibility(visibility);
        outputOneLatchIv.setVisibility(visibility);
        // The second latch row is touched only on two-relay devices; on other devices it keeps the
        // visibility set in the layout.
        if (Utils.doesTwoRelayDevice(mDevice.getId())) {
            latchOutputTwoSw.setVisibility(visibility);
            mTvOutputTwoLatch.setVisibility(visibility);
            outputTwoLatchIv.setVisibility(visibility);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The RxJava 3 disposables and the RxJava 1 search subscription are released separately,
        // because they belong to different libraries. Ending the search subscription stops a
        // pending debounced emission from reaching views that are gone.
        if (!absFragmentCompositeDisposable.isDisposed())
            absFragmentCompositeDisposable.dispose();
        if (mSearchSubscription != null)
            mSearchSubscription.unsubscribe();
        // Removes observers registered with the fragment itself as owner; observers tied to the
        // view lifecycle are removed when that lifecycle ends.
        mUserEditStatus.removeObservers(this);
    }
}
