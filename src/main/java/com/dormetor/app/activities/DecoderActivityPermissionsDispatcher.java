/*
 * Creates DecoderActivity's QR reader view only behind the CAMERA permission: if it is already
 * held the view is built at once, otherwise it is requested under code 1 and built from the result
 * callback when granted.
 */
package com.dormetor.app.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DecoderActivityPermissionsDispatcher {
    private static final String[] PERMISSION_INITQRCODEREADERVIEW = new String[] {"android.permission.CAMERA"};
    private static final int REQUEST_INITQRCODEREADERVIEW = 1;

    private DecoderActivityPermissionsDispatcher() {
    }

    public static void initQRCodeReaderViewWithPermissionCheck(DecoderActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_INITQRCODEREADERVIEW)) {
            target.initQRCodeReaderView();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_INITQRCODEREADERVIEW, 1);
        }

    }

    public static void onRequestPermissionsResult(DecoderActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            // A denial does nothing; the case falls into the empty default.
            case 1:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.initQRCodeReaderView();
                }
            default:
        }
    }
}
