/*
 * Runnable that passes an int code to one of two context-bound handlers: kind 0 sends it to
 * DeviceScanActivity.updateTopicsAndSetOffline, any other kind to
 * PalAutoOpenBeaconService.invokeUpdateNotificationDeferred.
 */
package com.dormetor.app.activities;

import android.content.ContextWrapper;

import com.dormetor.app.services.PalAutoOpenBeaconService;

public final class ContextRunnable implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final int code;

    /**
     * Parameter order is context, code, kind; swapping the two ints still compiles but picks the
     * wrong branch or passes the wrong code.
     */
    public ContextRunnable(ContextWrapper context, int code, int kind) {
        this.kind = kind;
        this.context = context;
        this.code = code;
    }

    @Override
    public void run() {
        int kind = this.kind;
        int code = this.code;
        var context = this.context;
        switch (kind) {
            case 0: {
                DeviceScanActivity.updateTopicsAndSetOffline((DeviceScanActivity) context, code);
                break;
            }
            default: {
                PalAutoOpenBeaconService.invokeUpdateNotificationDeferred((PalAutoOpenBeaconService) context, code);
                break;
            }
        }
    }
}
