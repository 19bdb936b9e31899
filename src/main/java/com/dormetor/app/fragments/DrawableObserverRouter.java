/*
 * Observer that passes each emitted value to one of three fragment handlers by kind, casting the
 * value to Drawable for kind 0 and to Integer for any other kind.
 */
package com.dormetor.app.fragments;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

public final class DrawableObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final Fragment fragment;

    public DrawableObserverRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                GateOptionsFragment.onGateImageDrawableChanged((GateOptionsFragment) fragment, (Drawable) value);
                break;
            case 1:
                GoogleMapFragment.onRetryChanged((GoogleMapFragment) fragment, (Integer) value);
                break;
            default:
                UsersFragment.onLoadStatusChanged((UsersFragment) fragment, (Integer) value);
                break;
        }
    }
}
