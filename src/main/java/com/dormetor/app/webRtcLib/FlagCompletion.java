/*
 * Routes a boolean completion for one PalMqttSignaling instance by kind. Kind 0 calls
 * clearBackoffMessages and any other value calls retryPasswordRefresh, each with the stored
 * instance and the flag.
 */
package com.dormetor.app.webRtcLib;

public final class FlagCompletion
implements PalMqttSignaling.ICompletion {
    public final int kind;
    public final PalMqttSignaling signaling;

    public FlagCompletion(PalMqttSignaling palMqttSignaling, int n) {
        this.kind = n;
        this.signaling = palMqttSignaling;
    }

    @Override
    public final void completion(boolean bl) {
        int n = this.kind;
        PalMqttSignaling palMqttSignaling = this.signaling;
        switch (n) {
            default: {
                PalMqttSignaling.retryPasswordRefresh(palMqttSignaling, bl);
                return;
            }
            // Kind 0 falls through to clearBackoffMessages below.
            case 0: 
        }
        PalMqttSignaling.clearBackoffMessages(palMqttSignaling, bl);
    }
}
