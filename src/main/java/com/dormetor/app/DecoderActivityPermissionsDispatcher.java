/*
 * Gates DecoderActivity.initQRCodeReaderView behind the camera permission. The check method calls
 * it at once when the permission is held, or else sends a system request tagged with code 2. The
 * result handler calls it only when the grant results verify as granted, and ignores any other
 * request code; a denial triggers nothing further.
 */
package com.dormetor.app;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DecoderActivityPermissionsDispatcher {
    private static final String[] PERMISSION_INITQRCODEREADERVIEW = new String[]{Manifest.permission.CAMERA};

    /**
     * Only a permission result carrying this same code is routed back to initQRCodeReaderView.
     */
    private static final int REQUEST_INITQRCODEREADERVIEW = 2;

    private DecoderActivityPermissionsDispatcher() {
    }

    static void initQRCodeReaderViewWithPermissionCheck(@NonNull DecoderActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITQRCODEREADERVIEW)) {
            target.initQRCodeReaderView();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_INITQRCODEREADERVIEW, REQUEST_INITQRCODEREADERVIEW);
        }
    }

    static void onRequestPermissionsResult(@NonNull DecoderActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITQRCODEREADERVIEW:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initQRCodeReaderView();
                }
                break;
            default:
                break;
        }
    }
}
