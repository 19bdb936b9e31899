/*
 * Defers one of four actions: action 0 marks an open as done on a PalCarScreen$4, 1 shows an open
 * failure on a PalCarScreen$6, 2 starts location requests on the beacon service, and any other
 * value shows the connection-required message on a PalCarScreen.
 */
package com.dormetor.app.services;

public final class ScreenTaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ScreenTaskRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$4.markOpenDone((PalCarScreen$4) this.target);
                return;
            case 1:
                PalCarScreen$6.showOpenFailure((PalCarScreen$6) this.target);
                return;
            case 2:
                PalAutoOpenBeaconService.invokeStartLocationRequestsNull((PalAutoOpenBeaconService) this.target);
                return;
            default:
                // Every action above 2 lands here, so target must then be a PalCarScreen.
                PalCarScreen.showConnectionRequired((PalCarScreen) this.target);
                return;
        }
    }
}
