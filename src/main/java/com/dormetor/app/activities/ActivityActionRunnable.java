/*
 * Runnable that maps kind to one activity action and casts target to its class: 0 runs
 * DeviceScanActivity$6's network-available handler, 1 requests location permission on
 * DeviceScanActivity, and 2 starts RtcActivity's calling state.
 */
package com.dormetor.app.activities;

public final class ActivityActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DeviceScanActivity$6.handleNetworkAvailable((DeviceScanActivity$6) target);
                break;
            }
            case 1: {
                DeviceScanActivity.requestLocationPermission((DeviceScanActivity) target);
                break;
            }
            case 2: {
                RtcActivity.startCallingState((RtcActivity) target);
                break;
            }
            // Any other kind reaches SplashActivity's private openAppSettings through
            // launchAppSettings.
            default: {
                SplashActivity.launchAppSettings((SplashActivity) target);
                break;
            }
        }
    }
}
