/*
 * Handles the result of sending a call-reject message. On success it first sets the signaling
 * state to "online", then runs the given runnable once that state change reports back, whatever
 * its outcome. On failure it runs the runnable at once.
 */
package com.dormetor.app.services;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

class DeclineResultCallback implements PalMqttSignaling.IResult {
    final PalCallService service;
    final PalMqttSignaling signaling;
    final Runnable runnable;

    public DeclineResultCallback(PalCallService service, PalMqttSignaling signaling, Runnable runnable) {
        this.service = service;
        this.signaling = signaling;
        this.runnable = runnable;
    }

    @Override
    public void onSuccess() {
        signaling.setState("online", isSuccess -> runCallback(runnable, isSuccess));
    }

    @Override
    public void onFailed() {
        runnable.run();
    }

    public static void runCallback(Runnable runnable, boolean isSuccess) {
        runOnSuccess(runnable, isSuccess);
    }

    private static void runOnSuccess(Runnable runnable, boolean isSuccess) {
        runnable.run();
    }
}
