/*
 * Runnable that invokes one of two static GoogleMapFragment permission actions on the stored
 * fragment, picked by kind; kind 0 takes the first branch and any other value the default.
 */
package com.dormetor.app.fragments;

public final class GoogleMapPermissionRunnableRouter implements Runnable {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapPermissionRunnableRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GoogleMapFragment.requestPermissionsDefault(fragment);
                break;
            default:
                GoogleMapFragment.requestLocationPermissions(fragment);
                break;
        }
    }
}
