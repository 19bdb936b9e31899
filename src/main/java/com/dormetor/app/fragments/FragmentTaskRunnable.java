/*
 * Holds a target and an extra so run() can call one of two ManagerAddUserFragment handlers, chosen
 * by kind.
 */
package com.dormetor.app.fragments;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class FragmentTaskRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final Object extra;

    public FragmentTaskRunnable(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 0 passes extra uncast; any other kind needs extra to be a ConstraintLayout.
        switch (kind) {
            case 0: ManagerAddUserFragment$3.showPhoneVerifyError((ManagerAddUserFragment$3) target, extra); break;
            default: ManagerAddUserFragment.onScrollAnimationEnd((ManagerAddUserFragment) target, (ConstraintLayout) extra);
        }
    }
}
