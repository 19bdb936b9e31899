/*
 * Defers an int-valued action on one of two target types: action 0 updates the beacon service
 * notification with value, and any other action treats target as a SideSheetBehavior. As in
 * ServiceActionRunnable, the constructor takes value first, then action, then target.
 */
package com.dormetor.app.services;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SettleRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public SettleRunnable(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalAutoOpenBeaconService.invokeUpdateNotificationNow((PalAutoOpenBeaconService) this.target, this.value);
                return;
            default:
                SideSheetBehavior b = (SideSheetBehavior) this.target;
                // get() may return null, in which case nothing happens; otherwise the View is
                // passed with value and false to c.
                View view = (View) b.o.get();
                if (view != null) {
                    b.c(view, this.value, false);
                    return;
                }
                return;
        }
    }
}
