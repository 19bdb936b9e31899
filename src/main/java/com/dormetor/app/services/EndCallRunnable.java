/*
 * Captures everything needed to send an end-call message so the send can run later on another
 * thread or handler; run always uses the message name "end_call" and passes the service, payload,
 * type and callback on to PalCallService.sendEndCallMessageWithRetry.
 */
package com.dormetor.app.services;

import org.json.JSONObject;

public final class EndCallRunnable implements Runnable {
    public final Runnable callback;
    public final JSONObject message;
    public final PalCallService service;
    public final String type;

    public EndCallRunnable(PalCallService service, JSONObject message, String type, Runnable callback) {
        this.service = service;
        this.message = message;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PalCallService.sendEndCallMessageWithRetry(this.service, "end_call", this.message, this.type, this.callback);
    }
}
