/*
 * Runs SplashActivity's sync directly when its permissions are already held, and otherwise asks
 * the system for them and routes the result back by request code. Code 9 covers fine location for
 * the older path and code 10 the Bluetooth connect and scan plus fine location set used on SDK 31.
 * Granted results go to the sync methods and denied ones to the showDenied methods, which also
 * sync.
 */
package com.dormetor.app.activities;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  /**
   * The two request codes must stay distinct, since onRequestPermissionsResult picks the branch
   * from the code alone.
   */
  private static final int REQUEST_SYNCTIMEANDTOKEN = 9;

  private static final String[] PERMISSION_SYNCTIMEANDTOKEN = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_SYNCTIMEANDTOKENSDK31 = 10;

  private static final String[] PERMISSION_SYNCTIMEANDTOKENSDK31 = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private SplashActivityPermissionsDispatcher() {
  }

  public static void syncTimeAndTokenSdk31WithPermissionCheck(@NonNull SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SYNCTIMEANDTOKENSDK31)) {
      target.syncTimeAndTokenSdk31();
    } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SYNCTIMEANDTOKENSDK31, REQUEST_SYNCTIMEANDTOKENSDK31);
    }
  }

  public static void syncTimeAndTokenWithPermissionCheck(@NonNull SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SYNCTIMEANDTOKEN)) {
      target.syncTimeAndToken();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SYNCTIMEANDTOKEN, REQUEST_SYNCTIMEANDTOKEN);
    }
  }

  public static void onRequestPermissionsResult(@NonNull SplashActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SYNCTIMEANDTOKEN:
        // verifyPermissions is true only if every entry in grantResults is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.syncTimeAndToken();
        } else {
          target.showDeniedForLocation();
        }
        break;
      case REQUEST_SYNCTIMEANDTOKENSDK31:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.syncTimeAndTokenSdk31();
        } else {
          target.showDeniedForLocationSdk31();
        }
        break;
      default:
        break;
    }
  }
}
