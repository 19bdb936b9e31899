/*
 * Runnable that calls one of two static GoogleMapFragment actions on the stored fragment, picked
 * by the kind set in the constructor; kind 0 takes the first branch and any other value the
 * default.
 */
package com.dormetor.app.fragments;

public final class GoogleMapBatteryRunnableRouter implements Runnable {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapBatteryRunnableRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GoogleMapFragment.requestPermissionsPriorQ(fragment);
                break;
            default:
                GoogleMapFragment.changeBatteryOptimizationSettings(fragment);
                break;
        }
    }
}
