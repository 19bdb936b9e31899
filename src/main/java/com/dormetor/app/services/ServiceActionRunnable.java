/*
 * Defers a call that carries an int value: action 0 passes value as the gate-opened result to a
 * PalAutoOpenBeaconService$3, and any other action passes it to the beacon service's notify
 * wrapper. The constructor takes value before action, so swapping them chooses the wrong case.
 */
package com.dormetor.app.services;

public final class ServiceActionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public ServiceActionRunnable(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalAutoOpenBeaconService$3.invokeGateOpenedResult((PalAutoOpenBeaconService$3) this.target, this.value);
                return;
            default:
                PalAutoOpenBeaconService.invokeNotifyWrapper((PalAutoOpenBeaconService) this.target, this.value);
                return;
        }
    }
}
