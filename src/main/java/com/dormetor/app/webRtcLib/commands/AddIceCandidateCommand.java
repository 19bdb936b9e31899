/*
 * Applies a remote ICE candidate from a JSON payload with keys id, label (read as an int) and
 * candidate to the peer's connection. The candidate is added directly when the signaling state is
 * STABLE and is otherwise appended to the peer's queued remote candidates.
 */
package com.dormetor.app.webRtcLib.commands;

import com.dormetor.app.webRtcLib.Peer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class AddIceCandidateCommand implements Command {
    private void validatePayload(JSONObject payload) throws JSONException {
        // All three keys must be present before the candidate is built, so a partial payload
        // throws JSONException and nothing is added or queued.
        if (!(payload.has("id") && payload.has("label") && payload.has("candidate"))) {
            throw new JSONException("Payload is missing required fields.");
        }
    }
    @Override
    public void execute(Peer peer, JSONObject payload) throws JSONException {
        PeerConnection pc = peer.getPeerConnection();
        validatePayload(payload);
        IceCandidate candidate = new IceCandidate(payload.getString("id"), payload.getInt("label"), payload.getString("candidate"));
        pc.signalingState().toString();
        // Candidates are only applied once signaling is stable; otherwise they are queued
        if (pc.signalingState() == PeerConnection.SignalingState.STABLE) {
            pc.addIceCandidate(candidate);
        } else {
            peer.getQueuedRemoteCandidates().add(candidate);
        }
    }
}
