/*
 * Routes a boolean completion by kind, casting target to match. Kind 0 treats target as a
 * PalMqttSignaling and calls removeBackoffCallbacks; any other kind treats it as a Peer and calls
 * scheduleStatsRetry. A target of the wrong type fails the cast with ClassCastException.
 */
package com.dormetor.app.webRtcLib;

public final class BoolCompletionDispatch
implements PalMqttSignaling.ICompletion {
    public final int kind;
    public final Object target;

    public BoolCompletionDispatch(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void completion(boolean bl) {
        int n = this.kind;
        Object object = this.target;
        switch (n) {
            default: {
                Peer.scheduleStatsRetry((Peer)object, bl);
                return;
            }
            case 0: 
        }
        PalMqttSignaling.removeBackoffCallbacks((PalMqttSignaling)object, bl);
    }
}
