/*
 * Click listener that forwards the clicked view, plus two stored objects, to one of two static
 * handlers picked by kind.
 */
package com.dormetor.app.fragments;

import android.view.View;
import android.widget.EditText;

import com.dormetor.app.utils.CustomDialog;

public final class EditTextClickListener implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public final Object extra;

    public EditTextClickListener(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs extra to be an EditText. Any other kind treats target as a CustomDialog and
        // extra as the Runnable passed to it.
        switch (kind) {
            case 0: ManagerEditUserFragment.resetUserName((ManagerEditUserFragment) target, (EditText) extra, view); break;
            default: CustomDialog.onButtonClick((CustomDialog) target, (Runnable) extra, view);
        }
    }
}
