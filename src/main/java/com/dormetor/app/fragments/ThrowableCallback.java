/*
 * Error counterpart of the result dispatcher: it hands a Throwable to a static load-failure
 * handler chosen by the same mapping of kind 0, kind 1 and all other kinds, and it holds no
 * fragment.
 */
package com.dormetor.app.fragments;

import callbacks.ResultListener;

public final class ThrowableCallback implements ResultListener {
    public final int kind;

    public ThrowableCallback(int n) {
        this.kind = n;
    }

    @Override
    public final void onResult(Object object) {
        // The argument must be a Throwable for every kind, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0: {
                AddNewGateFragment_4.onLoadFailed((Throwable)object);
                return;
            }
            case 1: {
                DeviceLinkFragment.onLoadFailed((Throwable)object);
                return;
            }
        }
        UsersFragment.onLoadFailed((Throwable)object);
    }
}
