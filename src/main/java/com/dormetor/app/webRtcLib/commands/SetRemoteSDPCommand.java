/*
 * Applies a remote answer: the payload's sdp goes through Peer.preferCodec with VP8 and false and
 * is wrapped with the type parsed from the type field. The result is then set as the connection's
 * remote description, with the peer as observer.
 */
package com.dormetor.app.webRtcLib.commands;

import com.dormetor.app.webRtcLib.Peer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class SetRemoteSDPCommand implements Command {

    @Override
    public void execute(Peer peer, JSONObject payload) throws JSONException {
        String sdp = Peer.preferCodec(payload.getString("sdp"), "VP8", false);
        SessionDescription answerSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")), sdp);
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(payload.getString("type"));
        peer.getPeerConnection().setRemoteDescription(peer, answerSdp);
    }
}
