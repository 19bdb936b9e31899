/*
 * Runnable that picks one of three actions by kind: 0 calls RegistrationActivity$1's lost handler,
 * 1 finishes the RtcActivity, and any other value runs SplashActivity's SDK 31 permission-checked
 * sync.
 */
package com.dormetor.app.activities;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                RegistrationActivity$1.invokeOnLost((RegistrationActivity$1) target);
                break;
            }
            case 1: {
                ((RtcActivity) target).finish();
                break;
            }
            default: {
                SplashActivity.runSyncTimeAndTokenSdk31WithPermissionCheck((SplashActivity) target);
                break;
            }
        }
    }
}
