/*
 * Defers one of two screen messages: action 0 shows the gate failure on a PalCarScreen$5, and any
 * other value shows the group violation message on a PalCarScreen$6, so target must match the case
 * chosen.
 */
package com.dormetor.app.services;

public final class CarScreenPairRunnable implements Runnable {
    public final int action;
    public final Object target;

    public CarScreenPairRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                PalCarScreen$5.showGateFailure((PalCarScreen$5) this.target);
                return;
            default:
                PalCarScreen$6.showGroupViolationMessage((PalCarScreen$6) this.target);
                return;
        }
    }
}
