/*
 * Keeps the context of a signaling request until its completion flag arrives, then forwards that
 * flag with the stored values either to the call fragment or back to the signaling object.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

import org.json.JSONObject;

public final class RtcCompletionCallback implements PalMqttSignaling.ICompletion {

    public final int kind;

    public final Object owner;

    /**
     * An IResult in kind 0, but the message String in kind 1.
     */
    public final Object callback;

    /**
     * In kind 0 this is always "call_p2p"; in kind 1 it holds the pin argument.
     */
    public final String method;

    /**
     * A JSONObject in kind 0 but the title String in kind 1, matching the casts in completion.
     */
    public final Object payload;

    public RtcCompletionCallback(RtcCallFragment fragment, JSONObject payload, PalMqttSignaling.IResult callback) {
        this.kind = 0;
        this.owner = fragment;
        this.payload = payload;
        this.method = "call_p2p";
        this.callback = callback;
    }

    public RtcCompletionCallback(PalMqttSignaling listener, String pin, String title, String message) {
        this.kind = 1;
        this.owner = listener;
        this.method = pin;
        this.payload = title;
        this.callback = message;
    }

    @Override
    public final void completion(boolean done) {
        switch (kind) {
            case 0: RtcCallFragment.sendMqttAfterState((RtcCallFragment) owner, (JSONObject) payload, method, (PalMqttSignaling.IResult) callback, done); break;
            default: PalMqttSignaling.notifyPeerAction((PalMqttSignaling) owner, method, (String) payload, (String) callback, done);
        }
    }
}
