/*
 * Passes a reported Throwable to one of three static handlers by kind; no target is held, so only
 * the error itself is forwarded.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class IgnoredErrorRouter implements i0 {

    public final int kind;

    public IgnoredErrorRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                AbsUserFragment.ignoreErrorSilently((Throwable) value);
                break;
            case 1:
                GoogleMapFragment.ignoreError((Throwable) value);
                break;
            default:
                UsersFragment.ignoreLoadError((Throwable) value);
                break;
        }
    }
}
