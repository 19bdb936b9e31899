/*
 * Observes LiveData for one DeviceLinkFragment and forwards each emitted value to a fragment
 * handler chosen by kind.
 */
package com.dormetor.app.fragments;

import androidx.lifecycle.Observer;

public final class DeviceLinkObserver implements Observer {

    public final int kind;

    public final DeviceLinkFragment fragment;

    public DeviceLinkObserver(DeviceLinkFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        // Kind 0 expects Boolean values and any other kind expects Integer values, so registering
        // on the wrong source throws ClassCastException.
        switch (kind) {
            case 0: DeviceLinkFragment.onConnectivityChanged(fragment, (Boolean) value); break;
            default: DeviceLinkFragment.handleLoadStatus(fragment, (Integer) value);
        }
    }
}
