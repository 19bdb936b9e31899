/*
 * Bridges mqtt signal events to signaling by passing each event, together with the stored
 * PalMqttSignaling, to its static onDisconnected handler.
 */
package com.dormetor.app.webRtcLib;

import mqtt.SignalEvent;
import mqtt.SignalEventListener;

public final class SignalingEventForwarder implements SignalEventListener {
    public final PalMqttSignaling signaling;

    public SignalingEventForwarder(final PalMqttSignaling signalingFsm) {
        this.signaling = signalingFsm;
    }

    @Override
    public final void onEvent(final SignalEvent event) {
        PalMqttSignaling.onDisconnected(this.signaling, event);
    }
}
