/*
 * Casts each received value to Throwable and passes it to one of two GatesFragment static
 * handlers, chosen by kind; no fragment instance is stored.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class ThrowableResultHandler implements i0 {

    public final int kind;

    public ThrowableResultHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0: GatesFragment.ignoreDialogError((Throwable) value); break;
            default: GatesFragment.ignoreViewError((Throwable) value);
        }
    }
}
