/*
 * Gates DeviceScanActivity.askForLocationPermission behind coarse location access. The check
 * method calls it directly when the permission is already held and otherwise sends a system
 * request tagged with code 3. The result handler calls it only on a verified grant and ignores
 * other codes.
 */
package com.dormetor.app;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DeviceScanActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ASKFORLOCATIONPERMISSION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final int REQUEST_ASKFORLOCATIONPERMISSION = 3;

    private DeviceScanActivityPermissionsDispatcher() {
    }

    static void askForLocationPermissionWithPermissionCheck(@NonNull DeviceScanActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION)) {
            target.askForLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION, REQUEST_ASKFORLOCATIONPERMISSION);
        }
    }

    static void onRequestPermissionsResult(@NonNull DeviceScanActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASKFORLOCATIONPERMISSION:
                // A denial falls through to break with no callback, so the activity gets no notice
                // of it from here.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForLocationPermission();
                }
                break;
            default:
                break;
        }
    }
}
