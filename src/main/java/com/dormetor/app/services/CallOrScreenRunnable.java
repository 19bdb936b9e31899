/*
 * Packs one of three deferred actions into a Runnable chosen by action: 0 shows the no-internet
 * toast, 1 the gate-open error, and any other value stops PalCallService. target must be the type
 * its case casts to, or run throws ClassCastException.
 */
package com.dormetor.app.services;

public final class CallOrScreenRunnable implements Runnable {
    public final int action;
    public final Object target;

    public CallOrScreenRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$2.showNoInternetToast((PalCarScreen$2) this.target);
                return;
            case 1:
                PalCarScreen$5.showGateOpenError((PalCarScreen$5) this.target);
                return;
            default:
                PalCallService.stopServiceWithReasonSix((PalCallService) this.target);
                return;
        }
    }
}
