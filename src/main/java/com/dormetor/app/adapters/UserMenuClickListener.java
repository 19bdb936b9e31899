/*
 * Depending on kind, either forwards a click to the users adapter's call group menu, or runs a
 * wrapped listener and then acts on a snackbar.
 */
package com.dormetor.app.adapters;

import android.view.View;

import com.dormetor.shared.data.types.User;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

// Click listener shared by the users list and snackbar actions; kind selects the handler.
public final class UserMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UserMenuClickListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                UsersAdapterV2.onCallGroupMenuClick((UsersAdapterV2) target, (User) payload, v);
                return;
            default:
                // The wrapped listener runs before b(1) is called on the snackbar. The click
                // throws ClassCastException if payload is not a listener or target is not a
                // Snackbar.
                View.OnClickListener l = (View.OnClickListener) payload;
                BaseTransientBottomBar b = (Snackbar) target;
                l.onClick(v);
                b.b(1);
                return;
        }
    }
}
