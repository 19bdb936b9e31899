/*
 * Defers one of two PalAutoOpenBeaconService actions so it can be posted and run later: action 0
 * stops the scan timer, and every other value, such as 1 or -1, takes the delayed service-stop
 * path.
 */
package com.dormetor.app.services;

public final class BeaconActionRunnable implements Runnable {
    public final int action;
    public final PalAutoOpenBeaconService service;

    public BeaconActionRunnable(PalAutoOpenBeaconService scanTimer, int i) {
        this.action = i;
        this.service = scanTimer;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalAutoOpenBeaconService.invokeStopScanTimer(this.service);
                return;
            default:
                PalAutoOpenBeaconService.invokeStopServiceDelayed(this.service);
                return;
        }
    }
}
