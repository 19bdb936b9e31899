/*
 * Routes SplashActivity.LaunchNextActivity through a three-way coarse-location check. It runs the
 * method when the permission is held, or passes a PermissionRequest to showRationaleForLocation
 * when a rationale is due. Otherwise it sends a system request tagged with code 5. The result
 * handler calls LaunchNextActivity on a verified grant and showDeniedForLocation otherwise,
 * ignoring other codes.
 */
package com.dormetor.app;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
    private static final String[] PERMISSION_LAUNCHNEXTACTIVITY = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * proceed() below reuses this code so its result also reaches the switch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LAUNCHNEXTACTIVITY = 5;

    private SplashActivityPermissionsDispatcher() {
    }

    static void LaunchNextActivityWithPermissionCheck(@NonNull SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHNEXTACTIVITY)) {
            target.LaunchNextActivity();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHNEXTACTIVITY)) {
            target.showRationaleForLocation(new SplashActivityLaunchNextActivityPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHNEXTACTIVITY, REQUEST_LAUNCHNEXTACTIVITY);
        }
    }

    static void onRequestPermissionsResult(@NonNull SplashActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LAUNCHNEXTACTIVITY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.LaunchNextActivity();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep it reachable, and both methods
     * do nothing once it has been collected. proceed sends the system request; cancel is treated
     * as a denial.
     */
    private static final class SplashActivityLaunchNextActivityPermissionRequest implements PermissionRequest {
        private final WeakReference<SplashActivity> weakTarget;

        private SplashActivityLaunchNextActivityPermissionRequest(SplashActivity target) {
            this.weakTarget = new WeakReference<SplashActivity>(target);
        }

        @Override
        public void proceed() {
            SplashActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHNEXTACTIVITY, REQUEST_LAUNCHNEXTACTIVITY);
        }

        @Override
        public void cancel() {
            SplashActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }
}
