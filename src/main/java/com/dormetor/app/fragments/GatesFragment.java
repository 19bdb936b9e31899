/*
 * Drives the main screen that lists the user's gate devices. It builds a searchable, filterable
 * list and the side drawer with its actions, and turns each open request over Bluetooth or the
 * network into a locked screen, an animation and a result message. Open and load progress travel
 * as integer statuses through two activity-scoped view models, and onGatesOpenStatusChanged and
 * onGatesLoadStatusChanged react to them. When one open is started both ways under a timestamp,
 * DualOpenStatusManager keeps both results and shouldSkipStatusUpdate decides which status reaches
 * the screen. The instance is retained, so each new view rebuilds the adapter and listeners,
 * onDestroyView saves the search state and releases them, and onResume and onPause start and stop
 * Bluetooth work and the terms and info screens.
 */
package com.dormetor.app.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.AboutUsActivity;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.adapters.GatesAdapter;
import com.dormetor.app.adapters.SwipeAndDragHelper;
import com.dormetor.app.broadcastreceivers.BluetoothConnectionBroadcastReceiver;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalPhotoManager;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.app.implementations.PalSpNumOfVpDevices;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSharedPreferencesHandler;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.services.PalAutoOpenBeaconService;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.CheckUpdates;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.DualOpenStatus;
import com.dormetor.app.utils.DualOpenStatusManager;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.SwipeGestureListener;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.DeviceSearchViewModel;
import com.dormetor.app.view.models.GateLoadStatusViewModel;
import com.dormetor.app.view.models.GateOpenStatusViewModel;
import com.dormetor.app.view.models.InfoViewModel;
import com.dormetor.app.view.models.TcViewModel;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.yahoo.squidb.data.SimpleDataChangedNotifier;
import com.yahoo.squidb.data.SquidCursor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import permissions.PermissionsHelper;

import timber.log.Timber;

/**
 * Kept alive across configuration changes (see onCreate), with activity-scoped view models as its
 * shared state. Helper listeners and response objects are built with a reference to this fragment,
 * among them GatesItemListener, BluetoothListener, DeviceLoadResponse and the open responses, and
 * reach it through the package-visible members.
 */
public class GatesFragment extends Fragment {

    /**
     * Rebuilt in every onViewCreated, which sets it to null and then calls initAdapter, so code
     * that reads this field sees the adapter of the current view. It can still be null before the
     * first view exists, which is why toggleFilterIcon, resetGatesAnimation and
     * onConnectionStatusChanged check it.
     */
    public GatesAdapter mAdapter;

    DeviceScanActivity mActivity;
    PalPhotoManager mPalPhotoManager;

    GateOpenStatusViewModel mGateOpenViewModel;
    GateLoadStatusViewModel mGateLoadViewModel;
    private DeviceSearchViewModel mDeviceSearchViewModel;

    private MotionLayout mGateFragmentMl;
    private RecyclerView mRecyclerView;
    LinearLayoutManager mLinearLayoutManager;

    private SearchView mGatesSearchView;
    private ChipGroup mGatesSearchViewChipGroup;
    private Chip mInRangeChip;
    private Chip mCellChip;
    private Chip mVpChip;
    private Chip mLprChip;
    private Chip mAutoOpenChip;
    private Chip mSpiderChip;

    private ImageView ivFilter;
    /**
     * Holds either "listFilter" or "imageFilter". It is read from and written to Preferences under
     * "filterType" and maps to adapter gate type 1 for list and 0 for image.
     */
    private String mFilterType;
    /**
     * Timestamp key into DualOpenStatusManager for the open that is in progress. While it is 0, no
     * dual open is tracked and shouldSkipStatusUpdate lets every status through.
     */
    long mCurrentEpochTime;
    /**
     * Main-thread handler that carries the posted open statuses and the 8-second Bluetooth
     * timeout. removeCallbacksAndMessages(null) on it cancels all of them at once; the success,
     * failure and latch branches and onDestroyView do this.
     */
    Handler mStatusHandler = new Handler(Looper.getMainLooper());
    /**
     * Last open status this screen acted on. onGatesOpenStatusChanged ignores a repeat of it,
     * which is why the handled branches push 0 afterwards.
     */
    private Integer mCurrentGateOpenStatus = 0;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;

    /**
     * Process-wide singleton, keyed by the open timestamp, that records "BT" and "NETWORK"
     * progress for a device that can be opened both ways.
     */
    final DualOpenStatusManager mDualOpenStatusManager = DualOpenStatusManager.getInstance();

    DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private NavigationView mNavigationView;
    private Integer mTokenType;
    ItemTouchHelper mItemTouchHelper;
    AlertDialog alertDialog;

    private IPalFab mPalFab;
    private IPalSharedPreferencesHandler mBluetoothDevicesCount;

    /**
     * Loading composition last applied to mGatesLoadingAnim. onGatesLoadStatusChanged compares it
     * by reference to skip reloading when the view still shows it.
     */
    private LottieComposition mLottieComposition;
    private LottieTask<LottieComposition> mLottieViewTask;
    private LottieAnimationView mGatesLoadingAnim;

    /**
     * Debounce flag for Bluetooth opens. It is set when an open starts and cleared 1 second later,
     * so repeated taps within that second do nothing. lockButton3g below plays the same role for
     * network opens.
     */
    private boolean lockButton;
    boolean lockButton3g;
    boolean lockButtonLpr;

    private IPalToolbar mPalToolbar;
    IPalSnackBar mPalSnackBar;

    /**
     * Preferences file "NoConnection". It holds the offline counter that Utils updates on each
     * Bluetooth open attempt; a value of 30 or more while offline blocks the open.
     */
    private SharedPreferences mOfflineCntSp;

    private InfoFragment mInfoFragment;
    private TermsAndConditionsFragment mTermsAndConditionsFragment;
    private InfoViewModel mInfoViewModel;

    /**
     * Collects subscriptions from ConnectionManager, CheckUpdates and PendingLogsManager.
     * onDestroyView clears it instead of disposing it, so the same final container keeps accepting
     * subscriptions for the next view of this retained fragment.
     */
    final CompositeDisposable gatesFragmentCompositeDisposable = new CompositeDisposable();

    TranslationManager mTranslationManager;

    private IPalSharedPreferencesHandler mVpDevicesCount;

    /**
     * Created once per fragment instance and registered with the database in each onViewCreated.
     * onDestroyView unregisters every notifier, so registration and removal stay paired per view.
     */
    private SimpleDataChangedNotifier simpleDeviceNotifier;

    /**
     * True while no chip is checked. onSearchFocusChanged hides the chips on focus loss only in
     * that state.
     */
    private Boolean mShouldCloseFilters = Boolean.TRUE;

