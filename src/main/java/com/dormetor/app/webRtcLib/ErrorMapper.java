/*
 * Function that hands a subscribe failure, together with the shared counter and topic fixed at
 * construction, to PalMqttSignaling.countSubscribeError and returns its result; apply's argument
 * must be a Throwable or the cast throws.
 */
package com.dormetor.app.webRtcLib;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class ErrorMapper
implements Function {
    public final AtomicInteger counter;
    public final String topic;

    public ErrorMapper(AtomicInteger atomicInteger, String string2) {
        this.counter = atomicInteger;
        this.topic = string2;
    }

    @Override
    public final Object apply(Object object) {
        return PalMqttSignaling.countSubscribeError(this.counter, this.topic, (Throwable)object);
    }
}
