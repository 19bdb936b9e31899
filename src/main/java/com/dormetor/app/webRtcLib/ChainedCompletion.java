/*
 * Routes a boolean completion to one of two static PalMqttSignaling handlers chosen by kind. Kind
 * 0 calls completeCallEstablishment and any other value calls callingThenComplete. Each handler
 * receives the stored signaling instance, the wrapped completion to chain to, and the flag.
 */
package com.dormetor.app.webRtcLib;

public final class ChainedCompletion
implements PalMqttSignaling.ICompletion {
    public final int kind;
    public final PalMqttSignaling signaling;
    public final PalMqttSignaling.ICompletion completion;

    public ChainedCompletion(PalMqttSignaling palMqttSignaling, PalMqttSignaling.ICompletion iCompletion, int n) {
        this.kind = n;
        this.signaling = palMqttSignaling;
        this.completion = iCompletion;
    }

    @Override
    public final void completion(boolean bl) {
        int n = this.kind;
        PalMqttSignaling.ICompletion iCompletion = this.completion;
        PalMqttSignaling palMqttSignaling = this.signaling;
        switch (n) {
            default: {
                PalMqttSignaling.callingThenComplete(palMqttSignaling, iCompletion, bl);
                return;
            }
            // Only kind 0 reaches completeCallEstablishment below; every other kind has already
            // returned.
            case 0: 
        }
        PalMqttSignaling.completeCallEstablishment(palMqttSignaling, iCompletion, bl);
    }
}
