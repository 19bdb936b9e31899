/*
 * Drives a three-step registration flow by picking a fragment from stored preference flags: phone
 * verification until SMS activation is recorded, then the new-user step until the user name is
 * confirmed, then the welcome step. Fragments call back into the completion methods to advance,
 * and onRegistrationComplete and onDeviceLinkComplete both mark the user registered and hand over
 * to DeviceScanActivity. A network callback registered in onCreate and unregistered in onDestroy
 * toggles a no-internet indicator and reports availability to the shared helper. All fragment
 * transactions go through that helper, so it must be created before loadFragment runs.
 */
package com.dormetor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormetor.app.R;
import com.dormetor.app.fragments.AddNewUserFragment;
import com.dormetor.app.fragments.VerifyPhoneFragment;
import com.dormetor.app.fragments.WelcomeUserFragment;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * Package-private so RegistrationNetworkCallback can report network state through it directly;
     * null until onCreate assigns it.
     */
    IPalCommonActivityMethods mPalCommonActivityMethods;
    private TranslationManager mTranslationManager;
    private VerifyPhoneFragment mVerifyPhoneFragment;
    private AddNewUserFragment mAddNewUserFragment;
    private WelcomeUserFragment mWelcomeUserFragment;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Fades in the no internet connectivity indicator
     */
    final void animationIconFadeIn() {
        Context mContext = getApplicationContext();
        Animation animationIcon = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        findViewById(R.id.noInternetTv).setAnimation(animationIcon);
        findViewById(R.id.noInternetTv).startAnimation(animationIcon);
        findViewById(R.id.noInternetTv).setVisibility(View.VISIBLE);
    }

    /**
     * Fades out the no internet connectivity indicator
     */
    final void animationIconFadeOut() {
        Context mContext = getApplicationContext();
        Animation animationIcon = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        findViewById(R.id.noInternetTv).setAnimation(animationIcon);
        findViewById(R.id.noInternetTv).startAnimation(animationIcon);
        // The view is hidden right after the fade-out starts, rather than when the animation ends.
        findViewById(R.id.noInternetTv).setVisibility(View.GONE);
    }

    // shows the fragment for the current registration step
    private void loadFragment() {
        // The two flags are checked in order, so a user with SMS activated but no confirmed name
        // gets AddNewUserFragment, and one with both set gets WelcomeUserFragment.
        if (!Preferences.from(this).isSmsActivated()) {
            if (mVerifyPhoneFragment == null) {
                mVerifyPhoneFragment = new VerifyPhoneFragment();
                // Runs only when the verification fragment is first created in this activity
                // instance, before its transaction begins.
                Utils.installSupportForTLS(getApplicationContext());
            }
            // Skips the transaction when this instance is already attached, so it is never added
            // twice.
            if (!mVerifyPhoneFragment.isAdded()) {
                getPalCommonActivityMethods().beginTransaction(mVerifyPhoneFragment, false, "VerifyPhoneFragment");
            }
        } else if (!Preferences.from(this).isUserNameConfirmed()) {
            if (mAddNewUserFragment == null) {
                mAddNewUserFragment = new AddNewUserFragment();
            }
            if (!mAddNewUserFragment.isAdded()) {
                getPalCommonActivityMethods().beginTransaction(mAddNewUserFragment, false, "AddNewUserFragment");
            }
        } else {
            if (mWelcomeUserFragment == null) {
                mWelcomeUserFragment = new WelcomeUserFragment();
            }
            if (!mWelcomeUserFragment.isAdded()) {
                getPalCommonActivityMethods().beginTransaction(mWelcomeUserFragment, false, "WelcomeUserFragment");

            }
        }
    }

    /**
     * Fetches the instance lazily; onCreate already assigns it, so this only fetches when called
     * before onCreate.
     */
    public TranslationManager getTranslationManager() {
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
        return mTranslationManager;
    }

    /**
     * Advances from the new-user step to the welcome step, reusing an existing welcome instance
     * and adding it only if not yet attached.
     */
    public void onAddNewUserSavedChanges() {
        if (mWelcomeUserFragment == null) {
            mWelcomeUserFragment = new WelcomeUserFragment();
        }
        if (!mWelcomeUserFragment.isAdded()) {
            getPalCommonActivityMethods().beginTransaction(mWelcomeUserFragment, false, "WelcomeUserFragment");

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final View mainContainer = findViewById(R.id.main_container);
        // Keeps the layout's top padding and zeroes the left, right and bottom padding.
        mainContainer.setPadding(0, mainContainer.getPaddingTop(), 0, 0);
        mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mTranslationManager = TranslationManager.getInstance(this);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // If no ConnectivityManager is returned, no callback is registered and the no-internet
        // indicator never changes.
        if (mConnectivityManager != null) {

            mNetworkCallback = new RegistrationNetworkCallback(this);

            // API 24 and later follow the system default network; older versions listen to any
            // network with the internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } else {
                final NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
            }
        }

        // Only on a fresh start: after recreation the fragment manager restores the previous
        // fragment, so adding one here would stack a duplicate.
        if (savedInstanceState == null) {
            loadFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the callback holds a reference to this
        // activity.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    /**
     * Records both SMS activation and registration, then replaces this screen with device
     * scanning; finish removes it so back does not return here.
     */
    public void onDeviceLinkComplete() {
        Preferences.from(this).setSmsActivated();
        Preferences.from(this).setUserRegistered(true);
        startActivity(new Intent(RegistrationActivity.this, DeviceScanActivity.class));
        finish();
    }

    public void onRegistrationComplete() {
        Preferences.from(this).setUserRegistered(true);
        // MQTT is initialised only on API 24 and later, using the stored "userId"; on older
        // versions registration still completes and moves on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Utils.initMqtt(Preferences.from(this).getString("userId"), getApplicationContext(), null);
        }
        startActivity(new Intent(RegistrationActivity.this, DeviceScanActivity.class));
        finish();
    }

    public void onSmsVerificationComplete() {
        // The flag is stored before the next step is shown, so a later fresh start of loadFragment
        // resumes at the new-user step.
        Preferences.from(this).setSmsActivated();
        if (mAddNewUserFragment == null) {
            mAddNewUserFragment = new AddNewUserFragment();
        }
        getPalCommonActivityMethods().beginTransaction(mAddNewUserFragment, false, "AddNewUserFragment");
    }

    /**
     * @return the shared activity helper methods
     */
    public IPalCommonActivityMethods getPalCommonActivityMethods() {
        return mPalCommonActivityMethods;
    }

    @Override
    public void onBackPressed() {
        // Everything is skipped once state is saved, because popping the back stack after that
        // point throws an IllegalStateException.
        runOnUiThread(() -> {
            if (!getSupportFragmentManager().isStateSaved()) {
                final VerifyPhoneFragment verifyPhoneFragment =
                        (VerifyPhoneFragment) getSupportFragmentManager().findFragmentByTag("VerifyPhoneFragment");
                // When the verification fragment is showing its flipped view, back returns it to
                // the previous actions instead of leaving the step.
                if (verifyPhoneFragment != null && verifyPhoneFragment.isVisible() && verifyPhoneFragment.isViewFlipped()) {
                    verifyPhoneFragment.showPreviousActions();
                } else {
                    // Otherwise a pushed fragment is popped first, and only with an empty back
                    // stack does the default handling finish the activity.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        RegistrationActivity.super.onBackPressed();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
