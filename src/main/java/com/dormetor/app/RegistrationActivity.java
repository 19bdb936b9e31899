/*
 * Runs onboarding as a chain of fragments swapped into one container, choosing the step in
 * onResume from saved preferences. Without network it shows a blocking dialog; otherwise it shows
 * phone verification until SMS is activated, then username entry until the name is confirmed, then
 * the welcome screen. The public on* methods advance the chain, and onRegistrationComplete stores
 * the registered flag and moves to DeviceScanActivity. Fragments are created lazily and cached in
 * fields, so repeated onResume calls reuse them, and isAdded checks keep the same fragment from
 * being added twice.
 */
package com.dormetor.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormetor.app.fragments.AddNewUserFragment;
import com.dormetor.app.fragments.VerifyPhoneFragment;
import com.dormetor.app.fragments.WelcomeUserFragment;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.implementations.PalSmsReceiverStateChange;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.utils.Preferences;
import com.dormetor.app.utils.TranslationManager;
import com.dormetor.app.utils.Utils;

public class RegistrationActivity extends AppCompatActivity {

    private static final String TAG = "RegistrationActivity";

    private TranslationManager mTranslationManager;

    private View mMainContainer;
    private IPalCommonActivityMethods mPalCommonActivityMethods;
    private PalSmsReceiverStateChange mPalSmsReceiverStateChange;

    private AddNewUserFragment mAddNewUserFragment;
    private WelcomeUserFragment mWelcomeUserFragment;
    private VerifyPhoneFragment mVerifyPhoneFragment;
    private AlertDialog mNoNetworkDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // container for all fragments
        mMainContainer = findViewById(R.id.main_container);
        // Keeps the layout's top padding but zeroes left, right and bottom.
        int topPadding = mMainContainer.getPaddingTop();
        mMainContainer.setPadding(0, topPadding, 0, 0);
        // Used for the network check and for every fragment transaction below.
        mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mTranslationManager = TranslationManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Checked first on every resume, so coming back from settings with a connection continues
        // the flow, while offline no step fragment is shown.
        if (!mPalCommonActivityMethods.isNetworkAvailable()) {
            // present popup: no internet
            presentPopupIfNoNetwork();
        } else if (!Preferences.from(this).isSmsActivated()) {
            // user didn't complete SMS verification process
            if (mVerifyPhoneFragment == null) {
                // TLS support is installed only once, when the verification fragment is first
                // created.
                mVerifyPhoneFragment = new VerifyPhoneFragment();

                    // install TLS protocol support
                    Utils.installSupportForTLS(getApplicationContext());
            }
            // Must follow the creation above, since registering reads the receiver from
            // mVerifyPhoneFragment.
            registerToSmsIntent();

            if (!mVerifyPhoneFragment.isAdded()) {
                mPalCommonActivityMethods
                        .beginTransaction(mMainContainer, mVerifyPhoneFragment, false, VerifyPhoneFragment.class.getSimpleName());
            }
        } else if (!Preferences.from(this).isUserNameConfirmed()) {
            // user confirmed his telephone number but didn't add username
            if (mAddNewUserFragment == null) {
                mAddNewUserFragment = new AddNewUserFragment();
            }
            if (!mAddNewUserFragment.isAdded()) {
                mPalCommonActivityMethods
                        .beginTransaction(mMainContainer, mAddNewUserFragment, false, AddNewUserFragment.class.getSimpleName());
            }
        } else {
            // all got too far, welcome the user and let him go enter our app
            if (mWelcomeUserFragment == null) {
                mWelcomeUserFragment = new WelcomeUserFragment();
            }
            if (!mWelcomeUserFragment.isAdded()) {
                mPalCommonActivityMethods
                        .beginTransaction(mMainContainer, mWelcomeUserFragment, false, WelcomeUserFragment.class.getSimpleName());
            }
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        unregisterToSmsIntent();

    }

