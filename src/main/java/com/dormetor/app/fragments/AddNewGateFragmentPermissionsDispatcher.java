/*
 * Routes the scanner launch through a camera permission check. With the permission held it calls
 * LaunchDecoderActivity directly; otherwise it shows the fragment's rationale dialog or asks the
 * system. A granted result resumes the launch.
 */
package com.dormetor.app.fragments;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AddNewGateFragmentPermissionsDispatcher {

    /**
     * Used for permission requests only; it does not clash with the activity request code 0 that
     * the fragment passes to startActivityForResult.
     */
    private static final int REQUEST_LAUNCHDECODERACTIVITY = 0;

    private static final String[] PERMISSION_LAUNCHDECODERACTIVITY = new String[]{Manifest.permission.CAMERA};

    private AddNewGateFragmentPermissionsDispatcher() {
    }

    /**
     * The rationale dialog is shown only when the system says one should be, as after an earlier
     * denial; otherwise the system prompt is requested directly.
     */
    static void LaunchDecoderActivityWithPermissionCheck(AddNewGateFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LAUNCHDECODERACTIVITY)) {
            target.LaunchDecoderActivity();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHDECODERACTIVITY)) {
                target.showRationaleForCamera(new AddNewGateFragmentLaunchDecoderActivityPermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSION_LAUNCHDECODERACTIVITY, REQUEST_LAUNCHDECODERACTIVITY);
            }
        }
    }

    static void onRequestPermissionsResult(AddNewGateFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LAUNCHDECODERACTIVITY:
                // Only a granted result opens the scanner; a denial ends the flow here.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.LaunchDecoderActivity();
                }
                break;
            default:
                break;
        }
    }

    private static final class AddNewGateFragmentLaunchDecoderActivityPermissionRequest implements PermissionRequest {
        /**
         * The weak reference keeps a dialog-held request from keeping the fragment alive. proceed
         * does nothing once the fragment is gone, and cancel never does anything.
         */
        private final WeakReference<AddNewGateFragment> weakTarget;

        private AddNewGateFragmentLaunchDecoderActivityPermissionRequest(AddNewGateFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AddNewGateFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_LAUNCHDECODERACTIVITY, REQUEST_LAUNCHDECODERACTIVITY);
        }

        @Override
        public void cancel() {
        }
    }
}
