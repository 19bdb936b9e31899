package com.dormetor.app.fragments;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

/**
 * Result of the open_relay MQTT message; both outcomes are ignored.
 */
class GatesFragment$11$2 implements PalMqttSignaling.IResult {
    final GatesFragment$11 listener;

    public GatesFragment$11$2(GatesFragment$11 listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {}

    @Override
    public void onFailed() {}
}