    public void onSmsVerificationComplete() {
        // The flag is saved before switching, so a later onResume lands in the username branch
        // instead of verification. Unlike the onResume paths, this transaction is made without an
        // isAdded check.
        Preferences.from(this).setSmsActivated();
        if (mAddNewUserFragment == null) {
            mAddNewUserFragment = new AddNewUserFragment();
        }
        mPalCommonActivityMethods
                .beginTransaction(mMainContainer, mAddNewUserFragment, false, AddNewUserFragment.class.getSimpleName());
    }

    public void onRegistrationComplete() {
        // SplashActivity reads this flag through isUserRegistered to go straight to
        // DeviceScanActivity next time. Finishing this activity also keeps Back on the scan screen
        // from returning here.
        Preferences.from(this).setUserRegistered(true);
        startActivity(new Intent(this, DeviceScanActivity.class));
        this.finish();
    }


    public void onAddNewUserSavedChanges() {
        if (mWelcomeUserFragment == null) {
            mWelcomeUserFragment = new WelcomeUserFragment();
        }
        if (!mWelcomeUserFragment.isAdded()) {
            mPalCommonActivityMethods
                    .beginTransaction(mMainContainer, mWelcomeUserFragment, false, WelcomeUserFragment.class.getSimpleName());
        }
    }

    /**
     * Falls back to fetching the instance if called while the field is still null.
     */
    public TranslationManager getTranslationManager() {
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
        return mTranslationManager;
    }

    public IPalCommonActivityMethods getPalCommonActivityMethods() {
        return mPalCommonActivityMethods;
    }

    private void presentPopupIfNoNetwork() {
        // Prevents stacking a second dialog when onResume runs again while the first is still
        // showing offline.
        if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mTranslationManager.getTranslationString("no_internet_connection"));
        builder.setMessage(mTranslationManager.getTranslationString("no_connection_for_registration"))
                .setCancelable(false)
                .setPositiveButton(mTranslationManager.getTranslationString("settings"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            //Open the data usage settings page:
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // Tries the data-usage screen by explicit class name; where the device
                            // has no such activity, the ActivityNotFoundException path opens
                            // general settings instead.
                            intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            //Open the generic settings page:
                            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        }
                    }
                });
        AlertDialog alert = builder.create();
        mNoNetworkDialog = alert;
        alert.show();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "RegistrationActivity onBackPressed");

        VerifyPhoneFragment mVerifyPhoneFragment;
        // The tag matches VerifyPhoneFragment.class.getSimpleName() used when the fragment is
        // added. This local variable shadows the field of the same name.
        mVerifyPhoneFragment = (VerifyPhoneFragment) this.getSupportFragmentManager().findFragmentByTag("VerifyPhoneFragment");
        // A flipped verification view is stepped back within the fragment rather than leaving the
        // screen.
        if (mVerifyPhoneFragment != null && mVerifyPhoneFragment.isVisible() && mVerifyPhoneFragment.isViewFlipped()) {
            mVerifyPhoneFragment.showPreviousActions();
        } else {

            // Otherwise Back pops one fragment back-stack entry if there is one, and only with an
            // empty stack falls to the default handling.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }


    private void registerToSmsIntent() {
        if (mPalSmsReceiverStateChange == null) {
            mPalSmsReceiverStateChange = new PalSmsReceiverStateChange(this);
        }
        // The receiver comes from the verification fragment, and unregistering uses that same
        // fragment's receiver.
        mPalSmsReceiverStateChange.register(mVerifyPhoneFragment.getSmsBroadcastReceiver());
    }

    private void unregisterToSmsIntent() {
        // The helper is non-null only after registerToSmsIntent ran, which also implies
        // mVerifyPhoneFragment was set.
        if (mPalSmsReceiverStateChange != null) {
            mPalSmsReceiverStateChange.unregister(mVerifyPhoneFragment.getSmsBroadcastReceiver());
        }
    }
}
