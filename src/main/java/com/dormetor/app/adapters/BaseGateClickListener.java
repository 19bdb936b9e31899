/*
 * Routes a view click to one of two static handlers, chosen by the kind fixed at construction,
 * passing along the stored target and the clicked view.
 */
package com.dormetor.app.adapters;

import android.view.View;

import com.dormetor.app.widget.HomeScreenBatteryOptimizationDialog;

// Click listener shared by several views; kind selects the handler.
public final class BaseGateClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public BaseGateClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 casts target to BaseGateView, and every other kind casts it to
        // HomeScreenBatteryOptimizationDialog, so a mismatched target throws ClassCastException on
        // click.
        switch (kind) {
            case 0:
                GatesAdapter.BaseGateView.handleSettingsClick((GatesAdapter.BaseGateView) target, v);
                return;
            default:
                HomeScreenBatteryOptimizationDialog.onButtonClicked((HomeScreenBatteryOptimizationDialog) target, v);
                return;
        }
    }
}
