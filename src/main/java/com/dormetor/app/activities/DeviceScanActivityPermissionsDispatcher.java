/*
 * Gates two DeviceScanActivity calls behind permissions: askForLocationPermission behind fine
 * location with request code 2, and askForNotificationPermission behind posting notifications with
 * code 3. Each check calls the target at once when the permission is held, otherwise requests it,
 * and the result callback repeats the call on a grant.
 */
package com.dormetor.app.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DeviceScanActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ASKFORLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};
    private static final int REQUEST_ASKFORLOCATIONPERMISSION = 2;
    private static final String[] PERMISSION_ASKFORNOTIFICATIONPERMISSION = new String[] {"android.permission.POST_NOTIFICATIONS"};
    private static final int REQUEST_ASKFORNOTIFICATIONPERMISSION = 3;

    private DeviceScanActivityPermissionsDispatcher() {
    }

    public static void askForLocationPermissionWithPermissionCheck(DeviceScanActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION)) {
            target.askForLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION, 2);
        }

    }

    public static void askForNotificationPermissionWithPermissionCheck(DeviceScanActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORNOTIFICATIONPERMISSION)) {
            target.askForNotificationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORNOTIFICATIONPERMISSION, 3);
        }

    }

    /**
     * Request codes other than 2 and 3 are ignored.
     */
    public static void onRequestPermissionsResult(DeviceScanActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 2:
                // A location denial has no callback.
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForLocationPermission();
                }
                break;
            case 3:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForNotificationPermission();
                } else {
                    // Only a notification denial reaches the activity, through
                    // showDeniedForNotifications; this case then falls into the empty default.
                    target.showDeniedForNotifications();
                }
            default:
        }
    }
}
