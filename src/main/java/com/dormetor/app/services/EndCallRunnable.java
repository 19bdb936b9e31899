package com.dormetor.app.services;

import org.json.JSONObject;

public final class EndCallRunnable implements Runnable {
    public final Runnable callback;
    public final JSONObject message;
    public final PalCallService service;
    public final String type;

    public EndCallRunnable(PalCallService palCallService, JSONObject jSONObject, String str, Runnable runnable) {
        this.service = palCallService;
        this.message = jSONObject;
        this.type = str;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        PalCallService.sendEndCallMessageWithRetry(this.service, "end_call", this.message, this.type, this.callback);
    }
}
