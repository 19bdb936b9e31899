/*
 * Routes a boolean completion to one of two static PalMqttSignaling handlers chosen by kind. Kind
 * 0 calls finishDnd and any other value calls callingRetry. Both handlers receive the stored
 * signaling instance, the wrapped completion and the flag passed to completion.
 */
package com.dormetor.app.webRtcLib;

public final class AltChainedCompletion
implements PalMqttSignaling.ICompletion {
    public final int kind;
    public final PalMqttSignaling signaling;
    public final PalMqttSignaling.ICompletion completion;

    public AltChainedCompletion(PalMqttSignaling palMqttSignaling, PalMqttSignaling.ICompletion iCompletion, int n) {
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
                PalMqttSignaling.callingRetry(palMqttSignaling, iCompletion, bl);
                return;
            }
            // Kind 0 leaves the switch and falls through to the finishDnd call below.
            case 0: 
        }
        PalMqttSignaling.finishDnd(palMqttSignaling, iCompletion, bl);
    }
}
