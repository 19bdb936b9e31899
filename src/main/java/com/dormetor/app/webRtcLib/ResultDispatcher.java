/*
 * BiConsumer over a (value, Throwable) pair whose body, and the type arg is cast to, depend on
 * kind. Kind 0 passes a publish outcome to PalMqttSignaling.countPublish. Kinds 1 and 2 handle a
 * failed connection and a rejected server auth on a channel. Any other kind passes a
 * CompletableFuture arg and the outcome to n_2. Pairing a kind with the wrong arg type throws
 * ClassCastException.
 */
package com.dormetor.app.webRtcLib;

import a1.n_2;

import com.hivemq.client.mqtt.exceptions.ConnectionFailedException;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5AuthException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import md.a_2;

import nb.d_2;

import pb.f;

import ud.b_2;

import vd.c_2;

public final class ResultDispatcher
implements BiConsumer {
    public final int kind;
    public final Object arg;

    public ResultDispatcher(int n, Object object) {
        this.kind = n;
        this.arg = object;
    }

    // Runs the callback body selected by kind.
    @Override
    public final void accept(Object object, Object object2) {
        switch (this.kind) {
            default: {
                CompletableFuture completableFuture = (CompletableFuture)this.arg;
                c_2 connectAck = (c_2)object;
                Throwable throwable = (Throwable)object2;
                // A failure goes through mb.a_2.b and then, with the future, to n_2.r, skipping
                // the success path.
                if (throwable != null) {
                    n_2.r(completableFuture, mb.a_2.b(throwable));
                    return;
                }
                // On success the value of connectAck.a() is wrapped in an mc.a_2 and passed with
                // the future to n_2.s.
                lc.a_2 authResponse = connectAck.a();
                n_2.s(completableFuture, new mc.a_2(authResponse));
                return;
            }
            case 2: {
                cc.a_2 authProperties = (cc.a_2)this.arg;
                pe.m_2 authChannel = (pe.m_2)object;
                Throwable throwable = (Throwable)object2;
                bb.a_2 serverAuthConfig = ob.g_2.u;
                // The exception carries arg as cc.a_2 and goes with NOT_AUTHORIZED and the
                // underlying channel to qb.k_2.b.
                qb.k_2.b(authChannel.channel(), b_2.NOT_AUTHORIZED, new Mqtt5AuthException(authProperties, "Server auth not accepted."));
                return;
            }
            case 1: {
                d_2 connectionContext = (d_2)this.arg;
                pe.e_2 channel = (pe.e_2)object;
                Throwable throwable = (Throwable)object2;
                // The channel is closed before f.r receives the cause wrapped in
                // ConnectionFailedException, connectionContext's q, r and s, and the channel's
                // event loop.
                channel.close();
                f.r(connectionContext.q, gd.e_2.CLIENT, new ConnectionFailedException(throwable), connectionContext.r, connectionContext.s, channel.eventLoop());
                return;
            }
            case 0: 
        }
        PalMqttSignaling.countPublish((AtomicInteger)this.arg, (a_2)object, (Throwable)object2);
    }
}
