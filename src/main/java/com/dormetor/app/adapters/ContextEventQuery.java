/*
 * Adapts a stored target and payload to three callback interfaces, and each method casts them to
 * the types its handler needs. apply checks the events table for a row matching a context id. a
 * forwards to a gate relay handler, and completion picks a call handler by kind.
 */
package com.dormetor.app.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.dormetor.app.services.PalFirebaseMessagingService;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.google.firebase.messaging.v_2;

import d5.q_2;

import t4.c_2;

import w4.s_2;

public final class ContextEventQuery implements gj.b_2, PalMqttSignaling.ICompletion, q_2.a_2 {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ContextEventQuery(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // Tells whether any event is stored for the given context.
    @Override
    public final Object apply(Object p) {
        q_2 owner = (q_2)this.target;
        s_2 arg = (s_2)this.payload;
        SQLiteDatabase db = (SQLiteDatabase)p;
        c_2 valueHolder = q_2.v;
        // When q_2.A yields null, false is returned at once and no query runs.
        final Long id = q_2.A(db, arg);
        // LIMIT 1 stops at the first match, and the id is bound as a string argument rather than
        // joined into the SQL.
        return id == null ? false : q_2.T(owner.k().rawQuery(
                "SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                new String[] { id.toString() }
        ), new com.dormetor.app.CallbackAdapter(3));
    }

    @Override
    public final void a(Object p) {
        // Ignores kind, so target and payload must be a BaseGateView and a DormeTorDevice.
        GatesAdapter.BaseGateView.handleVpRelayOpen((GatesAdapter.BaseGateView)this.target, (DormeTorDevice)this.payload, (Void)p);
    }

    @Override
    public final void completion(boolean z) {
        // Kind 1 goes to startIncomingCall on the messaging service, and any other kind goes to
        // finishCalling with the payload as its completion.
        switch (this.kind) {
            case 1:
                PalFirebaseMessagingService.startIncomingCall((PalFirebaseMessagingService)this.target, (v_2) this.payload, z);
                return;
            default:
                PalMqttSignaling.finishCalling((PalMqttSignaling)this.target, (PalMqttSignaling.ICompletion)this.payload, z);
        }
    }
}
