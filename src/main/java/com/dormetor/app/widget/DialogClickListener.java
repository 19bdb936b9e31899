/*
 * Click listener whose action depends on kind. Kind 0 treats the target as a
 * HomeScreenBatteryOptimizationDialog and closes it through handleClose, and any other kind treats
 * it as a ClickHandler and calls handleClick. A target that does not match its kind fails the cast
 * on click.
 */
package com.dormetor.app.widget;

import android.view.View;

import textinput.ClickHandler;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                HomeScreenBatteryOptimizationDialog.handleClose((HomeScreenBatteryOptimizationDialog) this.target, view);
                break;
            default:
                ((ClickHandler) this.target).handleClick();
                break;
        }
    }
}
