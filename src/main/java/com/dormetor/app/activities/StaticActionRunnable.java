/*
 * Runnable with no target: kind 0 calls RtcActivity.RtcStateReceiver.stopAudioManager, and any
 * other kind dismisses the snackbar through SnackBarUtils.
 */
package com.dormetor.app.activities;

import com.dormetor.app.utils.SnackBarUtils;

public final class StaticActionRunnable implements Runnable {
    public final int kind;

    public StaticActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                RtcActivity.RtcStateReceiver.stopAudioManager();
                break;
            }
            default: {
                SnackBarUtils.dismissSnackBar();
                break;
            }
        }
    }
}
