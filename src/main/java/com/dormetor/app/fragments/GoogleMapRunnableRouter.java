/*
 * Runnable that, when run, invokes one of four static GoogleMapFragment actions on the stored
 * fragment, selected by the kind fixed at construction.
 */
package com.dormetor.app.fragments;

public final class GoogleMapRunnableRouter implements Runnable {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapRunnableRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GoogleMapFragment.openSettingsAfterDenied(fragment);
                break;
            case 1:
                GoogleMapFragment.goBackAfterPermissionDenied(fragment);
                break;
            case 2:
                GoogleMapFragment.goBackAfterBatteryDenied(fragment);
                break;
            // Kind 3 and any larger value reach onSavePermissionMissing.
            default:
                GoogleMapFragment.onSavePermissionMissing(fragment);
                break;
        }
    }
}
