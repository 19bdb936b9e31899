/*
 * Runnable that calls one of two static GoogleMapFragment actions on the stored fragment when run,
 * chosen by kind; kind 0 selects the first action and every other kind the default one.
 */
package com.dormetor.app.fragments;

public final class GoogleMapDeniedRunnableRouter implements Runnable {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapDeniedRunnableRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GoogleMapFragment.goBackAfterPermissionDeniedDefault(fragment);
                break;
            default:
                GoogleMapFragment.openSettingsAfterDeniedPriorQ(fragment);
                break;
        }
    }
}
