/*
 * Wraps one of three deferred actions: 0 shows the gate-open success on a PalCarScreen$5, 1 the
 * timer event message on a PalCarScreen$6, and any other value passes a PalCallService to
 * onReceiveTimeout. A mismatched target only fails with ClassCastException when run executes.
 */
package com.dormetor.app.services;

public final class CallServiceTaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public CallServiceTaskRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$5.showGateOpenSuccess((PalCarScreen$5) this.target);
                return;
            case 1:
                PalCarScreen$6.showTimerEventMessage((PalCarScreen$6) this.target);
                return;
            default:
                PalCallService.onReceiveTimeout((PalCallService) this.target);
                return;
        }
    }
}
