/*
 * Welcome screen shown at the end of registration. It displays the saved user name and photo, then
 * after two seconds asks RegistrationActivity to complete registration. onViewCreated sets up the
 * toolbar and fab and schedules that timed step; onDestroyView cancels it, so leaving early never
 * triggers completion.
 */
package com.dormetor.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalPhotoManager;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalProfilePhotoManager;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.google.android.material.imageview.ShapeableImageView;

public class WelcomeUserFragment extends Fragment {
    private RegistrationActivity mActivity;
    private TranslationManager mTranslationManager;
    private Handler mHandler;
    /**
     * One stored Runnable, so removeCallbacks in onDestroyView matches the one that was posted.
     */
    private final Runnable mFinishRegistration = () -> finishRegistration();

    public WelcomeUserFragment() {}

    private void initToolbar() {
        IPalToolbar mPalToolbar = new PalToolbar(mActivity);
        // State 3 with an empty right button label and no listener.
        mPalToolbar.setToolbarState(3);
        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("welcome_to"));
        mPalToolbar.setToolbarRightButtonClickListener("", null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (RegistrationActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        IPalProfilePhotoManager mPalPhotoManager = new PalPhotoManager(getContext());

        initToolbar();
        initFab();

        // Falls back to "User" when no name is saved.
        String userName = Preferences.from(getContext()).getString("userName", "User");
        TextView userNameTv = view.findViewById(R.id.userName);
        userNameTv.setText(userName);

        String userPhotoString = Preferences.from(getContext()).getString("userImage", "");
        // An empty stored image means no photo, so the image view is left untouched.
        if (!userPhotoString.equals("")) {
            final Bitmap userBitmap = mPalPhotoManager.decodedImage(userPhotoString);
            ShapeableImageView userImage = view.findViewById(R.id.userImage);
            userImage.setImageBitmap(userBitmap);
        }

        // The no-argument Handler binds to this thread's looper, which is the main one during
        // onViewCreated.
        mHandler = new Handler();
        // 2000 ms later finishRegistration calls onRegistrationComplete, unless the view is
        // destroyed first.
        mHandler.postDelayed(mFinishRegistration, 2000L);
    }

    /* Set up the activity fab */
    private void initFab() {
        PalFab mFab = new PalFab(mActivity);
        mFab.setFabMode(0);
    }

    private void finishRegistration() { mActivity.onRegistrationComplete(); }

    @Override
    public void onDestroyView() {
        // Null only if onViewCreated never ran; removing the pending runnable stops completion
        // from firing after the screen is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mFinishRegistration);
        }
        super.onDestroyView();
    }

    /* Set the phone layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_user, container, false);
    }
}
