/*
 * Bridges mqtt state changes to signaling by passing each new state, together with the stored
 * PalMqttSignaling, to its static onConnectionEvent handler.
 */
package com.dormetor.app.webRtcLib;

import mqtt.SignalState;
import mqtt.SignalStateListener;

public final class SignalingStateForwarder implements SignalStateListener {
    public final PalMqttSignaling signaling;

    public SignalingStateForwarder(final PalMqttSignaling signalingFsm) {
        this.signaling = signalingFsm;
    }

    @Override
    public final void onStateChange(final SignalState newState) {
        PalMqttSignaling.onConnectionEvent(this.signaling, newState);
    }
}
