/*
 * Base class for the add-gate fragments hosted in DeviceScanActivity. On view creation it binds
 * the activity and its translation manager, sets up two fading image switchers (an icon and a
 * circle behind it), prepares a snack bar and hides the floating button container. A global layout
 * listener compares the root view's height with the fragment view's height to detect the soft
 * keyboard in portrait. It shrinks or restores the image and the margins to match, and
 * `onDestroyView` removes that listener. Subclasses supply `goToNextStep` and `validateField`.
 * `initToolbar` and `setIconAndColor` depend on fields set in `onViewCreated`, so they must be
 * called after it.
 */
package com.dormetor.app.fragments;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalFab;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.TranslationManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.core.util.Pair;

public abstract class AddNewGateFragmentBase extends Fragment {

    /**
     * Set only when `getActivity()` is non-null. The cast fails if the host is not a
     * DeviceScanActivity.
     */
    @Nullable
    protected DeviceScanActivity mActivity;

    @Nullable
    protected TranslationManager mTranslationManager;

    @Nullable
    protected IPalToolbar mPalToolbar;

    /**
     * Created lazily by `initSnackBar` and reused if the view is recreated.
     */
    protected IPalSnackBar mPalSnackBar;

    @Nullable
    protected TextInputLayout mGateInputWrapper;

    @Nullable
    protected TextInputEditText mGateInputEt;

    private ImageSwitcher mGateImage;
    private ImageSwitcher mGateImageBackground;

    /**
     * Both are kept so `onDestroyView` removes the exact listener instance that was registered.
     */
    private View mView;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    protected static final int MAX_LENGTH = 15;

    private ConstraintLayout mConstraintLayout;

    public abstract void goToNextStep();

    public abstract boolean validateField();

