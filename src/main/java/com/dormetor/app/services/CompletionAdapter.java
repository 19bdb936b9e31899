/*
 * One adapter serves two callback interfaces: a() treats target as a PalCarScreen and retries when
 * online, while completion(status) treats it as a Runnable passed with status to
 * PalCallService$2.runCallback. An instance works only through the interface matching its target's
 * type.
 */
package com.dormetor.app.services;

import androidx.car.app.model.j_2;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

public final class CompletionAdapter implements PalMqttSignaling.ICompletion, j_2 {
    public final Object target;

    public CompletionAdapter(Object target) {
        this.target = target;
    }

    @Override
    public final void a() {
        PalCarScreen.retryIfOnline((PalCarScreen) this.target);
    }

    @Override
    public final void completion(boolean status) {
        PalCallService$2.runCallback((Runnable) this.target, status);
    }
}
