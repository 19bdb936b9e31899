/*
 * Runnable that makes one deferred call chosen by kind. Kind 0 casts target to
 * AppRTCAudioManager$2 and calls playClickSoundDelayed; any other kind casts target to
 * PalMqttSignaling and calls goOnlineAfterInit.
 */
package com.dormetor.app.webRtcLib;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunner(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void run() {
        int n = this.kind;
        Object object = this.target;
        switch (n) {
            default: {
                PalMqttSignaling.goOnlineAfterInit((PalMqttSignaling)object);
                return;
            }
            case 0: 
        }
        AppRTCAudioManager$2.playClickSoundDelayed((AppRTCAudioManager$2)object);
    }
}
