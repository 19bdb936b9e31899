/*
 * Receives the outcome of the MQTT open_relay message; both callbacks are empty, so it changes
 * nothing.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

class VpRelayOpenResult implements PalMqttSignaling.IResult {
    final GatesItemListener listener;

    public VpRelayOpenResult(GatesItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {}

    @Override
    public void onFailed() {}
}
