/*
 * Runnable that runs one of three activity steps chosen by kind, casting the stored Activity to
 * DeviceScanActivity for 0, to RtcActivity for 1, and to SplashActivity for every other value.
 */
package com.dormetor.app.activities;

import android.app.Activity;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Activity activity;

    /**
     * Takes the activity before kind, the reverse of the other runnables in this package.
     */
    public ActivityRunnable(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        int kind = this.kind;
        var activity = this.activity;
        switch (kind) {
            case 0: {
                DeviceScanActivity.attachEpRelayListenerNow((DeviceScanActivity) activity);
                break;
            }
            case 1: {
                RtcActivity.requestPermissionsAndStartFragment((RtcActivity) activity);
                break;
            }
            default: {
                SplashActivity.runSyncTimeAndTokenWithPermissionCheck((SplashActivity) activity);
                break;
            }
        }
    }
}
