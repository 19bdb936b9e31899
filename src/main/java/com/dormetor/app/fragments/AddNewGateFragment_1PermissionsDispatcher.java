/*
 * Performs the CAMERA check for AddNewGateFragment_1. LaunchDecoderActivityWithPermissionCheck
 * launches the scanner at once when the permission is held, and otherwise asks the system for it.
 * onRequestPermissionsResult, forwarded by the fragment, completes the request by launching the
 * scanner or reporting a denial.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class AddNewGateFragment_1PermissionsDispatcher {
    /**
     * The only request code handled in onRequestPermissionsResult; any other code is ignored.
     */
    private static final int REQUEST_LAUNCHDECODERACTIVITY = 0;

    private static final String[] PERMISSION_LAUNCHDECODERACTIVITY = new String[] {"android.permission.CAMERA"};

    private AddNewGateFragment_1PermissionsDispatcher() {
    }

    public static void LaunchDecoderActivityWithPermissionCheck(AddNewGateFragment_1 target) {
        FragmentActivity requireActivity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(requireActivity,PERMISSION_LAUNCHDECODERACTIVITY)) {
            target.LaunchDecoderActivity();
        } else {
            target.requestPermissions(PERMISSION_LAUNCHDECODERACTIVITY, REQUEST_LAUNCHDECODERACTIVITY);
        }
    }

    public static void onRequestPermissionsResult(AddNewGateFragment_1 target, int requestCode,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LAUNCHDECODERACTIVITY:
                // Launches only when every returned grant result is granted.
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.LaunchDecoderActivity();
                } else {
                    target.showDeniedForCamera();
                }
                break;
        }
    }
}
