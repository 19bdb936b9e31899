/*
 * Runs RtcActivity's call-permission check. startFragmentWithPermissionCheck starts the fragment
 * at once when phone-state, audio and call permissions are all held; otherwise it requests them
 * with code 8. onRequestPermissionsResult then starts the fragment if every permission was
 * granted, or calls showDeniedForCalls. Results with other codes are ignored.
 */
package com.dormetor.app.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RtcActivityPermissionsDispatcher {
    private static final int REQUEST_STARTFRAGMENT = 8;

    /**
     * The same three permissions that RtcActivity's PermissionHelper is built with.
     */
    private static final String[] PERMISSION_STARTFRAGMENT = {"android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO", "android.permission.CALL_PHONE"};

    private RtcActivityPermissionsDispatcher() {
    }

    public static void onRequestPermissionsResult(RtcActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTFRAGMENT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startFragment();
                } else {
                    target.showDeniedForCalls();
                }
                break;
            default:
                break;
        }
    }

    public static void startFragmentWithPermissionCheck(RtcActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTFRAGMENT)) {
            target.startFragment();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTFRAGMENT, REQUEST_STARTFRAGMENT);
        }
    }
}