    private void initSnackBar() {

        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void hideLoadingAnim() {

        mGatesLoadingAnim.setVisibility(View.GONE);
    }

    /**
     * Puts the activity FAB back in mode 0. This is the state presentLogs and the log overlay
     * return to when the overlay closes.
     */
    private void initFab(){

        mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(0);
    }

    /**
     * Turns the FAB into a send button while the log overlay is open. A tap hides the overlay,
     * restores the FAB and uploads the BLE logs. A successful upload shows nothing and a failure
     * shows an error snackbar. The logs are read again at tap time, so the upload holds only BLE
     * logs, not the permission list shown on screen.
     */
    private void SetFabToPresentLogs() {

        mPalFab.setFabMode(1);

        mPalFab.setFabImageResource(R.drawable.baseline_send_36);

        mPalFab.setFabActionClickListener(new SingleClickListener() {
            @Override
            public void performClick(View view) {

                mActivity.findViewById(R.id.logsView).setVisibility(View.GONE);

                initFab();

                LogBluetooth request= new LogBluetooth();

                request.setLog(BLEManager.getInstance(mActivity.getApplicationContext()).getLogs());

                ConnectionManager.getInstance().userBluetoothOpenLog(MainApplication.applicationContext, request, new Response() {

                    @Override
                    public void onResponse(Object value) {}

                    @Override
                    public void onFailed(Object o) {

                        mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("log_upload_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                    }

                    @Override
                    public void onSubscribed(Disposable disposable) {
                        // Adding the subscription lets onDestroyView clear it if the view goes
                        // away before the upload answers.
                        gatesFragmentCompositeDisposable.add(disposable);
                    }
                });
            }
        });
    }

    /**
     * Called from every onResume. The toolbar is only configured once initViews has found the
     * recycler view; a resume before that leaves the new PalToolbar unconfigured.
     */
    private void initToolbar() {

        mPalToolbar = new PalToolbar(mActivity);

        if(mRecyclerView != null) {

            mPalToolbar.hideToolbarRightImageViewButton();

            mPalToolbar.setToolbarState(1, null);

            mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("my_devices"));

            mPalToolbar.setToolbarRightButtonClickListener("", null);

            mPalToolbar.setToolbarVisibility(View.VISIBLE);
        }
    }

    // Filters stay open while a chip is checked
    private void updateFilterState(ChipGroup group, List<Integer> ids){

        mShouldCloseFilters = ids.isEmpty();
    }

    /**
     * Gives the swipe detector the first look at each touch on the chip group, and a swipe up (see
     * initViews) hides the chips. A lift the detector did not consume becomes performClick, so
     * click handling and accessibility still see a tap. Other events return false and fall through
     * to the group's own handling.
     */
    private static boolean handleFilterTouch(GestureDetector detector, View v, MotionEvent event){

        if(detector.onTouchEvent(event)){

            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_UP){

            v.performClick();

            return true;
        }

        return false;
    }

    /**
     * Gaining focus always shows the chips. Losing focus hides them only while no chip is checked,
     * so an active filter stays visible and can be unchecked.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {

        if(hasFocus){

            changeFiltersVisibility(true);

        } else if (mShouldCloseFilters){

            changeFiltersVisibility(false);
        }
    }

    /**
     * Flips between list and image layout. The icon shows the layout a tap switches to: the tile
     * icon while in list mode and the list icon while in image mode. Clearing "filterUploaded"
     * makes saveGalleryTypeToServer send the new choice the next time a view is created.
     */
    private void toggleFilterIcon(View v){

        if(mFilterType.equals("listFilter")){

            mFilterType = "imageFilter";

            ivFilter.setImageResource(R.drawable.devices_list_icon);
        }

        else {

            mFilterType = "listFilter";

            ivFilter.setImageResource(R.drawable.devices_tile_icon);
        }


        Preferences.from(getContext()).setString("filterType",mFilterType);
        Preferences.from(getContext()).setBoolean("filterUploaded",false);
        // Switching to imageFilter passes 0 and switching to listFilter passes 1, the same mapping
        // initViews uses.
        if(mAdapter != null) mAdapter.switchGateType(!mFilterType.equals("imageFilter") ? 1 : 0);
    }

    /**
     * Needs mAdapter, mTranslationManager and mDeviceSearchViewModel to be set first: onAttach
     * sets the last two and onViewCreated calls initAdapter before this. It wires the recycler
     * with swipe and drag, the search view and chips, restores the saved query and chip, and
     * applies the stored list or image layout.
     */
    private void initViews(View view) {

        // Find the recycler view
        mRecyclerView =  view.findViewById(R.id.gateRecyclerView);

        mRecyclerView.requestFocus();

        // Define a layout for RecyclerView
        mLinearLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext());

        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        if (mAdapter != null) {

            mRecyclerView.setAdapter(mAdapter);
        }

        // Swipe and drag gestures reach the adapter through SwipeAndDragHelper, so this must run
        // after initAdapter has set mAdapter.
        mItemTouchHelper = new ItemTouchHelper(new SwipeAndDragHelper(mAdapter));
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mGatesSearchView = view.findViewById(R.id.gatesSearchView);
        mGatesSearchView.setQueryHint(mTranslationManager.getTranslationString("search"));

        // The inner text field and close button are found by their appcompat ids so the hint, text
        // and close icon can be made white. setIconifiedByDefault(false) keeps the field expanded.
        SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) mGatesSearchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(ContextCompat.getColor(mActivity, R.color.white));
        searchEditText.setTextColor(ContextCompat.getColor(mActivity, R.color.white));

        mGatesSearchView.setIconifiedByDefault(false);

        ImageView closeButton = mGatesSearchView.findViewById(R.id.search_close_btn);
        closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        mGatesSearchViewChipGroup = view.findViewById(R.id.gatesSearchFilterCg);
        mInRangeChip = view.findViewById(R.id.inRangeChip);
        mCellChip = view.findViewById(R.id.cellularChip);
        mSpiderChip = view.findViewById(R.id.spiderChip);
        mLprChip = view.findViewById(R.id.lprChip);
        mVpChip = view.findViewById(R.id.vpChip);
        mAutoOpenChip = view.findViewById(R.id.autoOpenChip);

        mInRangeChip.setText(mTranslationManager.getTranslationString("chip_in_range"));
        mCellChip.setText(mTranslationManager.getTranslationString("chip_cellular"));
        mLprChip.setText(mTranslationManager.getTranslationString("chip_lpr"));
        mSpiderChip.setText(mTranslationManager.getTranslationString("chip_spider"));
        mLprChip.setText(mTranslationManager.getTranslationString("chip_lpr"));
        mVpChip.setText(mTranslationManager.getTranslationString("chip_vp"));
        mAutoOpenChip.setText(mTranslationManager.getTranslationString("auto_open"));

        // Keeps mShouldCloseFilters in step with whether any chip is checked.
        mGatesSearchViewChipGroup.setOnCheckedStateChangeListener((group, ids) -> updateFilterState(group, ids));

        searchEditText.setOnClickListener((new SingleClickListener() {
            @Override
            public void performClick(View v) {

                changeFiltersVisibility(true);
            }
        }));

        // A swipe up on the chip row collapses the chips whether or not one is checked.
        GestureDetector gesture = new GestureDetector(getContext(), new SwipeGestureListener() {

            @Override
            public void onSwipeUp() {

                changeFiltersVisibility(false);
            }
        });

        mGatesSearchViewChipGroup.setOnTouchListener((v, event) -> {

            return handleFilterTouch(gesture, v, event);
        });

        // Each chip maps to a filter code for changeSearchFilter: in range 0, cellular 1, spider
        // 2, LPR 3, VP 4 and auto open 5. Unchecking any chip sends -1.
        mInRangeChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip1Checked(buttonView, isChecked));
        mCellChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip3Checked(buttonView, isChecked));
        mSpiderChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip4Checked(buttonView, isChecked));
        mLprChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip5Checked(buttonView, isChecked));
        mVpChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip6Checked(buttonView, isChecked));
        mAutoOpenChip.setOnCheckedChangeListener((buttonView, isChecked) -> onChip2Checked(buttonView, isChecked));

        mGatesSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return true;
            }

            // Every keystroke re-filters the adapter, while submit is consumed with no extra
            // action.
            @Override
            public boolean onQueryTextChange(String newText) {

                mAdapter.getFilter().filter(newText);

                return true;
            }
        });

        // Restores the query that onDestroyView saved in the activity-scoped view model. Passing
        // true submits it, so the list is filtered at once.
        String searchPhrase = mDeviceSearchViewModel.getSearchPhrase();

        if(!searchPhrase.isEmpty()){

            mGatesSearchView.setQuery(searchPhrase, true);
        }

        // -1 means no chip was checked when the last view was destroyed. Otherwise, checking the
        // saved chip again fires its listener and reapplies its filter.
        int selectedFilterChash = mDeviceSearchViewModel.getChipGroup();

        //for situations like - back from navigation destination
        if(selectedFilterChash != -1){

            mGatesSearchViewChipGroup.check(selectedFilterChash);

            changeFiltersVisibility(true);

        } else {

            changeFiltersVisibility(false);
        }

        mGatesSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) ->  onSearchFocusChanged(v, hasFocus));

        // The callback does nothing, and the global layout listener removes itself after the first
        // layout, so it runs once per view.
        recyclerViewReadyCallback = () -> {};

        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (recyclerViewReadyCallback != null) {
                            recyclerViewReadyCallback.onLayoutReady();
                        }
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Search view is only enabled while the list is idle
                boolean isDragging = (newState == RecyclerView.SCROLL_STATE_IDLE);

                if(mGatesSearchView != null) {

                    mGatesSearchView.setEnabled(isDragging);
                }

                // The keyboard is hidden as soon as a drag starts.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){

                    Utils.hideSoftKeyboard(mActivity);
                }
            }
        });

        ivFilter = view.findViewById(R.id.filter);

        // Defaults to "listFilter" when nothing has been stored yet.
        mFilterType = Preferences.from(getContext()).getString("filterType", "listFilter");

        ivFilter.setOnClickListener(this::toggleFilterIcon);

        if (mFilterType != null && mFilterType.equals("listFilter")) {

            ivFilter.setImageResource(R.drawable.devices_tile_icon);

        } else {

            ivFilter.setImageResource(R.drawable.devices_list_icon);
        }

        if(mAdapter != null) {mAdapter.switchGateType(mFilterType.equals("listFilter") ? 1 : 0);  }
    }

    /**
     * Stores the predefined filter code on the adapter and then reloads the list on the UI thread.
     * The -1 from an unchecked chip goes through the same path.
     */
    private void changeSearchFilter(int chashType) {

        mAdapter.setPredefinedFilter(chashType);

        mActivity.runOnUiThread(() -> mAdapter.loadGates());
    }

    /**
     * Shows or hides all six chips together; the chip group view itself keeps its visibility.
     */
    private void changeFiltersVisibility(final boolean startFiltered) {

        mInRangeChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
        mCellChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
        mSpiderChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
        mLprChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
        mVpChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
        mAutoOpenChip.setVisibility(startFiltered ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty local table sets load status 1, which shows the loading animation, and asks the
     * server for all authorised devices through DeviceLoadResponse. A table with at least one row
     * sets 3, which hides the animation. The cursor is used only for its count and is closed
     * before returning. The Retry action of load status 4 calls this again.
     */
    private void checkForNewDevices() {

        SquidCursor<DormeTorDevice> allGates = getDB().getAllGates();

        if (allGates.getCount() == 0) {

            mActivity.runOnUiThread(() -> mGateLoadViewModel.setGatesLoadStatus(1));

            ConnectionManager.getInstance().deviceGetAllAuthDevices(MainApplication.applicationContext, new DeviceLoadResponse(this));

        } else {

            mActivity.runOnUiThread(() -> mGateLoadViewModel.setGatesLoadStatus(3));
        }

        allGates.close();
    }

    /**
     * Shows the terms screen 2 seconds later when the user has not accepted them and the gates are
     * not in load status 1. For example, status 3 from a filled local table passes, while status 1
     * from an empty table skips the terms until a later resume.
     */
    private void checkTerms() {

        if (!Preferences.from(mActivity).didUserAcceptedTerms() && mGateLoadViewModel.getGatesLoadStatus() != null
                && mGateLoadViewModel.getGatesLoadStatus().getValue() != null
                && mGateLoadViewModel.getGatesLoadStatus().getValue() != 1) {

            // Handler() without a looper binds to the calling thread's looper, here the main
            // thread.
            new Handler().postDelayed(this::runTermsTransition, 2000L);
        }
    }

    /**
     * Saves the search state for the next view, then undoes what onCreateView and onViewCreated
     * attached: the drawer listener, pending status posts, BLE scanning and refresh, gate
     * animations, database notifiers and Lottie listeners. The drawer fields are nulled so
     * onCreateView looks them up again instead of keeping views held by the retained instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        String userSearchPhrase = mGatesSearchView.getQuery().toString();

        // An empty query or an unchecked group leaves any earlier saved values in the view model
        // as they were.
        if(!userSearchPhrase.isEmpty()){

            mDeviceSearchViewModel.setSearchPhrase(userSearchPhrase);
        }

        int chip = mGatesSearchViewChipGroup.getCheckedChipId();

        if(chip != -1){

            mDeviceSearchViewModel.setChipGroup(chip);
        }

        mDrawerLayout.removeDrawerListener(mActionBarDrawerToggle);
        mDrawerLayout = null;
        mActionBarDrawerToggle = null;
        mNavigationView = null;

        if (!gatesFragmentCompositeDisposable.isDisposed()) {
            gatesFragmentCompositeDisposable.clear();
        }

        // Cancelling the posts also drops the 8-second Bluetooth timeout, so an open still running
        // gets no failure status from this screen. The please-wait dialog is hidden at the same
        // time.
        if (mStatusHandler != null) {

            mStatusHandler.removeCallbacksAndMessages(null);
            mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
        }

        // Scanning, in-range state and refresh are stopped here even when no Bluetooth device is
        // stored, unlike in onPause.
        BLEManager.getInstance(mActivity.getApplicationContext()).stopScanWrapper(mActivity.getApplicationContext());
        BLEManager.getInstance(mActivity.getApplicationContext()).resetInRange();
        BLEManager.getInstance(mActivity.getApplicationContext()).stopRefreshGates();

        resetGatesAnimation();

        getDB().unregisterAllDataChangedNotifiers();

        if(mGatesLoadingAnim != null) {

            mGatesLoadingAnim.clearAnimation();
            mGatesLoadingAnim.removeAllAnimatorListeners();
        }
    }

    /**
     * Lets the drawer toggle consume the home item before normal menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops Bluetooth work only when at least one Bluetooth device is stored, the same condition
     * onResume uses to start it, and broadcasts needToStartScan false on the local bus. The terms
     * and info fragments added in onResume are removed here, so each resume adds one fresh pair.
     * Both view model statuses return to 0.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mBluetoothDevicesCount == null) {

            mBluetoothDevicesCount = new PalSpNumOfBluetoothDevices(mActivity);
        }

        if (mBluetoothDevicesCount.read() > 0) {

            BLEManager.getInstance(mActivity.getApplicationContext()).stopScanWrapper(mActivity.getApplicationContext());
            BLEManager.getInstance(mActivity.getApplicationContext()).resetInRange();
            BLEManager.getInstance(mActivity.getApplicationContext()).stopRefreshGates();

            final Intent intent = new Intent("com.dormetor.app.startBleScan");
            intent.putExtra("needToStartScan", false);
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

            resetGatesAnimation();
        }

        FragmentActivity activity = mActivity;

        if (activity != null && mTermsAndConditionsFragment != null) {

            activity.getSupportFragmentManager().beginTransaction().remove(mTermsAndConditionsFragment).commit();
        }

        if (activity != null && mInfoFragment != null) {

            activity.getSupportFragmentManager().beginTransaction().remove(mInfoFragment).commit();
        }

        // Pending history logs are handed off on both pause and resume, using this fragment's
        // disposable container.
        PendingLogsManager.getInstance().handlePendingHistoryLogs(gatesFragmentCompositeDisposable);

        Utils.hideSoftKeyboard(mActivity);

        mGateLoadViewModel.setGatesLoadStatus(0);
        mGateOpenViewModel.setGatesOpenStatus(0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The screens opened from here only hide this one (PalCommonActivityMethods.beginTransaction),
        // so the message a closed screen left ("device_added") is shown when it shows again.
        if (!hidden) {
            mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
        }
    }

    /**
     * Order matters here. Both statuses are reset to 0 before checkForNewDevices, so the value it
     * sets is a change the observers see. The load status is then read back to decide on the
     * update check. The terms and info fragments are added before checkTerms can animate to them.
     */
    @Override
    public void onResume() {
        super.onResume();

        initToolbar();

        if (mBluetoothDevicesCount == null) {

            mBluetoothDevicesCount = new PalSpNumOfBluetoothDevices(mActivity);
        }

        // From API 31 scanning also needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while older
        // versions check only fine location. Nothing starts when no Bluetooth device is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (mBluetoothDevicesCount.read() > 0 && PermissionsHelper.hasPermissions(mActivity, "android.permission.ACCESS_FINE_LOCATION")
                    && PermissionsHelper.hasPermissions(mActivity, "android.permission.BLUETOOTH_SCAN")
                    && PermissionsHelper.hasPermissions(mActivity, "android.permission.BLUETOOTH_CONNECT")) {

                startBleOperations();
            }

        } else if (mBluetoothDevicesCount.read() > 0
                && PermissionsHelper.hasPermissions(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {

            startBleOperations();
        }

        // Runs on every resume; startAutoOpenService applies its own conditions.
        startAutoOpenService();

        Utils.updateAllWidgets(mActivity);

        PendingLogsManager.getInstance().handlePendingHistoryLogs(gatesFragmentCompositeDisposable);

        mGateLoadViewModel.setGatesLoadStatus(0);
        mGateOpenViewModel.setGatesOpenStatus(0);

        checkForNewDevices();

        // The update check runs only when checkForNewDevices found local gates (status 3). With an
        // empty table it is skipped for this resume.
        if (mGateLoadViewModel.getGatesLoadStatus() != null
                && mGateLoadViewModel.getGatesLoadStatus().getValue() != null
                && mGateLoadViewModel.getGatesLoadStatus().getValue() == 3) {

            new CheckUpdates().run(mActivity, gatesFragmentCompositeDisposable, new GatesLoadCallback(this));
        }

        FragmentActivity activity = mActivity;

        if (activity != null) {

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            // New instances are created on each resume, and onPause removes them through these
            // references.
            mTermsAndConditionsFragment = new TermsAndConditionsFragment();
            mInfoFragment = new InfoFragment();

            fragmentManager.beginTransaction()
                    .add(R.id.termsAndConditionsFragment, mTermsAndConditionsFragment)
                    .add(R.id.infoFragment, mInfoFragment)
                    .commit();
        }

        checkTerms();
    }

    /**
     * Reads every drawer title again from the translation manager, which is why it is called after
     * a language change. The add-device and linked-devices items are shown and enabled only for a
     * primary token. The version item is centered with an AlignmentSpan.
     */
    private void updateNavigationDrawerTitles() {

        if (mNavigationView != null) {

            final Menu menu = mNavigationView.getMenu();

            final MenuItem item = menu.findItem(R.id.settings_add_new_gate);
            final MenuItem linkingItem = menu.findItem(R.id.settings_linked_devices);
            final MenuItem languageItem = menu.findItem(R.id.settings_change_language);
            final MenuItem tutorialItem = menu.findItem(R.id.settings_tutorial);
            final MenuItem legendItem = menu.findItem(R.id.settings_legend);
            final MenuItem refreshItem = menu.findItem(R.id.settings_refresh);
            final MenuItem versionItem = menu.findItem(R.id.settings_version);
            final MenuItem aboutUsItem = menu.findItem(R.id.settings_about_us);

            linkingItem.setTitle(mTranslationManager.getTranslationString("linked_devices"));
            item.setTitle(mActivity.getTranslationManager().getTranslationString("add_new_device"));
            languageItem.setTitle(mActivity.getTranslationManager().getTranslationString("language"));
            tutorialItem.setTitle(mActivity.getTranslationManager().getTranslationString("tutorial"));
            legendItem.setTitle(mActivity.getTranslationManager().getTranslationString("symbols"));
            refreshItem.setTitle(mActivity.getTranslationManager().getTranslationString("refresh"));
            aboutUsItem.setTitle(mActivity.getTranslationManager().getTranslationString("about_us"));

            linkingItem.setVisible(Utils.isPrimaryToken(mTokenType));
            linkingItem.setEnabled(Utils.isPrimaryToken(mTokenType));
            item.setVisible(Utils.isPrimaryToken(mTokenType));
            item.setEnabled(Utils.isPrimaryToken(mTokenType));

            final SpannableString s = new SpannableString("1.5.082 (344)");
            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0);
            versionItem.setTitle(s);

        }
    }

    /**
     * Lists the languages from TranslationManager. The tapped index goes to onLanguageSelected,
     * which relies on getLanguageCode using the same order.
     */
    public void chooseLanguage() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mTranslationManager.getTranslationString("make_selection"));

        final String[] languages = mTranslationManager.getLanguages();

        builder.setItems(languages, (dialog, which) -> onLanguageSelected(dialog, which));

        builder.create().show();
    }

    /**
     * After the language is stored it refreshes the drawer and toolbar texts here and sets the
     * InfoViewModel flag, so observers of that flag can refresh theirs.
     */
    private void onLanguageSelected(DialogInterface dialog, int which) {

        updateLanguage(which);

        updateNavigationDrawerTitles();

        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("my_devices"));
        mPalToolbar.setToolbarNoInternetText(mTranslationManager.getTranslationString("no_internet_connection"));

        mInfoViewModel.setLanguageUpdated(Boolean.TRUE);
    }

    /**
     * Turns the index into a language code, stores it as the default locale and fills the
     * translation map again, so strings fetched afterwards come in the new language.
     */
    public void updateLanguage(final int index) {

        String languageKey = mTranslationManager.getLanguageCode(index);

        Locale locale = new Locale(languageKey);

        mTranslationManager.storeDefaultLanguage(locale, mActivity);

        mTranslationManager.populatePickedLanguageHashMap(mActivity, "");
    }

    /**
     * Opens the tutorial page in a browser. If starting the activity throws, for example when no
     * app handles the intent, the address is shown in a snackbar instead.
     */
    public void startTutorial() {

        try {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gates.example/tutorials"));

            startActivity(browserIntent);

        } catch (Exception ex) {

            if (mPalSnackBar != null) {

                mPalSnackBar.showSnackBarWithNoAction("https://www.gates.example/tutorials", SnackBarUtils.SnackBarType.SuccessSnackBar);
            }
        }
    }

    /**
     * Reuses the MotionLayout with the info scenes. onInfoClosed sets the progress back to 0 when
     * InfoViewModel reports that it closed.
     */
    public void showLegend() {

        if (mGateFragmentMl != null) {

            mGateFragmentMl.setTransition(R.id.infoStartScene, R.id.infoEndScene);
            mGateFragmentMl.transitionToEnd();
        }
    }

    /**
     * Closes and recreates the local database, reloads its operations and restarts the app from
     * SplashActivity. The activity finishes only after the removal of this fragment has committed.
     * If the activity is already finishing, the database is still rebuilt but no restart happens.
     * The drawer refresh item and load status 5 both call this.
     */
    public void resetDataBase() {

            if(getDB().isOpen()) {
                getDB().close();
            }

            getDB().recreate();

            Utils.reloadDatabaseOperations(mActivity);

        if (mActivity != null && !mActivity.isFinishing()) {

            startActivity(new Intent(mActivity, SplashActivity.class));

            mActivity.getSupportFragmentManager().beginTransaction()
                    .remove(this)
                    .runOnCommit(() -> mActivity.finish())
                    .commit();
        }
    }

    /**
     * Null-checked because pause and destroy can run before an adapter exists.
     */
    public void resetGatesAnimation() {

        if(mAdapter != null){

            mAdapter.resetAnimators();
        }
    }

    /**
     * Drawer handler for the version item: it shows the log overlay and closes the drawer.
     */
    public void logs() {

        presentLogs();
        mDrawerLayout.closeDrawers();
    }

    /**
     * Returns a header line followed by one granted permission per line. It checks
     * REQUESTED_PERMISSION_GRANTED in the flags array that runs parallel to requestedPermissions.
     * If the lookup throws, including when nothing is requested and the array is null, the
     * exception is printed and only the header is returned.
     */
    private String getGrantedPermissions(){

        String[] permissionList = new String[0];
        List<String> permissionsArray = new ArrayList<>();

        StringBuilder permission = new StringBuilder("\n Current granted permissions are:\n");

        try {

            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++){

                if((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {

                    permissionsArray.add(packageInfo.requestedPermissions[i]);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        permissionList = permissionsArray.toArray(permissionList);

        for(String x:permissionList){

            permission.append(x).append("\n");
        }

        return permission.toString();
    }

    /**
     * Shows the BLE logs plus the granted permissions in the logs overlay, and only when the view
     * exists. Tapping the text closes the overlay and restores the FAB, while the FAB in send mode
     * uploads the logs (see SetFabToPresentLogs).
     */
    public void presentLogs() {

        LogBluetooth request= new LogBluetooth();

        request.setLog(BLEManager.getInstance(mActivity.getApplicationContext()).getLogs());

        request.appendToLog(getGrantedPermissions());

        if (getView() != null) {

            final FrameLayout frameLayout = getView().findViewById(R.id.logsView);

            frameLayout.setVisibility(View.VISIBLE);

            SetFabToPresentLogs();

            TextView textView = getView().findViewById(R.id.logTextView);
            textView.setText(request.getLog());
            textView.setOnClickListener(new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    frameLayout.setVisibility(View.GONE);

                    initFab();
                }
            });
        }
    }

    /**
     * Starts the crop activity with an oval, fixed-ratio crop of at least 150 by 150. Request code
     * 203 routes the result to onActivityResult. Without a context a toast is shown instead.
     */
    public void updateUserImage() {

            if(getContext() != null) {

                CropImageOptions cropImageOptions = new CropImageOptions();

                cropImageOptions.guidelines = CropImageView.Guidelines.ON;

                cropImageOptions.cropShape = CropImageView.CropShape.OVAL;

                cropImageOptions.fixAspectRatio = true;

                cropImageOptions.minCropWindowWidth = 150;

                cropImageOptions.minCropWindowHeight = 150;

                cropImageOptions.scaleType = CropImageView.ScaleType.CENTER;

                Context context = getContext();

                final Intent intent = new Intent();
                intent.setClass(context, CropImageActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropImageOptions);
                intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                startActivityForResult(intent, 203);

            } else {

                Toast.makeText(mActivity, mTranslationManager.getTranslationString("cant_open_camera"), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * For request 203 with RESULT_OK it scales the cropped image to a thumbnail, encodes it as
     * JPEG and uploads it as a multipart part. ProfilePicResponse receives the thumbnail along
     * with the server answer. A read failure is only printed. For result code 204 it prints the
     * error carried by the crop result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 203) {

            CropImageView.CropResult result = null;

            if(data != null) {

                result = (CropImage.ActivityResult) data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
            }

            if (resultCode == Activity.RESULT_OK) {

                Uri resultUri = result.getUriContent();

                try {

                    Bitmap thumbnail = mPalPhotoManager.getThumbnail(resultUri);

                    final MultipartBody.Part body = MultipartBody.Part.create(RequestBody.create(MediaType.parse("image/jpg"), mPalPhotoManager.bitmapToJpg(thumbnail)));

                    ConnectionManager.getInstance().uploadImage(MainApplication.applicationContext, body, new ProfilePicResponse(this, thumbnail));

                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else if (resultCode == 204) {

                Exception error = result.getError();

                error.printStackTrace();
            }
        }
    }

    /**
     * Stops scanning and resets in-range state and animations before the first add-device screen
     * is shown; onHiddenChanged covers the return.
     */
    public void addNewGate() {

        BLEManager.getInstance(mActivity.getApplicationContext()).resetInRange();
        BLEManager.getInstance(mActivity.getApplicationContext()).stopScanWrapper(mActivity.getApplicationContext());
        BLEManager.getInstance(mActivity.getApplicationContext()).stopRefreshGates();

        resetGatesAnimation();

        mActivity.getPalCommonActivityMethods().beginTransaction(new AddNewGateFragment_1(), true, AddNewGateFragment_1.class.getSimpleName());
    }

    /**
     * Creates an adapter only when none exists, and onViewCreated forces this by nulling it first.
     * Animations count as disabled when the system animator duration scale is 0. A missing setting
     * counts as enabled.
     */
    public void initAdapter() {

        if (mAdapter == null) {

            boolean animationsDisabled = false;

            try {

                animationsDisabled = Settings.Global.getFloat(mActivity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE) == 0;

            } catch (Settings.SettingNotFoundException e) {
            }

            mAdapter = new GatesAdapter(mTokenType, animationsDisabled);
            mAdapter.setListener(new GatesItemListener(this));
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE on the activity window blocks every touch while an open runs, and the
     * root view is dimmed to 70% opacity. Unlocking clears both.
     */
    private void lockGatesScreen(boolean lock) {

        if (lock) {

            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        } else {

            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        mRecyclerView.getRootView().setAlpha(lock ? 0.7f : 1.0f);
    }

    /**
     * Starts a Bluetooth open unless one began less than a second ago or the device is null. It
     * updates the offline counter, then either blocks with a dialog or sets open status 1,
     * schedules failure status 4 after 8 seconds and asks BLEManager to connect. A success,
     * failure or latch status cancels that timeout through mStatusHandler. For a device that can
     * also open over the network, the BT entry for timeStampOpenStarted is marked started so
     * shouldSkipStatusUpdate can weigh both results.
     */
    final void openBtBasedDevice(final DormeTorDevice inRangeDormeTorDevice, final long timeStampOpenStarted) {

        if(lockButton == false && inRangeDormeTorDevice != null) {

            lockButton = true;

            Utils.updateOfflineOpenCounter(mOfflineCntSp);

            // Allow to lock + unlock the buttons very quickly
            if(getView() != null) {
                getView().postDelayed(() -> lockButton = false, 1000);

            }

            // The device counts as online only when the activity's connection observable exists
            // and holds true. A missing or null value counts as offline.
            boolean tmpIsOnline = mActivity.getPalCommonActivityMethods() != null && mActivity.getPalCommonActivityMethods().getConnectionObservable() != null && mActivity.getPalCommonActivityMethods().getConnectionObservable().getValue() != null && mActivity.getPalCommonActivityMethods().getConnectionObservable().getValue();

            // Offline with the counter at 30 shows the dialog and skips the open; at 29 the open
            // goes ahead. The dialog cannot be cancelled, and its OK button releases the lock
            // early.
            if(!tmpIsOnline && Utils.getOfflineConnectionCounter(mOfflineCntSp) >= 30){

                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mTranslationManager.getTranslationString("no_internet_connection"));
                builder.setMessage(mTranslationManager.getTranslationString("establish_connection_before_continuing"));
                builder.setCancelable(false);
                builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), (dialog, which) -> {

                    lockButton = false;
                    dialog.dismiss();
                });

                final Dialog alert = builder.create();
                alert.show();

            } else {

                if (mStatusHandler == null) {
                    mStatusHandler = new Handler(Looper.getMainLooper());
                }

                if (inRangeDormeTorDevice.getDeviceId() != null && SharedUtils.is4gBtBySerial(inRangeDormeTorDevice.getDeviceId())) {

                    mDualOpenStatusManager.updateValue(timeStampOpenStarted, "BT", 1);
                }

                mStatusHandler.post(() -> mGateOpenViewModel.setGatesOpenStatus(1));

                // Unless cancelled first, this marks the BT part failed and sets status 4 after
                // 8000 ms.
                mStatusHandler.postDelayed(() -> setBtOpenStatusAfterTimeout(timeStampOpenStarted), 8000);

                BLEManager.getInstance(mActivity.getApplicationContext()).connect(mActivity.getApplicationContext(), timeStampOpenStarted, 8, inRangeDormeTorDevice);
            }
        }
    }

    // Status 4 marks the Bluetooth open as failed once the timeout passed
    private void setBtOpenStatusAfterTimeout(long timeStampOpenStarted) {

        mDualOpenStatusManager.updateValue(timeStampOpenStarted, "BT", 4);
        mGateOpenViewModel.setGatesOpenStatus(4);
    }

    private void openLinkedDevicesFragment() {

        final DeviceLinkFragment linkDeviceFragment = new DeviceLinkFragment();

        mActivity.getPalCommonActivityMethods().beginTransaction(linkDeviceFragment, true, DeviceLinkFragment.class.getSimpleName());
    }

    /**
     * The single-argument form always takes the 3G path, because timestamp 0 selects it.
     */
    final void openNetBasedDevice(final DormeTorDevice inRangeDormeTorDevice) {

        openNetBasedDevice(inRangeDormeTorDevice, 0L);
    }

    /**
     * Sends an open over the network, to relay output "2" when the device is in the second relay
     * setting and to "1" otherwise. Timestamp 0 uses the 3G call and posts status 1 through the
     * handler. Any other timestamp is a dual open: the NETWORK entry is marked started, status 1
     * is set directly and the timestamp is sent in hex, so 255 becomes "ff". A second call within
     * 1 second is ignored.
     */
    final void openNetBasedDevice(final DormeTorDevice inRangeDormeTorDevice, Long timestamp) {

        if(mStatusHandler == null) {

            mStatusHandler = new Handler(Looper.getMainLooper());
        }

        final String serialNumber = Utils.deviceIdNormalizer(inRangeDormeTorDevice.getDeviceId());
        final String outPutSettings = Utils.isInSecondRelaySetting(inRangeDormeTorDevice.getDeviceId()) ? "2" : "1";

        if(lockButton3g == false) {

            lockButton3g = true;

            if(getView() != null) {

                getView().postDelayed(() -> lockButton3g = false, 1000);

            }

            if (timestamp == 0L) {

                mStatusHandler.post(() -> mGateOpenViewModel.setGatesOpenStatus(1));

                ConnectionManager.getInstance().deviceOpenGate3G(MainApplication.applicationContext, serialNumber, 100, outPutSettings, new OpenGate3GResponse(this, inRangeDormeTorDevice));

            } else {

                // Update open status manager object with 4g status only.
                mDualOpenStatusManager.updateValue(timestamp, "NETWORK", 1);

                mGateOpenViewModel.setGatesOpenStatus(1);

                ConnectionManager.getInstance().deviceOpenGate4G(MainApplication.applicationContext, serialNumber, 100, outPutSettings, Long.toHexString(timestamp), new NetworkOpenResponse(this, timestamp, inRangeDormeTorDevice));
            }
        }
    }

    /**
     * Uploads the stored filter type once per change. toggleFilterIcon clears "filterUploaded" and
     * a successful response sets it, so a failed upload is tried again on the next view creation.
     */
    private void saveGalleryTypeToServer() {

        if (!Preferences.from(getContext()).getBoolean("filterUploaded")) {

            HashMap<String, Object> body = new HashMap<>();

            body.put("filterType", Preferences.from(getContext()).getString("filterType", "listFilter"));

            ConnectionManager.getInstance().userUpdateUserDetails(MainApplication.applicationContext, body, new Response() {

                @Override
                public void onResponse(Object value) {

                    Preferences.from(getContext()).setBoolean("filterUploaded", true);
                }

                @Override
                public void onFailed(Object o) {
                }

                @Override
                public void onSubscribed(Disposable disposable) {

                    gatesFragmentCompositeDisposable.add(disposable);
                }
            });
        }
    }

    /**
     * Stores the current local time as day/month/year with a 24-hour hour:minute, in the first or
     * second last-open column depending on the relay setting. Only that column is set on the
     * template device, and every row whose DEVICE_ID matches is updated.
     */
    final void setLastOpenTimeStamp(String deviceId) {

        final DormeTorDevice tmp = new DormeTorDevice();

        String lastOpen = new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(Calendar.getInstance().getTime());

        if (!Utils.isInSecondRelaySetting(deviceId)) {

            tmp.setLastOpen(lastOpen);

        } else {

            tmp.setLastOpen2(lastOpen);
        }

        getDB().update(DormeTorDevice.DEVICE_ID.eq(deviceId), tmp);
    }

    /**
     * Decides whether an incoming open status is ignored while a dual open is tracked under
     * mCurrentEpochTime. No tracking (0) never skips, a timestamp missing from the manager always
     * skips, and nothing is skipped if only one side has started. With both sides started: both
     * failed (4) while opening (1) passes; equal statuses otherwise skip; a success (3) on either
     * side while opening passes; a side still at 1 skips; otherwise any 4 skips. For example, BT 3
     * with network 4 while opening passes.
     */
    private boolean shouldSkipStatusUpdate() {

        if (mCurrentEpochTime == 0L) {

            return false;
        }

        if (!mDualOpenStatusManager.doesExists(mCurrentEpochTime)) {

            return true;
        }

        if (mDualOpenStatusManager.getManager().containsKey(mCurrentEpochTime)
                && mDualOpenStatusManager.getManager().get(mCurrentEpochTime) != null) {

            DualOpenStatus status = mDualOpenStatusManager.getManager().get(mCurrentEpochTime);

            // Only decide when both Bluetooth and network opening were started
            if (status != null && status.isBtStarted() && status.isNetworkStarted()) {

                status.getStatus();
                Utils.getLoadString(mCurrentGateOpenStatus);

                DualOpenStatus btHolder = mDualOpenStatusManager.getManager().get(mCurrentEpochTime);
                Objects.requireNonNull(btHolder);
                int btStatus = btHolder.getBtStatus();

                DualOpenStatus networkHolder = mDualOpenStatusManager.getManager().get(mCurrentEpochTime);
                Objects.requireNonNull(networkHolder);
                int networkStatus = networkHolder.getNetworkStatus();

                if (btStatus == 4 && networkStatus == 4 && mCurrentGateOpenStatus == 1) {

                    return false;
                }

                if (btStatus == networkStatus) {

                    return true;
                }

                if ((btStatus == 3 || networkStatus == 3) && mCurrentGateOpenStatus == 1) {

                    return false;
                }

                if (btStatus == 1 || networkStatus == 1) {

                    return true;
                }

                // Reached only when neither side is at 1 and the two differ. BT 2 with network 4
                // skips, while BT 2 with network 3 and the screen not opening passes.
                return btStatus == 4 || networkStatus == 4;
            }
        }

        return false;
    }

    /**
     * Sets open status 1, which locks the screen and plays the loading animation, before
     * requesting the code; the response object handles the reply.
     */
    private void showAddGoogleAssistant() {

        mGateOpenViewModel.setGatesOpenStatus(1);

        ConnectionManager.getInstance().userGetGoogleHomeCode(MainApplication.applicationContext, new GoogleHomeResponse(this));
    }

    /**
     * Cancelable message for load status 2. It is not shown while the activity is finishing.
     */
    private void showNoGatesAlert() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(mTranslationManager.getTranslationString("no_devices"));
        builder.setCancelable(true);

        Dialog dialog = builder.create();

        if (!mActivity.isFinishing()) {

            dialog.show();
        }
    }

    /**
     * Caches the host activity and its translation manager and binds activity-scoped view models.
     * Open, load, search, terms and info state are therefore shared with the activity and outlive
     * this fragment's views. The observers use the activity as lifecycle owner, so they stay
     * active as long as it lives. The BLE manager singleton gets a listener built with this
     * fragment and the attach context.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (getActivity() != null) {

            mActivity = (DeviceScanActivity) getActivity();

            mTranslationManager = mActivity.getTranslationManager();

            // Obtain the ViewModel component.
            mGateOpenViewModel = new ViewModelProvider(mActivity).get(GateOpenStatusViewModel.class);
            mGateLoadViewModel = new ViewModelProvider(mActivity).get(GateLoadStatusViewModel.class);
            mDeviceSearchViewModel = new ViewModelProvider(mActivity).get(DeviceSearchViewModel.class);

            mGateOpenViewModel.getGatesOpenStatus().observe(mActivity, this::onGatesOpenStatusChanged);

            TcViewModel tcViewModel = new ViewModelProvider(mActivity).get(TcViewModel.class);

            tcViewModel.getTcAgreementStatus().observe(mActivity, this::onTcAgreementStatusChanged);

            mInfoViewModel = new ViewModelProvider(mActivity).get(InfoViewModel.class);
            mInfoViewModel.getInfoClose().observe(mActivity, this::onInfoClosed);
        }

        BLEManager.getInstance(mActivity.getApplicationContext()).setListener(new BluetoothListener(this, context));
    }

    /**
     * Drives the feedback for opening a device. 1 locks the screen and loops the loading
     * animation; 2 and 6 unlock silently; 3 plays the success animation and then its message; 4
     * shows the failure message; 7 plays the latch animation; 8 to 12 each show their message.
     * Every numbered branch except 1 ends by setting 0, at once or when its animation ends. Unless
     * that 0 is skipped, it resets mCurrentGateOpenStatus so a later repeat of the same status is
     * not dropped.
     */
    private void onGatesOpenStatusChanged(Integer status) {

        Utils.getLoadString(mCurrentGateOpenStatus);
        Utils.getLoadString(status);

        if (Objects.equals(mCurrentGateOpenStatus, status)) {

            return;
        }

        if (shouldSkipStatusUpdate()) {

            return;
        }

        mCurrentGateOpenStatus = status;

        Utils.getLoadString(status);

        switch (status) {

            case 1: {

                lockGatesScreen(true);

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                // Compositions load asynchronously. The view is configured in
                // showOpeningComposition once one is ready, and a failed load leaves the view
                // unchanged.
                LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
                task.addListener(this::showOpeningComposition);
                task.addFailureListener(error -> {});
                break;
            }

            case 2:
            case 6: {

                lockGatesScreen(false);

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                mActivity.runOnUiThread(this::hideLoadingAnim);

                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 3: {

                lockGatesScreen(false);

                if (mStatusHandler != null) {

                    mStatusHandler.removeCallbacksAndMessages(null);
                }

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(mActivity, R.raw.success);
                task.addListener(this::showOpenSuccessComposition);
                task.addFailureListener(error -> {});

                // Added now, this listener fires when the success animation ends.
                // showOpeningComposition and showLoadingComposition remove all listeners before
                // the next loop, so listeners from earlier runs do not pile up.
                mGatesLoadingAnim.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        mGatesLoadingAnim.setVisibility(View.GONE);
                        mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("open_device_success"), SnackBarUtils.SnackBarType.SuccessSnackBar);
                        mGateOpenViewModel.setGatesOpenStatus(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                break;
            }

            case 4: {

                lockGatesScreen(false);

                if (mStatusHandler != null) {

                    mStatusHandler.removeCallbacksAndMessages(null);
                }

                // Failure plays no animation and hides the view at once.
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();

                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("open_device_fail"), SnackBarUtils.SnackBarType.ErrorSnackBar);

                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 7: {

                lockGatesScreen(false);

                if (mStatusHandler != null) {

                    mStatusHandler.removeCallbacksAndMessages(null);
                }

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(mActivity, R.raw.latch_icon);
                task.addListener(this::showLatchComposition);
                task.addFailureListener(error -> {});

                mGatesLoadingAnim.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        mGatesLoadingAnim.setVisibility(View.GONE);
                        mGateOpenViewModel.setGatesOpenStatus(0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                break;
            }

            case 8: {

                lockGatesScreen(false);
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("3g_group_violation"), SnackBarUtils.SnackBarType.InfoSnackBar);
                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 9: {

                lockGatesScreen(false);
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("park_is_full"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 10: {

                lockGatesScreen(false);
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("log_not_exist"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 11: {

                lockGatesScreen(false);
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            case 12: {

                lockGatesScreen(false);
                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("timer_event_enabled"), SnackBarUtils.SnackBarType.InfoSnackBar);
                mGateOpenViewModel.setGatesOpenStatus(0);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Loops at 70% scale. Removing the old animator listeners first keeps listeners from earlier
     * success or latch runs from firing on this one.
     */
    private void showOpeningComposition(LottieComposition composition) {

        mGatesLoadingAnim.setSpeed(1.0f);
        mGatesLoadingAnim.setComposition(composition);
        mGatesLoadingAnim.setScaleX(0.7f);
        mGatesLoadingAnim.setScaleY(0.7f);
        mGatesLoadingAnim.setVisibility(View.VISIBLE);
        mGatesLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
        mGatesLoadingAnim.removeAllAnimatorListeners();
        mGatesLoadingAnim.playAnimation();
    }

    /**
     * Plays once at half speed, so the listener added in case 3 runs when it ends.
     */
    private void showOpenSuccessComposition(LottieComposition composition) {

        mGatesLoadingAnim.setRepeatCount(0);
        mGatesLoadingAnim.setScaleX(0.7f);
        mGatesLoadingAnim.setScaleY(0.7f);
        mGatesLoadingAnim.setSpeed(0.5f);
        mGatesLoadingAnim.setComposition(composition);
        mGatesLoadingAnim.playAnimation();
    }

    /**
     * The same single play as the success animation, at 40% scale.
     */
    private void showLatchComposition(LottieComposition composition) {

        mGatesLoadingAnim.setRepeatCount(0);
        mGatesLoadingAnim.setScaleX(0.4f);
        mGatesLoadingAnim.setScaleY(0.4f);
        mGatesLoadingAnim.setSpeed(0.5f);
        mGatesLoadingAnim.setComposition(composition);
        mGatesLoadingAnim.playAnimation();
    }

    /**
     * Terms accepted: rewinds the MotionLayout and removes the blur that runTermsTransition
     * applied on API 31 and later.
     */
    private void onTcAgreementStatusChanged(Boolean agreed) {

        if (agreed) {

            if (mGateFragmentMl != null) {

                mGateFragmentMl.setProgress(0.0f);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                mRecyclerView.setRenderEffect(null);
            }
        }
    }

    private void onInfoClosed(Boolean closed) {

        if (closed) {

            if (mGateFragmentMl != null) {

                mGateFragmentMl.setProgress(0.0f);
            }
        }
    }

    /**
     * Retained instance: fields survive configuration changes. This is why onCreateView reuses
     * existing drawer fields and onDestroyView lets go of view references.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Before inflating, it observes the load status, reads the token type that controls drawer
     * options, starts loading the Lottie loading composition and sets up the drawer. The drawer is
     * locked closed, and its toggle is added here and removed in onDestroyView. The drawer and
     * navigation views belong to the activity and are looked up only while the fields are null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        handleGatesLoadStatus();

        // Must be read before updateNavigationDrawerTitles and setNavigationDrawerHeader below,
        // since both check it.
        mTokenType = Preferences.from(mActivity).getInt("tokenType");

        mLottieViewTask = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
        mLottieViewTask.addListener(this::onLoadingCompositionReady);
        mLottieViewTask.addFailureListener(error -> {});

        if (mDrawerLayout == null) {

            mDrawerLayout = mActivity.findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (mActionBarDrawerToggle == null) {

            mActionBarDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, 0, 0);
        }

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();

        if (mNavigationView == null) {

            mNavigationView = mActivity.findViewById(R.id.navigation);
        }

        updateNavigationDrawerTitles();

        setNavigationDrawerHeader();

        mNavigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_gates, container, false);

        return v;
    }

    /**
     * Caches the loading composition for reuse by load status 1. If the loading view has not been
     * found yet, nothing is cached.
     */
    private void onLoadingCompositionReady(LottieComposition composition) {

        if (mGatesLoadingAnim != null) {

            mGatesLoadingAnim.setVisibility(View.GONE);
            mLottieComposition = composition;
            mGatesLoadingAnim.setComposition(composition);
        }
    }

    /**
     * Closes the drawer first, then dispatches by menu id. Every item reports the selection as
     * handled.
     */
    private boolean onNavigationItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (mDrawerLayout != null) {

            mDrawerLayout.closeDrawers();
        }

        if (itemId == R.id.settings_add_new_gate) {

            addNewGate();

        } else if (itemId == R.id.settings_change_language) {

            chooseLanguage();

        } else if (itemId == R.id.settings_tutorial) {

            startTutorial();

        } else if (itemId == R.id.settings_legend) {

            showLegend();

        } else if (itemId == R.id.settings_refresh) {

            resetDataBase();

        } else if (itemId == R.id.settings_version) {

            logs();

        } else if (itemId == R.id.settings_linked_devices) {

            openLinkedDevicesFragment();

        } else if (itemId == R.id.settings_about_us) {

            Intent intent = new Intent(mActivity, AboutUsActivity.class);
            mActivity.startActivity(intent);
        }

        return true;
    }

    /**
     * Builds the view state in order: a fresh adapter in place of the retained one, then the views
     * that need it, then the search phrase from the arguments, which overrides the one initViews
     * restored. After that it registers the database notifier, sets up the FAB and snackbar,
     * uploads a changed filter type and passes network status to the adapter. The MotionLayout
     * starts on the info transition at progress 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOfflineCntSp = mActivity.getSharedPreferences("NoConnection", Context.MODE_PRIVATE);

        mAdapter = null;

        if(mActivity != null && getView() != null) {

            Utils.hideSoftKeyboard(mActivity);

            mGateFragmentMl = view.findViewById(R.id.gateFragmentMainLayout);
            mPalPhotoManager = new PalPhotoManager(mActivity);
            // The loading animation view is looked up in the activity layout, not in this
            // fragment's view.
            mGatesLoadingAnim = mActivity.findViewById(R.id.loadingAnim);
        }

        // Listen for any data change events in the table, and refresh view
        if(simpleDeviceNotifier == null) {
            simpleDeviceNotifier = new GatesDataObserver(this, DormeTorDevice.TABLE);
        }

        initAdapter();

        initViews(view);

        Bundle bundle = getArguments();
        if (bundle != null) {

            String savedPhrase = bundle.getString("userSavedSearchPhrase");
            if (savedPhrase != null && !savedPhrase.isEmpty()) {

                mGatesSearchView.setQuery(savedPhrase, true);
            }
        }

        // The phrase preference is cleared on every view creation, after the arguments have been
        // applied.
        clearUsersSearchPhrase();

        mBluetoothDevicesCount = new PalSpNumOfBluetoothDevices(mActivity);
        mVpDevicesCount = new PalSpNumOfVpDevices(mActivity);

        getDB().registerDataChangedNotifier(simpleDeviceNotifier);

        initFab();

        initSnackBar();

        saveGalleryTypeToServer();

        mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();

        // Observed with the view lifecycle owner, so the subscription ends with this view.
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), this::onConnectionStatusChanged);

        if(mGateFragmentMl != null) {
            mGateFragmentMl.setTransition(R.id.infoStartScene, R.id.infoEndScene);
            mGateFragmentMl.setProgress(0.0f);
        }
    }

    private void onConnectionStatusChanged(Boolean isConnected) {

        if (mAdapter != null) {

            mAdapter.setNetworkOn(isConnected);
        }
    }

    /**
     * Caches the new composition so the next load status 1 can replay it without loading it again.
     */
    private void showLoadingComposition(LottieComposition composition) {

        mLottieComposition = composition;
        mGatesLoadingAnim.setSpeed(1.0f);
        mGatesLoadingAnim.setComposition(composition);
        mGatesLoadingAnim.setScaleX(0.7f);
        mGatesLoadingAnim.setScaleY(0.7f);
        mGatesLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
        mGatesLoadingAnim.removeAllAnimatorListeners();
        mGatesLoadingAnim.playAnimation();
        mGatesLoadingAnim.setVisibility(View.VISIBLE);
    }

    /**
     * Single play of the failure icon at 30% scale, used for load status 4.
     */
    private void showFailedComposition(LottieComposition composition) {


        mGatesLoadingAnim.setComposition(composition);
        mGatesLoadingAnim.setScaleX(0.3f);
        mGatesLoadingAnim.setScaleY(0.3f);
        mGatesLoadingAnim.setRepeatCount(0);
        mGatesLoadingAnim.playAnimation();
    }

    /**
     * Reacts to load statuses. 1 loops the loading animation; 2 hides it and shows the no-devices
     * alert; 3 fades it out; 4 shows a snackbar whose retry runs checkForNewDevices again, plus
     * the failed animation; 5 rebuilds the database and restarts. 0 and other values do nothing.
     */
    private void onGatesLoadStatusChanged(Integer status) {

        Utils.getLoadString(status);

        int value = status;

        switch (value) {

            case 1: {

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                // Reference comparison. When the view still holds the cached loading composition
                // it is replayed directly; otherwise it is loaded again.
                if (mLottieComposition != mGatesLoadingAnim.getComposition()) {

                    LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(mActivity, R.raw.loading);
                    task.addListener(this::showLoadingComposition);
                    task.addFailureListener(error -> {});

                } else {

                    mGatesLoadingAnim.setSpeed(1.0f);
                    mGatesLoadingAnim.setScaleX(0.7f);
                    mGatesLoadingAnim.setScaleY(0.7f);
                    mGatesLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
                    mGatesLoadingAnim.removeAllAnimatorListeners();
                    mGatesLoadingAnim.playAnimation();
                    mGatesLoadingAnim.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 2: {

                mGatesLoadingAnim.setVisibility(View.GONE);
                mGatesLoadingAnim.pauseAnimation();

                showNoGatesAlert();
                break;
            }

            case 3: {

                mGatesLoadingAnim.setScaleX(0.7f);
                mGatesLoadingAnim.setScaleY(0.7f);
                mGatesLoadingAnim.pauseAnimation();

                Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
                mGatesLoadingAnim.setAnimation(animation);
                mGatesLoadingAnim.startAnimation(animation);
                mGatesLoadingAnim.setVisibility(View.GONE);
                break;
            }

            case 4: {

                mPalSnackBar.showSnackBar(mTranslationManager.getTranslationString("establish_connection_before_continuing"), SnackBarUtils.SnackBarType.ErrorSnackBar, mTranslationManager.getTranslationString("retry"), new SingleClickListener() {
                    @Override
                    public void performClick(View view) {

                        checkForNewDevices();
                    }
                });

                if (mGatesLoadingAnim.isAnimating()) {

                    mGatesLoadingAnim.pauseAnimation();
                }

                LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(mActivity, R.raw.failed);
                task.addListener(this::showFailedComposition);
                task.addFailureListener(error -> {});
                break;
            }

            case 5: {

                resetDataBase();
                break;
            }

            default:
                break;
        }
    }

    /**
     * In-range chip: code 0 while checked, -1 when unchecked.
     */
    private void onChip1Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 0 : -1);
    }

    /**
     * Auto-open chip: code 5 while checked.
     */
    private void onChip2Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 5 : -1);
    }

    private void onChip3Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 1 : -1);
    }

    private void onChip4Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 2 : -1);
    }

    private void onChip5Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 3 : -1);
    }

    private void onChip6Checked(CompoundButton buttonView, boolean isChecked) {

        changeSearchFilter(isChecked ? 4 : -1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Notified once after the recycler's first layout; initViews sets an implementation that does
     * nothing.
     */
    public interface RecyclerViewReadyCallback {
        void onLayoutReady();
    }

    /**
     * Starts scanning and gate refresh, sets the widget Bluetooth flag to false and broadcasts
     * needToStartScan true on the local bus. onPause sends the matching false.
     */
    private void startBleOperations(){

        BLEManager.getInstance(mActivity.getApplicationContext()).startScanWrapper(mActivity.getApplicationContext());

        BLEManager.getInstance(mActivity.getApplicationContext()).startRefreshGates(mActivity.getApplicationContext());

        Utils.setBluetoothOpenFromWidget(mActivity, false);

        final Intent intent = new Intent("com.dormetor.app.startBleScan");
        intent.putExtra("needToStartScan", true);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    private void clearUsersSearchPhrase() {

        SharedPreferences sharedPref = mActivity.getSharedPreferences("Dormetor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("userSavedSearchPhrase");
        editor.apply();
    }

    /**
     * Bound to the view lifecycle, so each new view gets one observer and the old one ends with
     * onDestroyView.
     */
    private void handleGatesLoadStatus(){

        mGateLoadViewModel.getGatesLoadStatus().observe(getViewLifecycleOwner(), this::onGatesLoadStatusChanged);
    }

    /**
     * Starts the auto-open service only when all of these hold: auto open is allowed and enabled,
     * the Bluetooth receiver is not registered, BLUETOOTH_CONNECT is granted and the service is
     * not already running. It then asks for the headset profile proxy. If a connected device's
     * name matches the saved name, ignoring case, the service starts with the scan action, as a
     * foreground service from API 26.
     */
    private void startAutoOpenService() {

        if(Preferences.from(mActivity).isAutoOpenAllowed() && DataBaseManager.getInstance().isAutoOpenEnabled() && !BluetoothConnectionBroadcastReceiver.isRegistered() && PermissionsHelper.hasPermissions(mActivity, "android.permission.BLUETOOTH_CONNECT")  && !Utils.isServiceAlive(mActivity, PalAutoOpenBeaconService.class)){

            final BluetoothManager manager = ((BluetoothManager)mActivity.getSystemService(Context.BLUETOOTH_SERVICE));

            final String carBluetooth = Preferences.from(mActivity).getAutoOpenBleName();

            manager.getAdapter().getProfileProxy(mActivity, new BluetoothProfile.ServiceListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {

                    List<BluetoothDevice> connectedDevices = bluetoothProfile.getConnectedDevices();

                    if(connectedDevices != null && !connectedDevices.isEmpty()) {

                        Timber.i("onServiceConnected");

                        Timber.i("Connected devices list is with size: %s", connectedDevices.size());

                        Timber.i("Saved BLE is: %s", carBluetooth);

                        for(BluetoothDevice device : connectedDevices){

                            if(device.getName() != null && device.getName().equalsIgnoreCase(carBluetooth)) {

                                Timber.i("Device is connected to: %s - Start location updates", device.getName());

                                Intent startIntent = new Intent(mActivity, PalAutoOpenBeaconService.class);

                                startIntent.setAction("startScanLocationAndBeaconService");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    mActivity.getApplicationContext().startForegroundService(startIntent);
                                } else {
                                    mActivity.getApplicationContext().startService(startIntent);
                                }
                            }
                        }
                    }
                    // Closing the proxy after each check releases the profile connection whether
                    // or not a match was found.
                    manager.getAdapter().closeProfileProxy(i, bluetoothProfile);
                }

                @Override
                public void onServiceDisconnected(int i) {

                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Blurs the list with radius 25 on API 31 and later, where RenderEffect exists, and animates
     * the MotionLayout to the terms scene. onTcAgreementStatusChanged undoes both.
     */
    private void runTermsTransition() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mRecyclerView.setRenderEffect(RenderEffect.createBlurEffect(25, 25, Shader.TileMode.CLAMP));
        }

        mGateFragmentMl.setTransition(R.id.tcStartScene, R.id.tcEndScene);
        mGateFragmentMl.transitionToEnd();
    }

    /**
     * Header-image form of updateUserImage. It closes the drawer and starts the same crop request,
     * code 203, with the activity as context.
     */
    private void openCropperFromHeader(View v) {

        if (mDrawerLayout != null) {

            mDrawerLayout.closeDrawers();
        }

        final CropImageOptions cropImageOptions = new CropImageOptions();

        cropImageOptions.guidelines = CropImageView.Guidelines.ON;

        cropImageOptions.cropShape = CropImageView.CropShape.OVAL;

        cropImageOptions.fixAspectRatio = true;

        cropImageOptions.minCropWindowWidth = 150;

        cropImageOptions.minCropWindowHeight = 150;

        cropImageOptions.scaleType = CropImageView.ScaleType.CENTER;

        DeviceScanActivity context = mActivity;

        final Intent intent = new Intent();
        intent.setClass(context, CropImageActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropImageOptions);
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
        startActivityForResult(intent, 203);
    }

    /**
     * Closes the drawer, then opens the name dialog for the header chip.
     */
    private void setNavigationDrawerHeaderClick(Chip sideMenuEditUserNameChip , View view) {

        if (mDrawerLayout != null) {

            mDrawerLayout.closeDrawers();
        }

        changeUserNameDialog(sideMenuEditUserNameChip);
    }

    /**
     * Prefills the dialog with the header's current name. The positive button gets its click
     * listener after show(), which replaces the builder's default handling, so an invalid name
     * keeps the dialog open instead of closing it.
     */
    private void changeUserNameDialog(Chip sideMenuEditUserNameChip) { final AlertDialog.Builder builderUserName = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle);
        final String dialogTitle = mTranslationManager.getTranslationString("type_name_here");

        builderUserName.setTitle(dialogTitle);

        final View layoutToInflateEditUserName = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_device_name, (ViewGroup) this.getView(), false);
        final AlertDialog dialogBoxEditUserName;

        final EditText editDeviceNameEt = layoutToInflateEditUserName.findViewById(R.id.editDeviceNameInput);
        editDeviceNameEt.setText(sideMenuEditUserNameChip.getText());

        builderUserName.setView(layoutToInflateEditUserName);

        final TextInputLayout editDeviceNameTf = layoutToInflateEditUserName.findViewById(R.id.editDeviceNameTf);
        editDeviceNameTf.setHint(mTranslationManager.getTranslationString("name"));
        editDeviceNameTf.setGravity(Gravity.START);
        editDeviceNameTf.setEndIconDrawable(null);
        editDeviceNameTf.setEndIconOnClickListener(null);

        String dialogPositiveButtonExplanation = mTranslationManager.getTranslationString("ok");
        builderUserName.setPositiveButton(dialogPositiveButtonExplanation, null);

        String dialogCancel = mTranslationManager.getTranslationString("cancel");
        builderUserName.setNegativeButton(dialogCancel, (dialog, which) -> dialog.dismiss());

        dialogBoxEditUserName = builderUserName.create();

        dialogBoxEditUserName.show();

        Button confirmButton = dialogBoxEditUserName.getButton(DialogInterface.BUTTON_POSITIVE);

        Button cancelButton = dialogBoxEditUserName.getButton(DialogInterface.BUTTON_NEGATIVE);

        confirmButton.setBackgroundColor(Color.TRANSPARENT);

        cancelButton.setBackgroundColor(Color.TRANSPARENT);

        confirmButton.setOnClickListener((View view) -> saveUserName(editDeviceNameEt, editDeviceNameTf, dialogBoxEditUserName, sideMenuEditUserNameChip, view));
    }

    /**
     * validDeviceName is set true for an empty name or one over 50 characters, and true blocks
     * saving while the error is shown; 51 characters fails and 50 passes. On success the dialog
     * closes, load status 1 shows the loading animation and the split name is sent, with
     * UserNameResponse getting the field and header chip. A name of only spaces passes the length
     * check and trims to an empty firstname.
     */
    private void saveUserName(EditText editDeviceNameEt, TextInputLayout editDeviceNameTf, AlertDialog dialogBoxEditUserName, Chip sideMenuEditUserNameChip, View view)  {

        boolean validDeviceName = false;

        if(editDeviceNameEt.getText().toString().length() == 0 || editDeviceNameEt.getText().toString().length() > 50){

            validDeviceName = true;

            editDeviceNameTf.setError(mTranslationManager.getTranslationString("user_name_error"));
        }
        else{
            editDeviceNameTf.setErrorEnabled(false);
        }

        if(!validDeviceName){

            dialogBoxEditUserName.dismiss();

            String userName = editDeviceNameEt.getText().toString();

            // The click arrives on the main thread, so runOnUiThread runs this at once.
            mActivity.runOnUiThread(() -> mGateLoadViewModel.setGatesLoadStatus(1));

            final Map<String, Object> body = new HashMap<>();

            // Building body
            if(userName.length() > 0){

                // Splits on runs of spaces after trimming. "Ann Lee Smith" gives firstname "Ann"
                // and lastname "Lee" and drops "Smith"; "Ann  Lee" gives lastname "Lee".
                String[] splitName = userName.trim().split("\\s+");

                if(splitName.length >= 1){

                    body.put("firstname", splitName[0]);
                    // lastname is always sent, as an empty string for a one-word name.
                    body.put("lastname","");
                }

                if(splitName.length > 1){

                    body.put("lastname", splitName[1]);
                }
            }

            ConnectionManager.getInstance().userUpdateUserDetails(MainApplication.applicationContext, body, new UserNameResponse(this, editDeviceNameEt, sideMenuEditUserNameChip));
        }
    }

    /**
     * Delayed by 500 ms and dropped if the fragment is no longer added by then.
     */
    final void showGateLatchFailedMessage() {

        if(getView() != null){

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(isAdded()) {
                        mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("latch_operation") + mTranslationManager.getTranslationString("failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                    }
                }
            }, 500);
        }
    }

    /**
     * Runs at once when called on the UI thread, with no delay and no isAdded check, unlike the
     * failure message.
     */
    final void showGateLatchSuccessMessage() {

        Activity currentActivity = mActivity;

        if(currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("latch_operation") + mTranslationManager.getTranslationString("succeeded"), SnackBarUtils.SnackBarType.SuccessSnackBar);
                }
            });
        }
    }

    /**
     * Writes the latch flag of output 2 when the device is in the second relay setting and of
     * output 1 otherwise, for every row with that DEVICE_ID. Only that flag is set on the
     * template.
     */
    final void setLatchStatus(String deviceId, boolean latchStatus) {

        final DormeTorDevice tmp = new DormeTorDevice();

        if(Utils.isInSecondRelaySetting(deviceId)){

            tmp.setIsOutput2LatchStatus(latchStatus);

        } else{

            tmp.setIsOutput1LatchStatus(latchStatus);
        }

        getDB().update(DormeTorDevice.DEVICE_ID.eq(deviceId), tmp);
    }

    /**
     * Fills the header with the stored user name, or "User" when none is stored, and with the
     * stored image when that string is not empty. Primary tokens can tap the name to rename it and
     * the image to crop a new one. Other tokens get no listeners and no edit icon on the chip.
     */
    final void setNavigationDrawerHeader() {

        View headerView = mNavigationView.getHeaderView(0);

        ImageView sideMenuUserImage = headerView.findViewById(R.id.sideMenuUserImage);

        Chip sideMenuEditUserNameChip = headerView.findViewById(R.id.sideMenuEditUserNameChip);

        sideMenuEditUserNameChip.setText(Preferences.from(mActivity).getString("userName", "User"));

        String userImage = Preferences.from(mActivity).getString("userImage", "");

        if(!userImage.equals("")) {

            sideMenuUserImage.setImageBitmap(Utils.stringImageToBitmap(userImage));
        }

        if(Utils.isPrimaryToken(mTokenType)) {

            sideMenuEditUserNameChip.setOnClickListener(v -> setNavigationDrawerHeaderClick(sideMenuEditUserNameChip, v));

            sideMenuUserImage.setOnClickListener(this::openCropperFromHeader);

        } else {

            sideMenuEditUserNameChip.setOnClickListener(null);

            sideMenuEditUserNameChip.setChipIcon(null);

            sideMenuUserImage.setOnClickListener(null);
        }
    }

    /**
     * Every database call here goes through this singleton. onDestroyView's
     * unregisterAllDataChangedNotifiers therefore acts on the shared instance, not only on this
     * fragment's notifier.
     */
    final DataBaseManager getDB() {

        return DataBaseManager.getInstance();
    }
}
