/*
 * Runnable that runs one of four actions picked by kind: 0 calls DeviceScanActivity$6's
 * network-lost handler, 1 shows DeviceScanActivity's Bluetooth snackbar, 2 shows RtcActivity's
 * calls-denied message, and any other value runs SplashActivity.syncTimeAndToken directly, with no
 * permission check.
 */
package com.dormetor.app.activities;

public final class PermissionActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PermissionActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DeviceScanActivity$6.handleNetworkLost((DeviceScanActivity$6) target);
                break;
            }
            case 1: {
                DeviceScanActivity.showBluetoothEnableSnackBar((DeviceScanActivity) target);
                break;
            }
            case 2: {
                ((RtcActivity) target).showDeniedForCalls();
                break;
            }
            default: {
                ((SplashActivity) target).syncTimeAndToken();
                break;
            }
        }
    }
}
