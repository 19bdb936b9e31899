/*
 * Observer bound to one GoogleMapFragment that forwards each emitted value to one of its two
 * static handlers, cast to Integer for kind 0 and to Boolean for any other kind.
 */
package com.dormetor.app.fragments;

public final class GoogleMapObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapObserverRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                GoogleMapFragment.onSaveStatusChanged(fragment, (Integer) value);
                break;
            default:
                GoogleMapFragment.onBluetoothConfirmed(fragment, (Boolean) value);
                break;
        }
    }
}
