/*
 * Shows a splash screen, handles the coarse location permission, then after a one-second delay
 * opens DeviceScanActivity for registered users or RegistrationActivity otherwise. A
 * PermissionHelper is given two runnables, one that goes through the generated dispatcher's
 * permission check and one that launches directly. Grant and denial both end in
 * LaunchNextActivity, so the app moves on either way; on denial, writeRationaleStatus is called on
 * the helper first.
 */
package com.dormetor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.Preferences;
import com.dormetor.app.utils.TranslationManager;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    private PermissionHelper mPermissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.fragment_splash);

        TranslationManager mTranslationManager = TranslationManager.getInstance(this);
        mPermissionHelper = new PermissionHelper(this, Manifest.permission.ACCESS_COARSE_LOCATION, mTranslationManager,
                new Runnable() {
                    @Override
                    public void run() {
                        SplashActivityPermissionsDispatcher.LaunchNextActivityWithPermissionCheck(SplashActivity.this);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        LaunchNextActivity();
                    }
                });

        // When no rationale is due, as on a first request, the helper asks; if a rationale is due,
        // the screen skips asking and launches directly.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mPermissionHelper.askForPermission();
        } else {
            LaunchNextActivity();
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    void LaunchNextActivity() {
        Log.d(TAG, "LaunchNextActivity");
        //Check if the user is already registered to the service
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity is already finishing when the delay ends, nothing starts. If
                // LaunchNextActivity runs twice, the first run's finish() makes the second return
                // here, so only one next activity opens.
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                Intent intent = null;
                if (isRegistered()) {
                    intent = new Intent(SplashActivity.this, DeviceScanActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, RegistrationActivity.class);
                }
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 1000);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showDeniedForLocation() {
        Log.d(TAG, "Location Permission Denied");
        mPermissionHelper.writeRationaleStatus();
        LaunchNextActivity();
    }

    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showRationaleForLocation(PermissionRequest request) {
        Log.d(TAG, "Location Permission Show Rationale");
        request.proceed();
    }

    private boolean isRegistered() {
        return Preferences.from(this).isUserRegistered();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // The dispatcher maps a code-5 result to LaunchNextActivity on grant or
        // showDeniedForLocation on denial.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
