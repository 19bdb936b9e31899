/*
 * Handles a remote offer by passing its SDP through Peer.preferCodec with VP8 and false and
 * setting the result as the remote description. It then asks the connection for an answer, and the
 * peer observes both calls.
 */
package com.dormetor.app.webRtcLib.commands;

import com.dormetor.app.webRtcLib.Peer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class CreateAnswerCommand implements Command {
    @Override
    public void execute(Peer peer, JSONObject payload) throws JSONException {
        String sdp = Peer.preferCodec(payload.getString("sdp"), "VP8", false);
        SessionDescription offerSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")), sdp);
        peer.getPeerConnection().setRemoteDescription(peer, offerSdp);
        peer.getPeerConnection().createAnswer(peer, Peer.getPcConstraints());
     }
}
