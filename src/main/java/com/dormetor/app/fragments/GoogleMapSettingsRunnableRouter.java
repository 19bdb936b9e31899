/*
 * Runnable that invokes one of three static GoogleMapFragment actions on the stored fragment,
 * chosen by kind; kind 2 and any larger value fall to saveChanges2.
 */
package com.dormetor.app.fragments;

public final class GoogleMapSettingsRunnableRouter implements Runnable {

    public final int kind;
    public final GoogleMapFragment fragment;

    public GoogleMapSettingsRunnableRouter(GoogleMapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GoogleMapFragment.requestPermissionsPriorS(fragment);
                break;
            case 1:
                GoogleMapFragment.openSettingsAfterDeniedS(fragment);
                break;
            default:
                GoogleMapFragment.saveChanges2(fragment);
                break;
        }
    }
}
