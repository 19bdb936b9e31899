/*
 * Routes a deferred call by action code: 0 and 1 show group-violation and open-error messages on
 * screen objects, 2 starts beacon scan ranging, and 3 fails a call that could not start. target is
 * cast per case, so it must match the code given.
 */
package com.dormetor.app.services;

import android.content.Context;

public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public DispatchRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$5.showGroupViolation((PalCarScreen$5) this.target);
                return;
            case 1:
                PalCarScreen$6.showOpenErrorMessage((PalCarScreen$6) this.target);
                return;
            case 2:
                PalAutoOpenBeaconService.invokeStartScanRangingTask((PalAutoOpenBeaconService) this.target);
                return;
            case 3:
                PalCallService.failUnableToStartCall((PalCallService) this.target);
                return;
            default:
                // Every action other than 0 to 3 lands here, so target must then be a Context.
                PalCarScreen.stopBleScan((Context) this.target);
                return;
        }
    }
}
