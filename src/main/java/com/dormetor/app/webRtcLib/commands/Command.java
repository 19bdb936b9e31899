/*
 * One signaling step run against a Peer with its JSON payload.
 */
package com.dormetor.app.webRtcLib.commands;

import com.dormetor.app.webRtcLib.Peer;

import org.json.JSONException;
import org.json.JSONObject;

public interface Command {
    void execute(Peer peer, JSONObject payload) throws JSONException;
}
