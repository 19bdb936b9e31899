/*
 * Forwards a Throwable to one of two static GatesFragment handlers by kind; since no fragment
 * reference is held, those handlers get only the error itself.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class GatesErrorCallback implements i0 {

    public final int kind;

    public GatesErrorCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                GatesFragment.ignoreTcError((Throwable) value);
                break;
            default:
                GatesFragment.ignoreLoadStatusError((Throwable) value);
                break;
        }
    }
}
