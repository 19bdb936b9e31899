/*
 * Sends a long click on a gate view to one of two BaseGateView handlers chosen by kind, passing
 * the stored gate view and the pressed view.
 */
package com.dormetor.app.adapters;

import android.view.View;

// Long click listener for gate views; kind selects the handler.
public final class GateLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final GatesAdapter.BaseGateView target;

    public GateLongClickListener(GatesAdapter.BaseGateView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The handler's boolean is returned as is, telling Android whether the long click was
        // consumed.
        switch (kind) {
            case 0:
                return GatesAdapter.BaseGateView.onGateLongClicked(target, v);
            default:
                return GatesAdapter.BaseGateView.onGateItemLongClicked(target, v);
        }
    }
}
