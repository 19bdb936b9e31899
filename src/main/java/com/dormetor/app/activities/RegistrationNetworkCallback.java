/*
 * Relays network changes to the registration screen: on gain it fades out the no-internet
 * indicator and reports true to the shared helper, on loss it fades it in and reports false.
 */
package com.dormetor.app.activities;

import android.net.ConnectivityManager;
import android.net.Network;

class RegistrationNetworkCallback extends ConnectivityManager.NetworkCallback {
    final RegistrationActivity activity;

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Network callbacks do not arrive on the main thread, so view updates are posted to the UI
        // thread.
        activity.runOnUiThread(() -> {
            activity.animationIconFadeOut();
            activity.mPalCommonActivityMethods.isNetworkAvailable(true);
        });
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        activity.runOnUiThread(() -> {
            activity.animationIconFadeIn();
            activity.mPalCommonActivityMethods.isNetworkAvailable(false);
        });
    }

    RegistrationNetworkCallback(RegistrationActivity activity) {
        this.activity = activity;
    }
}
