/*
 * Observer that sends each emitted value to one of four fragment handlers chosen by kind, casting
 * the value to String for kind 0, to c_2 for kind 2, and to Boolean for kind 1 and the default.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

public final class ValueObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final Fragment fragment;

    public ValueObserverRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                GateOptionsFragment.onNewDeviceNameChanged((GateOptionsFragment) fragment, (String) value);
                break;
            case 1:
                GoogleMapFragment.onConfirmationChanged((GoogleMapFragment) fragment, (Boolean) value);
                break;
            case 2:
                UsersFragment.openEditUser((UsersFragment) fragment, (v0.c_2) value);
                break;
            // Kind 3 and every larger value arrive here, requiring a VerifyPhoneFragment and a
            // Boolean value.
            default:
                VerifyPhoneFragment.onConnectionStateChanged((VerifyPhoneFragment) fragment, (Boolean) value);
                break;
        }
    }
}
