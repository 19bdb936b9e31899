/*
 * Pairs a source object with a payload and implements four unrelated callback interfaces, each
 * casting both fields to the types its caller supplies: a starts AppFlipActivity's sign-in,
 * onPeerAction forwards a signal with a peer list to WebRtcClient, c reports each map count, and g
 * drops a key from the source. Only the method matching how the instance was built may be called,
 * or a cast fails.
 */
package com.dormetor.app.activities;

import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.app.webRtcLib.WebRtcClient;
import com.google.firebase.messaging.x;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import x6.e_2;
import x6.g_2;

public final class ForwardingCallback implements e_2, PalMqttSignaling.PalPeerListener, e5.a_2.a_3, x6.a_2 {
    public final Object source;
    public final Object payload;

    public ForwardingCallback(Object source, Object payload) {
        this.source = source;
        this.payload = payload;
    }

    @Override
    public void a(Object result) {
        var source = (AppFlipActivity) this.source;
        var builder = (m5.a_2) payload;
        AppFlipActivity.launchSignInIntent(source, builder, (Void) result);
    }

    @Override
    public void onPeerAction(String sourceId, String destId, String command, JSONObject relayDetails) {
        var source = (WebRtcClient) this.source;
        var peers = (LinkedList) payload;
        WebRtcClient.handleSignal(source, peers, sourceId, destId, command, relayDetails);
    }

    @Override
    public Object c() {
        var source = (c5.j_2) this.source;
        var warnings = (Map) payload;
        for (Map.Entry entry : (Set<Map.Entry>) warnings.entrySet()) {
            // Each Integer count is widened to long; e.g. an entry ("k", 3) becomes source.i.a(3L,
            // INVALID_PAYLOD, "k").
            long count = ((Integer) entry.getValue()).intValue();
            z4.c_2.a_2 reason = z4.c_2.a_2.INVALID_PAYLOD;
            String key = (String) entry.getKey();
            source.i.a(count, reason, key);
        }
        return null;
    }

    @Override
    public Object g(g_2 result) {
        var source = (x) this.source;
        var key = (String) payload;
        // The removal from b happens while holding source's monitor, and result is returned
        // unchanged.
        synchronized (source) {
            source.b.remove(key);
            return result;
        }
    }
}
