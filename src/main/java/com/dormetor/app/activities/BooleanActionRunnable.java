/*
 * Runnable that carries a boolean into one of two actions chosen by kind: 0 passes it to
 * RtcActivity.updateRelayOpenStatus, and any other kind passes it to
 * RtcCallFragment.applyViewsState.
 */
package com.dormetor.app.activities;

import com.dormetor.app.fragments.RtcCallFragment;

public final class BooleanActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    /**
     * target has to be an RtcActivity for kind 0 and an RtcCallFragment otherwise, or run throws
     * ClassCastException.
     */
    public BooleanActionRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        var target = this.target;
        switch (kind) {
            case 0: {
                RtcActivity.updateRelayOpenStatus((RtcActivity) target, flag);
                break;
            }
            default: {
                RtcCallFragment.applyViewsState((RtcCallFragment) target, flag);
                break;
            }
        }
    }
}
