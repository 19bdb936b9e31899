/*
 * Defers one of three actions: action 0 marks an open as failed on a PalCarScreen$4, 1 shows the
 * open success on a PalCarScreen$6, and any other value stops beacons on a
 * PalAutoOpenBeaconService. target must match the type the chosen case casts to.
 */
package com.dormetor.app.services;

public final class ScreenBeaconRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ScreenBeaconRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$4.markOpenFailed((PalCarScreen$4) this.target);
                return;
            case 1:
                PalCarScreen$6.showOpenSuccess((PalCarScreen$6) this.target);
                return;
            default:
                PalAutoOpenBeaconService.invokeStopBeacons((PalAutoOpenBeaconService) this.target);
                return;
        }
    }
}
