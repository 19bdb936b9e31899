/*
 * Shows a paged, searchable list of one device's users and opens add, edit and call-group edit
 * screens from it. onViewCreated reads the device and user name from the arguments, sets up
 * toolbar, FAB and snackbar, and builds a fragment-scoped UserViewModel whose factory receives the
 * search, load-status and count LiveData; it then subscribes a debounced search stream.
 * onViewStateRestored, which runs after onViewCreated, observes load status and count. A search
 * change, a saved call-group edit and showing the screen again each invalidate the view model's
 * data source so the list reloads. Request disposables, the search subscription and delayed FAB
 * callbacks are released in onDestroyView.
 */
package com.dormetor.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.adapters.UsersAdapterV2;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.CallGroupCodeValidator;
import com.dormetor.app.validators.CallGroupNameValidator;
import com.dormetor.app.validators.CallGroupNumberValidator;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.app.view.models.UserViewModel;
import com.dormetor.app.view.models.UserViewModelFactory;
import com.dormetor.app.view.models.UsersSharedViewModel;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.User;
import com.dormetor.shared.data.types.responses.IntercomSingleCallGroupRes;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import com.jakewharton.rxbinding.widget.RxTextView;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Also acts as the adapter's click listener, so taps on a user, on "add to call group" and on
 * "edit call group" in a row all land in the methods below.
 */
