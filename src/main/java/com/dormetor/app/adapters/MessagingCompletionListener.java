/*
 * Bundles a target and a payload that three callback methods read as different types, so an
 * instance only works through the interface its pair was built for. a goes to a relay handler,
 * completion branches on kind, and c reads a field of the target.
 */
package com.dormetor.app.adapters;

import com.dormetor.app.services.PalFirebaseMessagingService;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.google.firebase.messaging.v_2;

import w4.s_2;

public final class MessagingCompletionListener implements gj.b_2, PalMqttSignaling.ICompletion, e5.a_2.a_3 {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MessagingCompletionListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void a(Object p) {
        GatesAdapter.BaseGateView.handleVpRelayCallback((GatesAdapter.BaseGateView)this.target, (DormeTorDevice)this.payload, (Void)p);
    }

    @Override
    public final void completion(boolean z) {
        // Kind 1 goes to onMqttConnected on the messaging service, and any other kind goes to
        // goOnlineIfConnected with the payload as the next completion.
        switch (this.kind) {
            case 1:
                PalFirebaseMessagingService.onMqttConnected((PalFirebaseMessagingService)this.target, (v_2) this.payload, z);
                return;
            default:
                PalMqttSignaling.goOnlineIfConnected((PalMqttSignaling)this.target, (PalMqttSignaling.ICompletion)this.payload, z);
        }
    }

    @Override
    public final Object c() {
        c5.j_2 owner = (c5.j_2)this.target;
        s_2 arg = (s_2)this.payload;
        // Returns whatever P gives for the payload, called on the target's c field.
        return owner.c.P(arg);
    }
}
