/*
 * Forwards a (Void, throwable) pair to PalMqttSignaling.finishDisconnect with the signaling
 * instance and completion captured at construction; the second argument must be a Throwable or
 * null, or the cast throws.
 */
package com.dormetor.app.webRtcLib;

import java.util.function.BiConsumer;

public final class SignalingCompletionHandler
implements BiConsumer {
    public final PalMqttSignaling signaling;
    public final PalMqttSignaling.ICompletion completion;

    public SignalingCompletionHandler(PalMqttSignaling palMqttSignaling, PalMqttSignaling.ICompletion iCompletion) {
        this.signaling = palMqttSignaling;
        this.completion = iCompletion;
    }

    @Override
    public final void accept(Object object, Object object2) {
        PalMqttSignaling.finishDisconnect(this.signaling, this.completion, (Void)object, (Throwable)object2);
    }
}