    /**
     * Uses `mActivity` and `mTranslationManager` without null checks, so it needs `onViewCreated`
     * to have set them.
     */
    public void initToolbar() {
        mPalToolbar = new PalToolbar(mActivity);
        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("add_new_device"));
        mPalToolbar.setToolbarState(2);
        mPalToolbar.hideToolbarRightImageViewButton();
        mPalToolbar.hideToolbarRightTextViewButton();
    }

    /**
     * Removing the listener stops layout callbacks that reference the old view and switchers after
     * it is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mView != null && mOnGlobalLayoutListener != null) {
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private void initSnackBar() {
        if (mPalSnackBar == null) {
            mPalSnackBar = new PalSnackBar(mActivity);
        }
    }

    /**
     * The PalFab object is discarded. Its only effect is hiding the container, which requires the
     * activity layout to contain the FAB views.
     */
    private void initFab() {
        IPalFab palFab = new PalFab(mActivity);
        palFab.setFabMode(PalFab.PalFabMode.NONE);
    }
    /**
     * Assumes both image switchers exist, unlike `onKeyboardClosed`. The background shrinks to 60
     * dp converted to pixels (180 px at density 3.0) and the icon scales to 0.7. The margins
     * tighten to 32, and the top padding is set to 8 raw pixels.
     */
    private void onKeyboardOpen() {
        // keyboard is opened, so minimize the image
        ViewGroup.LayoutParams layoutParams = mGateImageBackground.getLayoutParams();
        layoutParams.width = layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f,
                mActivity.getResources().getDisplayMetrics());
        mGateImageBackground.setLayoutParams(layoutParams);
        mGateImage.setScaleX(0.7f);
        mGateImage.setScaleY(0.7f);

        // tighten the margins of the next button and the text field
        ConstraintSet set = new ConstraintSet();
        set.clone(mConstraintLayout);
        set.connect(R.id.addNewGateNextButton, ConstraintSet.TOP, R.id.addNewGateDot_1, ConstraintSet.BOTTOM, 32);
        set.connect(R.id.addNewGateTf, ConstraintSet.TOP, R.id.addGateImageBackground, ConstraintSet.BOTTOM, 32);
        set.applyTo(mConstraintLayout);
        mView.findViewById(R.id.addNewGateConstraintLayout).setPadding(
                0,
                8,
                0,
                0);
    }

    /**
     * Restores the background to 120 dp (360 px at density 3.0), an icon scale of 1, margins of
     * 128 and 64, and a top padding of 24 raw pixels. Repeated calls set the same values, so
     * running on every layout pass is harmless.
     */
    private void onKeyboardClosed() {
        if (mGateImage != null && mGateImageBackground != null) {
            // keyboard is closed, so maximize the image
            ViewGroup.LayoutParams layoutParams = mGateImageBackground.getLayoutParams();
            layoutParams.width = layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f,
                    mActivity.getResources().getDisplayMetrics());
            mGateImageBackground.setLayoutParams(layoutParams);
            mGateImage.setScaleX(1);
            mGateImage.setScaleY(1);

            // restore the default margins
            ConstraintSet set = new ConstraintSet();
            set.clone(mConstraintLayout);
            set.connect(R.id.addNewGateNextButton, ConstraintSet.TOP, R.id.addNewGateDot_1, ConstraintSet.BOTTOM, 128);
            set.connect(R.id.addNewGateTf, ConstraintSet.TOP, R.id.addGateImageBackground, ConstraintSet.BOTTOM, 64);
            set.connect(R.id.addNewGateTf, ConstraintSet.TOP, R.id.addGateImageBackground, ConstraintSet.BOTTOM, 64);
            set.applyTo(mConstraintLayout);
            mView.findViewById(R.id.addNewGateConstraintLayout).setPadding(
                    0,
                    24,
                    0,
                    0);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        mView = view;

        mGateImage = view.findViewById(R.id.addGateImage);
        if (mGateImage != null) {
            // ImageSwitcher needs a factory to create its two child views before images can be
            // switched. Each child starts with the default barrier icon.
            mGateImage.setFactory(() -> {
                ImageView myView = new ImageView(mActivity);
                myView.setImageResource(R.drawable.ic_barrier_36dp);
                return myView;
            });

            mGateImage.setInAnimation(mActivity, android.R.anim.fade_in);
            mGateImage.setOutAnimation(mActivity, android.R.anim.fade_out);
        }

        mGateImageBackground = view.findViewById(R.id.addGateImageBackground);
        if (mGateImageBackground != null) {
            mGateImageBackground.setFactory(() -> {
                ImageView myView = new ImageView(mActivity);
                myView.setImageResource(R.drawable.ic_circle_default);
                return myView;
            });

            mGateImageBackground.setInAnimation(mActivity, android.R.anim.fade_in);
            mGateImageBackground.setOutAnimation(mActivity, android.R.anim.fade_out);
        }

        mConstraintLayout = view.findViewById(R.id.addNewGateConstraintLayout);
        // Requires the layout to declare a LayoutTransition, because `getLayoutTransition()`
        // returns null otherwise. Enabling CHANGING animates the size and margin changes made by
        // the keyboard handlers.
        mConstraintLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        initSnackBar();
        initFab();

        // Runs on every layout pass. In landscape it does nothing, so the image keeps whichever
        // size it last had.
        mOnGlobalLayoutListener = () -> {
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }

            // For example, a 2400 px root and a 1500 px fragment view give 900, which is then
            // compared against the 200 dp threshold.
            int heightDiff = mView.getRootView().getHeight() - mView.getHeight();

            // keyboard is opened
            if (heightDiff > Utils.dpToPx(mActivity, 200f)) {
                onKeyboardOpen();
            }
            // keyboard is closed
            else {
                onKeyboardClosed();
            }
        };

        mView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    // view models are created without extra arguments
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * `Utils` supplies an icon and a background resource for the uuid, and each null entry falls
     * back to the default drawable. Nothing changes when either switcher is missing from the
     * layout.
     */
    public void setIconAndColor(String uuid) {
        Pair<Integer, Integer> deviceIconAndColor = Utils.getNewDeviceIconAndColor(uuid);
        if (mGateImage != null && mGateImageBackground != null) {
            mGateImage.setImageResource(
                    deviceIconAndColor.first != null ?
                            deviceIconAndColor.first : R.drawable.ic_barrier_36dp
            );
            mGateImageBackground.setImageResource(
                    deviceIconAndColor.second != null ?
                            deviceIconAndColor.second : R.drawable.ic_circle_default
            );
        }
    }
}
