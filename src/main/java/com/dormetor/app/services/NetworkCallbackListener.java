/*
 * Keeps PalCarScreen.sIsOnline in step with the network. When a network appears while the screen
 * is still NOT_STARTED (state 0), it posts a return to the first page in state DONE.
 */
package com.dormetor.app.services;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.car.app.HostException;

class NetworkCallbackListener extends ConnectivityManager.NetworkCallback{

    final PalCarScreen screen;

    NetworkCallbackListener(PalCarScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        PalCarScreen.sIsOnline = true;
        if(PalCarScreen.sLoadingState == 0)
            PalCarScreen.sHandler.post(this::returnToDeviceList);
    }

    private void returnToDeviceList(){
        PalCarScreen.sScreenNumber = 0;
        PalCarScreen.sLoadingState = 3;
        // Pops every pushed page, and sScreenNumber was reset first, so the root redraws page 0.
        screen.getScreenManager().popToRoot();
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
    }

    @Override
	public void onLost(Network network) {
        super.onLost(network);
        PalCarScreen.sIsOnline = false;
    }
}
