/*
 * Wraps the camera-permission check around DeviceLinkFragment's decoder launch: it launches at
 * once when the permission is already held and otherwise asks for it, then launches or shows the
 * camera-denied message once the answer arrives.
 */
package com.dormetor.app.fragments;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class DeviceLinkFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_LAUNCHDECODERACTIVITY = {"android.permission.CAMERA"};

  private static final int REQUEST_LAUNCHDECODERACTIVITY = 1;

  private DeviceLinkFragmentPermissionsDispatcher() {
  }

  public static void LaunchDecoderActivityWithPermissionCheck(@NonNull DeviceLinkFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_LAUNCHDECODERACTIVITY)) {
      target.LaunchDecoderActivity();
    } else {
      target.requestPermissions(PERMISSION_LAUNCHDECODERACTIVITY, REQUEST_LAUNCHDECODERACTIVITY);
    }
  }

  /**
   * Only the request code used above is acted on; any other code falls through to the empty
   * default branch.
   */
  public static void onRequestPermissionsResult(@NonNull DeviceLinkFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LAUNCHDECODERACTIVITY:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.LaunchDecoderActivity();
        } else {
          target.showDeniedForCamera();
        }
        break;
      default:
        break;
    }
  }
}
