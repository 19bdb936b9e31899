/*
 * Gates three methods of GoogleMapFragment behind runtime permission sets. Each
 * WithPermissionCheck method calls its target method right away if the activity already holds
 * every permission in its set; otherwise it asks the fragment to request that set with a fixed
 * request code. onRequestPermissionsResult, which the fragment has to forward its results to, maps
 * the code back to its set. It calls the target method when all permissions were granted and the
 * matching denied handler otherwise. The sets are fine location alone, fine plus background
 * location, and those two plus BLUETOOTH_CONNECT.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class GoogleMapFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_ASKFORPERMISSIONDUMMY;
    private static final String[] PERMISSION_ASKFORPERMISSIONDUMMYPRIORQ;
    private static final String[] PERMISSION_ASKFORPERMISSIONDUMMYPRIORS;
    /**
     * Codes 0, 1 and 2 pair each permission set with its branch in onRequestPermissionsResult; the
     * request calls pass the same numbers as literals.
     */
    private static final int REQUEST_ASKFORPERMISSIONDUMMY = 0;
    private static final int REQUEST_ASKFORPERMISSIONDUMMYPRIORQ = 1;
    private static final int REQUEST_ASKFORPERMISSIONDUMMYPRIORS = 2;

    static {
        // The widest set: fine location, background location and BLUETOOTH_CONNECT, all needed
        // before askForPermissionDummy runs.
        String[] dummyPermissions = new String[3];
        dummyPermissions[0] = "android.permission.ACCESS_FINE_LOCATION";
        dummyPermissions[1] = "android.permission.ACCESS_BACKGROUND_LOCATION";
        dummyPermissions[2] = "android.permission.BLUETOOTH_CONNECT";
        PERMISSION_ASKFORPERMISSIONDUMMY = dummyPermissions;
        String[] priorQPermissions = new String[1];
        priorQPermissions[0] = "android.permission.ACCESS_FINE_LOCATION";
        PERMISSION_ASKFORPERMISSIONDUMMYPRIORQ = priorQPermissions;
        String[] priorSPermissions = new String[2];
        priorSPermissions[0] = "android.permission.ACCESS_FINE_LOCATION";
        priorSPermissions[1] = "android.permission.ACCESS_BACKGROUND_LOCATION";
        PERMISSION_ASKFORPERMISSIONDUMMYPRIORS = priorSPermissions;
    }

    private GoogleMapFragmentPermissionsDispatcher() {
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so call this
     * only while it is attached to an activity.
     */
    public static void askForPermissionDummyPriorQWithPermissionCheck(GoogleMapFragment target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_ASKFORPERMISSIONDUMMYPRIORQ;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.askForPermissionDummyPriorQ();
        } else {
            // The result arrives asynchronously through the fragment's onRequestPermissionsResult
            // with code 1, which is then passed to this class.
            target.requestPermissions(permissions, 1);
        }
    }

    public static void askForPermissionDummyPriorSWithPermissionCheck(GoogleMapFragment target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_ASKFORPERMISSIONDUMMYPRIORS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.askForPermissionDummyPriorS();
        } else {
            target.requestPermissions(permissions, 2);
        }
    }

    public static void askForPermissionDummyWithPermissionCheck(GoogleMapFragment target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_ASKFORPERMISSIONDUMMY;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.askForPermissionDummy();
        } else {
            target.requestPermissions(permissions, 0);
        }
    }

    /**
     * The code picks the set and the grant results decide the branch. For example, code 1 with
     * every result granted calls askForPermissionDummyPriorQ, and any denial calls
     * showDeniedForLocationPriorQ. Codes other than 0, 1 and 2 are ignored.
     */
    public static void onRequestPermissionsResult(GoogleMapFragment target, int requestCode, int[] grantResults) {
        if (requestCode != 0) {
            if (requestCode != 1) {
                if (requestCode == 2) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.askForPermissionDummyPriorS();
                    } else {
                        target.showDeniedForLocationPriorS();
                    }
                }
            } else if (PermissionUtils.verifyPermissions(grantResults)) {
                target.askForPermissionDummyPriorQ();
            } else {
                target.showDeniedForLocationPriorQ();
            }
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            target.askForPermissionDummy();
        } else {
            target.showDeniedForLocation();
        }
    }
}
