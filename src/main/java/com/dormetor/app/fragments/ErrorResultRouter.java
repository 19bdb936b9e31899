/*
 * Hands a reported Throwable to one of two static handlers chosen by kind; no target is kept, so
 * the error is the only thing passed on.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class ErrorResultRouter implements i0 {

    public final int kind;

    public ErrorResultRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                AbsUserFragment.ignoreError((Throwable) value);
                break;
            default:
                GateOptionsFragment.onObserveError((Throwable) value);
                break;
        }
    }
}
