/*
 * Observer that dispatches each emitted value to one of four fragment handlers by kind, casting
 * the value to Integer for kinds 0 and 1 and to Boolean otherwise, and the fragment to the
 * matching type.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

public final class FragmentObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final Fragment fragment;

    public FragmentObserverRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                DeviceLinkQrCodeFragment.handleLoadStatus((DeviceLinkQrCodeFragment) fragment, (Integer) value);
                break;
            case 1:
                GateOptionsFragment.onGateImageResChanged((GateOptionsFragment) fragment, (Integer) value);
                break;
            case 2:
                GatesFragment.onNetworkStateChanged((GatesFragment) fragment, (Boolean) value);
                break;
            // Kind 3 and every larger value arrive here, so the value must be a Boolean and the
            // fragment a GoogleMapFragment.
            default:
                GoogleMapFragment.showBluetoothFragment((GoogleMapFragment) fragment, (Boolean) value);
                break;
        }
    }
}