public class UsersFragment
        extends Fragment implements UsersAdapterV2.OnAdapterItemClickListener {

    private RecyclerView mUserRecyclerView;
    /**
     * Created in initAdapter and fed by the view model's paged list through submitList; it stays
     * null if initAdapter fails.
     */
    private UsersAdapterV2 usersAdapter;

    /**
     * Clear-search button, shown only while the search text is non-empty; its click listener is
     * swapped in onSearchTextChanged.
     */
    private ImageView resetSearchImageView;
    private TextView mUsersCountTv;


    /**
     * Rebuilt by every initFab call, so the scroll listener and onDestroyView always act on the
     * most recent instance.
     */
    IPalFab mPalFab;
    private IPalSnackBar mPalSnackBar;


    /**
     * Set in onViewCreated by casting the host activity, so a host that is not a
     * DeviceScanActivity throws ClassCastException there.
     */
    private DeviceScanActivity mActivity;

    /**
     * Collects the Disposable that each ConnectionManager request hands back through onSubscribed,
     * so that onDestroyView can cancel all of them at once.
     */
    private final CompositeDisposable usersFragmentCompositeDisposable = new CompositeDisposable();
    /**
     * RxJava 1 subscription to the debounced search text; it is kept apart from the RxJava 3
     * CompositeDisposable because the two types are not interchangeable.
     */
    private Subscription mSearchSubscription;


    /**
     * Both come from the fragment arguments and are passed on to every add or edit screen this
     * fragment opens; mDevice's id also keys all server calls.
     */
    private Device mDevice;
    private String mUserName;


    // view models
    private UserViewModel userViewModel;
    /**
     * Scoped to the activity, so another screen can post a user to it and this fragment reacts by
     * opening the edit screen.
     */
    UsersSharedViewModel mModel;

    /**
     * These three are handed to UserViewModelFactory in initAdapter and may be replaced by the
     * view model's own instances in onViewStateRestored, so later reads and observers use
     * whichever pair is current.
     */
    private MutableLiveData<String> mUserSearch = new MutableLiveData<>();
    private MutableLiveData<Integer> mUserLoadStatus = new MutableLiveData<>();
    private MutableLiveData<Integer> mUsersCount = new MutableLiveData<>();

    /**
     * Looked up in the activity layout, not the fragment's, so it is a view shared with the host.
     */
    private LottieAnimationView mUserLoadingAnim;


    EditText mSearchUsers;

    private TranslationManager mTranslationManager;


    /**
     * Main-thread handler that holds the delayed FAB re-show; its pending messages are cleared
     * when the view is destroyed.
     */
    Handler mScrollHandler;


    /**
     * Builds a three-field dialog for callGroup, checks the inputs on OK and, when all pass, sends
     * the changes to the server and reloads the list on success.
     */
    private void editCallGroup(CallGroup callGroup) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity,
                        R.style.AlertDialogStyle);

        String title = mTranslationManager.getTranslationString("edit_call_group");
        builder.setTitle(title);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_single_text_view,
                (ViewGroup) getView(), false);

        TextInputLayout callGroupNameTf =
                layout.findViewById(R.id.callGroupNameTf);
        callGroupNameTf.setHint(mTranslationManager.getTranslationString("name"));

        TextInputLayout callGroupCodeTf = layout
                .findViewById(R.id.callGroupCodeTf);
        callGroupCodeTf.setHint(mTranslationManager.getTranslationString("call_group_entry_code"));

        TextInputLayout callGroupNumberTf = layout
                .findViewById(R.id.callGroupNumberTf);
        callGroupNumberTf.setHint(mTranslationManager.getTranslationString("call_group_number"));

        final EditText callGroupNameInput =
                layout.findViewById(R.id.callGroupNameInput);

        final EditText callGroupCodeInput =
                layout.findViewById(R.id.callGroupCodeInput);

        final EditText callGroupNumberInput =
                layout.findViewById(R.id.callGroupNumberInput);

        final CheckBox isCallGroupIsHidden =
                layout.findViewById(R.id.callGroupIsHiddenCb);
        isCallGroupIsHidden.setText(mTranslationManager.getTranslationString("hidden_call_group"));


        builder.setView(layout);
        // The OK button gets a null listener here and its real one after show(), because
        // AlertDialog creates its buttons only on show and its default listener would dismiss the
        // dialog even on invalid input.
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), null);
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"),
                (dialog, id) -> dialog.dismiss());

        AlertDialog editCallGroupDialog = builder.create();

        editCallGroupDialog.show();

        final Button positiveButton = editCallGroupDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negButton = editCallGroupDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveButton.setBackgroundColor(
                Color.TRANSPARENT);
        negButton.setBackgroundColor(
                Color.TRANSPARENT);

        // Validators run in the order name, code, number; the first that throws marks its own
        // field and returns, leaving the dialog open so the user can correct it.
        positiveButton.setOnClickListener((View view) -> {

            // Got error message to valid its data
            try {
                new CallGroupNameValidator()
                        .validated(callGroupNameInput.getText().toString());
            } catch (ValidationErrorException validationError) {

                callGroupNameTf
                        .setError(mTranslationManager.getTranslationString("call_group_name_error"));

                return;
            }

            // Remove validation error message
            callGroupNameTf.setErrorEnabled(false);

            // Got error message to valid its data
            try {
                new CallGroupCodeValidator()
                        .validated(callGroupCodeInput.getText().toString());
            } catch (ValidationErrorException validationError) {

                callGroupCodeTf
                        .setError(mTranslationManager
                                .getTranslationString("call_group_code_error")
                        );

                return;
            }

            // Remove validation error message
            callGroupCodeTf.setErrorEnabled(false);

            // Got error message to valid its data
            try {
                new CallGroupNumberValidator()
                        .validated(callGroupNumberInput.getText().toString());
            } catch (ValidationErrorException validationError) {

                callGroupNumberTf
                        .setError(mTranslationManager
                                .getTranslationString("call_group_number_error")
                        );

                return;
            }

            // Dismiss when all inputs are valid
            editCallGroupDialog.dismiss();

            callGroupNameInput.getText().toString();
            // Keeps the id of the group being edited and takes name, display number, code and the
            // hidden flag from the dialog inputs.
            final CallGroup mCallGroup =
                    new CallGroup(callGroupNameInput.getText().toString(),
                            callGroup.get_id(),
                            callGroupNumberInput.getText().toString(),
                            callGroupCodeInput.getText().toString(),
                            isCallGroupIsHidden.isChecked());

            // The request body uses these four keys; the group id travels separately as an
            // argument of deviceUpdateCallGroup.
            HashMap<String, Object> params = new HashMap<>();

            params.put("code", mCallGroup.getCode());
            params.put("groupDisplayNumber", mCallGroup.getGroupDisplayNumber());
            params.put("name", mCallGroup.getName());
            params.put("callGroupHidden", mCallGroup.getCallGroupHidden());

            ConnectionManager
                    .getInstance()
                    .deviceUpdateCallGroup(MainApplication.applicationContext,
                            mDevice.getId(),
                            mCallGroup.get_id(),
                            params,
                            new Response() {

                                @Override
                                public void onResponse(Object response) {
                                    mPalSnackBar
                                            .showSnackBarWithNoAction(mTranslationManager
                                                    .getTranslationString("changes_saved"),
                                                    SnackBarUtils.SnackBarType.SuccessSnackBar);

                                    // Invalidating the current data source is what refreshes the
                                    // list, so a renamed or re-numbered group appears without
                                    // leaving the screen.
                                    userViewModel.userDataSourceFactory.userDataSource
                                            .invalidate();
                                }

                                @Override
                                public void onFailed(Object object) {
                                    mPalSnackBar
                                            .showSnackBarWithNoAction(mTranslationManager
                                                    .getTranslationString("operation_failed"),
                                                    SnackBarUtils.SnackBarType.ErrorSnackBar);
                                }

                                @Override
                                public void onSubscribed(Disposable compositeDisposable) {
                                    // Registering the request here lets onDestroyView cancel it if
                                    // the view goes away before the server answers.
                                    usersFragmentCompositeDisposable.add(compositeDisposable);
                                }
                            }
                    );
        });


        // The inputs are filled after the listener is set but before any user click, so the dialog
        // opens showing the group's current values; null fields become empty text and a null
        // hidden flag unchecks the box.
        if (callGroup != null) {

            callGroupNameInput.setText(callGroup.getName() != null ?
                    callGroup.getName() : "");

            callGroupCodeInput.setText(callGroup.getCode() != null ?
                    callGroup.getCode() : "");

            callGroupNumberInput.setText(callGroup.getGroupDisplayNumber() != null ?
                    callGroup.getGroupDisplayNumber() : "");

            isCallGroupIsHidden.setChecked(callGroup.getCallGroupHidden() != null ?
                    callGroup.getCallGroupHidden() : false);
        }
    }

    /**
     * Creates the view model with the device id and the three LiveData fields, then binds its
     * paged list to a new adapter for the view's lifetime; it does nothing if the RecyclerView is
     * not yet found.
     */
    private void initAdapter() {
        try {
            if (mUserRecyclerView != null) {
                // ViewModelProvider(this) scopes the view model to this fragment, so the factory
                // runs only when no instance is stored yet; otherwise the existing one and its
                // LiveData are returned.
                userViewModel = new ViewModelProvider(this,
                        new UserViewModelFactory(
                                mDevice.getId(),
                                mUsersCount,
                                mUserSearch,
                                mUserLoadStatus
                        )).get(UserViewModel.class);

                usersAdapter = new UsersAdapterV2(
                        mActivity,
                        (UsersAdapterV2.OnAdapterItemClickListener) this
                );

                // Observed with the view lifecycle owner so the adapter stops receiving lists once
                // the view is destroyed.
                userViewModel.userPagedList.observe(
                        getViewLifecycleOwner(),
                        users -> usersAdapter.submitList(users));

                mUserRecyclerView.setAdapter(usersAdapter);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance()
                    .setCustomKey(
                            "user",
                            Preferences.from(mActivity).getString("userId")
                    );
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Configures a new FAB whose click opens ManagerAddUserFragment with the device and user name
     * as arguments.
     */
    private void initFab() {
        mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(1);
        mPalFab.setFabImageResource(R.drawable.baseline_add_36);

        mPalFab.setFabActionClickListener((View view) -> {
            Fragment fragment = new ManagerAddUserFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("device", mDevice);
            bundle.putString("userName", mUserName);

            fragment.setArguments(bundle);

            // Add Manager_Add_User fragment
            mActivity.getPalCommonActivityMethods()
                    .beginTransaction(fragment, true, "ManagerAddUserFragment");
        });
    }

    /**
     * Idempotent, so the snackbar is created once per fragment instance even though onViewCreated
     * may run again.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null) return;
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    /**
     * Points the shared toolbar at this screen: translated "users" title, the right button hidden
     * and its text and listener cleared.
     */
    private void initToolbar() {
        IPalToolbar mPalToolbar = new PalToolbar(mActivity);

        if (mActivity != null) {
            mPalToolbar.setToolbarTitle(
                    mTranslationManager.getTranslationString("users")
            );
            mPalToolbar.hideToolbarRightImageViewButton();
            mPalToolbar.setToolbarRightButtonClickListener("", null);
            mPalToolbar.setToolbarState(2);
        }
    }

    /**
     * Maps load-status values to the loading animation: 1 starts the looping loading clip at 0.7
     * scale, 3 hides and pauses it, 4 plays the failure clip once at 0.3 scale, and every other
     * value, including the initial 0, changes nothing.
     */
    private void handleUsersLoadStatus() {

        mUserLoadStatus.observe(
                getViewLifecycleOwner(),
                status -> {
                    Utils.getLoadString(status);

                    // The switch unboxes status, so the LiveData must never hold null here.
                    switch (status) {
                        case 1:

                            // fromRawRes loads the composition asynchronously, so the animation
                            // changes only when the listener fires, possibly after a later status
                            // has already arrived.
                            final LottieTask<LottieComposition>
                                    result = LottieCompositionFactory.fromRawRes(mActivity,
                                    R.raw.loading);

                            result.addListener(lottieComposition -> {
                                mUserLoadingAnim.setScaleX(0.7f);
                                mUserLoadingAnim.setScaleY(0.7f);
                                mUserLoadingAnim.setComposition(lottieComposition);
                                mUserLoadingAnim.setVisibility(View.VISIBLE);
                                mUserLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
                                mUserLoadingAnim.playAnimation();
                            });
                            result.addFailureListener(throwable -> {

                            });

                            break;

                        // User list was loaded successfully
                        case 3:

                            mUserLoadingAnim.setVisibility(View.GONE);
                            mUserLoadingAnim.pauseAnimation();
                            break;

                        // Failed to load users
                        case 4:

                            // Pausing first stops the looping loading clip before the failure clip
                            // is loaded; visibility is left as case 1 set it.
                            if (mUserLoadingAnim.isAnimating()) {
                                mUserLoadingAnim.pauseAnimation();
                            }

                            final LottieTask<LottieComposition> failed =
                                    LottieCompositionFactory.fromRawRes(mActivity, R.raw.failed);

                            failed.addListener(lottieComposition -> {
                                mUserLoadingAnim.setScaleX(0.3f);
                                mUserLoadingAnim.setScaleY(0.3f);
                                // A repeat count of 0 plays the failure clip once and leaves it on
                                // its last frame.
                                mUserLoadingAnim.setRepeatCount(0);
                                mUserLoadingAnim.setComposition(lottieComposition);
                                mUserLoadingAnim.playAnimation();
                            });

                            failed.addFailureListener(throwable -> {

                            });

                            break;

                        default:

                            break;
                    }
                });
    }

    /**
     * Runs on the main thread for each debounced search value: it shows or hides the clear button,
     * stores the value in mUserSearch and invalidates the data source so the list reloads for it.
     */
    private void onSearchTextChanged(String searchValue) {
        /* whenever the searchValue changes we will check first
        if the searchValue is not empty then we will show the
        clean/reset/cancel ImageView (X) on the end side of the EditText */

        if (userViewModel != null) {
            if (userViewModel.userDataSourceFactory != null) {
                if (userViewModel.userDataSourceFactory.userDataSource != null) {

                    if (!searchValue.isEmpty()) {
                        resetSearchImageView.setVisibility(View.VISIBLE);
                        // The clear button empties the field and the stored search and reloads at
                        // once, without waiting for the debounce; the emptied field also sends one
                        // more debounced "" through this method later.
                        resetSearchImageView.setOnClickListener(view -> {
                            if (mSearchUsers != null) {
                                mSearchUsers.setText("");
                                mUserSearch.setValue("");

                                userViewModel.userDataSourceFactory.userDataSource.invalidate();
                            }
                        });
                    } else {
                        resetSearchImageView.setVisibility(View.GONE);
                        resetSearchImageView.setOnClickListener(null);
                    }

                    // Set before invalidate so that any load the invalidation starts can see the
                    // new search text, e.g. "ab" after typing "a" then "b".
                    mUserSearch.setValue(searchValue);
                    userViewModel.userDataSourceFactory.userDataSource.invalidate();
                }
            }
        }
    }


    @Override
    public void onAddDirectlyToCallGroup(CallGroup callGroup) {
        Fragment fragment = new ManagerAddUserFragment();

        Bundle b = new Bundle();
        b.putParcelable("device", mDevice);
        b.putString("userName", mUserName);
        b.putParcelable("callGroup", (Parcelable) callGroup);

        fragment.setArguments(b);

        // Add Manager_Add_User fragment
        mActivity.getPalCommonActivityMethods()
                .beginTransaction(fragment, true, "ManagerAddUserFragment");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        // Zeroes whatever padding the layout's root view declares.
        view.setPadding(0, 0, 0, 0);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mPalFab.clearFab();

        // A disposed CompositeDisposable disposes anything added to it later, so requests started
        // after this point are cancelled as soon as they subscribe.
        if (!usersFragmentCompositeDisposable.isDisposed()) {
            usersFragmentCompositeDisposable.dispose();
        }

        mActivity.getPalCommonActivityMethods().getConnectionObservable().removeObservers(this);
        mUserLoadStatus.removeObservers(this);
        mUsersCount.removeObservers(this);
        // Reads userViewModel without a null check, so it relies on initAdapter having created the
        // view model.
        userViewModel.userPagedList.removeObservers(this);

        if (mUserLoadingAnim != null) {
            if (mUserLoadingAnim.getComposition() != null) {
                mUserLoadingAnim.clearAnimation();
            }
        }

        // Drops any pending FAB re-show so it cannot run on a destroyed view.
        if (mScrollHandler != null) mScrollHandler
                .removeCallbacksAndMessages(null);
        if (mSearchSubscription != null)
            mSearchSubscription.unsubscribe();
    }

    @Override
    public void onUserClick(User user) {
        Fragment fragment = new ManagerEditUserFragment();

        Bundle b = new Bundle();
        b.putParcelable("device", mDevice);
        b.putParcelable("user", user);
        b.putString("userName", mUserName);
        b.putParcelable("callGroup",
                new CallGroup(user.getCallGroupName(),
                        user.getCallGroupId()));

        fragment.setArguments(b);

        // Hides the keyboard before the transaction so it does not stay open over the edit screen.
        Utils.hideSoftKeyboard(mActivity);

        // Add Manager_Edit_User fragment
        mActivity.getPalCommonActivityMethods()
                .beginTransaction(fragment, true, "ManagerEditUserFragment");
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Set before any observer is attached; 0 falls into the default branch of
        // handleUsersLoadStatus, so it does not start an animation.
        mUserLoadStatus.setValue(0);

        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();

            mTranslationManager = mActivity.getTranslationManager();
        }

        if (mActivity != null) {
            if (getView() != null) {
                Utils.hideSoftKeyboard(mActivity);
            }
        }

        Bundle bundle = getArguments();

        if (bundle != null) {
            mDevice = bundle.getParcelable("device");
            mUserName = bundle.getString("userName");
        }

        initToolbar();
        initFab();
        initSnackBar();

        mModel = new ViewModelProvider(mActivity)
                .get(UsersSharedViewModel.class);

        // The shared model delivers a pair of user and name from another screen; the first element
        // is sent as the user and the second as "userExistName" to a new edit screen.
        mModel.getUser()
                .observe(getViewLifecycleOwner(), item -> {
                    Fragment fragment = new ManagerEditUserFragment();

                    Bundle b = new Bundle();
                    b.putParcelable("device", mDevice);
                    b.putParcelable("user", (Parcelable) item.first);
                    b.putString("userName", mUserName);
                    b.putString("userExistName", item.second);

                    fragment.setArguments(b);

                    Utils.hideSoftKeyboard(mActivity);
                    mActivity.getPalCommonActivityMethods()
                            .beginTransaction(fragment, true, "ManagerEditUserFragment");
                });

        mUsersCountTv = view.findViewById(R.id.usersCountTv);
        mSearchUsers = view.findViewById(R.id.usersFilter);

        mUserRecyclerView = view.findViewById(R.id.userRecyclerView);
        mUserRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false));
        // Fixed size tells the RecyclerView that changes in item content do not change its own
        // size, so it skips relayout of itself on adapter updates.
        mUserRecyclerView.setHasFixedSize(true);

        resetSearchImageView = view.findViewById(R.id.resetSearch);
        resetSearchImageView.setVisibility(View.GONE);
        resetSearchImageView.setOnClickListener(null);

        mUserLoadingAnim = mActivity.findViewById(R.id.loadingAnim);
        mUserLoadingAnim.setScaleX(0.7f);
        mUserLoadingAnim.setScaleY(0.7f);

        // Forwards each connectivity change to the activity, which adjusts the views; the observer
        // ends with this view.
        mActivity
                .getPalCommonActivityMethods()
                .getConnectionObservable()
                .observe(getViewLifecycleOwner(),
                        (online) -> {
                            mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(
                                    online
                            );
                        });

        mUsersCountTv.setText(
                mTranslationManager.getTranslationString("users")
        );

        // Placed before the search subscription so the first search value, which RxTextView emits
        // for the current text on subscribe, finds the view model already built.
        initAdapter();

        // Filter the user list from the delayed text changes of the search field
        if (mSearchUsers == null) {
            // Fails here with a clear message instead of inside RxTextView when the layout has no
            // search field.
            throw new NullPointerException("view == null");
        }
        Observable<CharSequence> searchTextChanges = RxTextView.textChanges(mSearchUsers);
        Scheduler scheduler = Schedulers.computation();
        // The delay was lost from the first commit; 500 ms is chosen, as for the call group filter
        Observable<CharSequence> delayedSearch = searchTextChanges.debounce(500, TimeUnit.MILLISECONDS, scheduler);
        mSearchSubscription = delayedSearch.map(text -> text.toString())
                .subscribe(s -> mActivity.runOnUiThread(() -> onSearchTextChanged(s)));

        mScrollHandler = new Handler(Looper.getMainLooper());
        mUserRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Hide when starts scrolling
                        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                            if (mPalFab.isFabVisible()) {
                                mPalFab.hide();

                                mScrollHandler.postDelayed(
                                        () -> mPalFab.show(), 2000);
                            }
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // The search field is disabled while the list scrolls and enabled again
                        // once scrolling settles.
                        mSearchUsers.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
                    }
                }
        );

        // Shows any snackbar that a previously closed fragment left with the activity.
        mActivity.getPalCommonActivityMethods()
                .showSnackBarFromClosedFragment();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (userViewModel != null) {
            if (userViewModel.getUsersCount() != null) {
                mUsersCount = userViewModel.getUsersCount();
            }

            if (userViewModel.getUserLoadStatus() != null) {
                mUserLoadStatus = userViewModel.getUserLoadStatus();
            }

            if (userViewModel.getUserSearch() != null) {
                mUserSearch = userViewModel.getUserSearch();
            }
        }

        // Both observers use the view lifecycle owner and are added here, after the possible swap,
        // so they never watch a replaced LiveData.
        handleUsersLoadStatus();
        mUsersCount.observe(
                getViewLifecycleOwner(),
                count -> {
                    String text =
                            mTranslationManager
                                    .getTranslationString("users") + ": " + count;
                    // Shows the translated "users" label plus the count, e.g. "Users: 12",
                    // replacing the label-only text set in onViewCreated.
                    mUsersCountTv.setText(text);
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The add and edit screens only hide this one (PalCommonActivityMethods.beginTransaction),
        // so the activity's toolbar and FAB are taken back when it shows again, and the list
        // reloads what those screens changed.
        if (!hidden) {
            initToolbar();
            initFab();
            // Assumes initAdapter has created userViewModel.
            userViewModel.userDataSourceFactory.userDataSource.invalidate();
        }
    }

    @Override
    public void onEditCallGroup(String callGroupId) {
        ConnectionManager
                .getInstance()
                .deviceGetCallGroupForDevice(MainApplication.applicationContext,
                        mDevice.getId(),
                        callGroupId,
                        new Response() {

                            @Override
                            public void onResponse(Object response) {

                                // The response is expected to be an IntercomSingleCallGroupRes;
                                // any other type throws ClassCastException here.
                                final IntercomSingleCallGroupRes mCallGroupRes =
                                        (IntercomSingleCallGroupRes) response;

                                editCallGroup(mCallGroupRes.getCallGroup());
                            }

                            @Override
                            public void onFailed(Object object) {

                                // On failure no dialog opens and only an error snackbar is shown.
                                mPalSnackBar
                                        .showSnackBarWithNoAction(mTranslationManager
                                                        .getTranslationString("operation_failed"),
                                                SnackBarUtils.SnackBarType.ErrorSnackBar);
                            }

                            @Override
                            public void onSubscribed(Disposable compositeDisposable) {
                                usersFragmentCompositeDisposable.add(compositeDisposable);
                            }
                        }
                );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
