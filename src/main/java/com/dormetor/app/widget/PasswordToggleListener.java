/*
 * Click listener with two roles chosen by kind. Kind 0 treats the target as a
 * HomeScreenBatteryOptimizationDialog and closes it through handleNegative. Any other kind treats
 * it as a PasswordToggle and flips whether its editText masks the text, keeping the cursor
 * position and refreshing the icon.
 */
package com.dormetor.app.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import textinput.PasswordToggle;

public final class PasswordToggleListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PasswordToggleListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                HomeScreenBatteryOptimizationDialog.handleNegative((HomeScreenBatteryOptimizationDialog) this.target, view);
                break;
            default:
                final PasswordToggle toggle = (PasswordToggle) this.target;
                final TextView field = toggle.editText;
                if (field != null) {
                    // The cursor end is captured before the transformation changes and restored
                    // afterwards; a value of -1, meaning no selection, skips the restore.
                    final int selectionEnd = field.getSelectionEnd();
                    final TextView current = toggle.editText;
                    final boolean hidden = current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod;
                    if (hidden) {
                        toggle.editText.setTransformationMethod(null);
                    } else {
                        toggle.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        toggle.editText.setSelection(selectionEnd);
                    }
                    // Called after the change so the icon matches the new masking state; with a
                    // null editText nothing happens at all.
                    toggle.refreshIconState();
                    break;
                }
                break;
        }
    }
}
