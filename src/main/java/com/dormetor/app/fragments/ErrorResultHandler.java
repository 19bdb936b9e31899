/*
 * Receives a value, casts it to Throwable and passes it to one of two static handlers chosen by
 * kind; it holds no fragment reference.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class ErrorResultHandler implements i0 {

    public final int kind;

    public ErrorResultHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0: AddNewGateFragment_4.ignoreLoadError((Throwable) value); break;
            default: DeviceLinkFragment.ignoreAnimationError((Throwable) value);
        }
    }
}
