/*
 * Defers one of three actions: action 0 resets a PalCarScreen$1 when the network becomes
 * available, 1 shows the timer event notice on a PalCarScreen$5, and any other value runs the
 * beacon service's stop-scan task. target is cast per case, so it must match the chosen code.
 */
package com.dormetor.app.services;

public final class ScreenOrServiceRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ScreenOrServiceRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$1.resetOnNetworkAvailable((PalCarScreen$1) this.target);
                return;
            case 1:
                PalCarScreen$5.showTimerEventNotice((PalCarScreen$5) this.target);
                return;
            default:
                PalAutoOpenBeaconService.invokeStopScanRunnable((PalAutoOpenBeaconService) this.target);
                return;
        }
    }
}
