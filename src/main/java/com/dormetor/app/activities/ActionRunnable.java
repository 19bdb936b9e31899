/*
 * Runnable that forwards to one of four activity actions picked by kind, casting target to the
 * class that action expects; kinds 0, 1 and 2 go to DeviceScanActivity$10, RegistrationActivity$1
 * and RtcActivity.
 */
package com.dormetor.app.activities;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DeviceScanActivity$10.openSettingsOnClick((DeviceScanActivity$10) target);
                break;
            }
            case 1: {
                RegistrationActivity$1.invokeOnAvailable((RegistrationActivity$1) target);
                break;
            }
            case 2: {
                RtcActivity.openAppSettingsFromDenied((RtcActivity) target);
                break;
            }
            // Every kind other than 0, 1 or 2, negatives included, treats target as a
            // SplashActivity, and any other target type throws ClassCastException.
            default: {
                ((SplashActivity) target).syncTimeAndTokenSdk31();
                break;
            }
        }
    }
}
