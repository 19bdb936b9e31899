/*
 * Forwards a (result, throwable) pair to PalMqttSignaling.finishConnecting with the signaling
 * instance and completion captured at construction; the first argument must be an ld.a_2 or null
 * and the second a Throwable or null, or the casts throw.
 */
package com.dormetor.app.webRtcLib;

import java.util.function.BiConsumer;

import ld.a_2;

public final class SessionResultHandler
implements BiConsumer {
    public final PalMqttSignaling signaling;
    public final PalMqttSignaling.ICompletion completion;

    public SessionResultHandler(PalMqttSignaling palMqttSignaling, PalMqttSignaling.ICompletion iCompletion) {
        this.signaling = palMqttSignaling;
        this.completion = iCompletion;
    }

    @Override
    public final void accept(Object object, Object object2) {
        PalMqttSignaling.finishConnecting(this.signaling, this.completion, (a_2)object, (Throwable)object2);
    }
}
