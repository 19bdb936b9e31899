package com.dormetor.app.webRtcLib;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One remote party of a call: its peer connection, the SDP steps taken on it and the candidates
 * that arrive before they can be applied. Local descriptions and candidates go out through the
 * listener as "offer"/"answer" {type, sdp} and "candidate" {id, label, candidate} messages.
 */
public class Peer implements SdpObserver, PeerConnection.Observer {
    private final PeerListener mListener;
    private final String mId;
    private final String mSocketId;
    private final int mEndPoint;
    private final List<IceCandidate> mQueuedRemoteCandidates = Collections.synchronizedList(new ArrayList<>());
    private PeerConnection mPeerConnection;
    private boolean mIsInitiator;

    /**
     * id is the remote party (where messages go), socketId this side's own id (their "from").
     * The local tracks that exist are sent; null tracks are skipped.
     */
    public Peer(PeerListener listener, String id, String socketId, int endPoint, VideoTrack videoTrack,
                AudioTrack audioTrack, PeerConnectionFactory factory, LinkedList<PeerConnection.IceServer> iceServers) {
        mListener = listener;
        mId = id;
        mSocketId = socketId;
        mEndPoint = endPoint;
        mPeerConnection = factory.createPeerConnection(iceServers, this);
        List<String> streamIds = Collections.singletonList(socketId);
        if (audioTrack != null) mPeerConnection.addTrack(audioTrack, streamIds);
        if (videoTrack != null) mPeerConnection.addTrack(videoTrack, streamIds);
    }

    /**
     * Receives audio and video whatever is sent.
     */
    public static MediaConstraints getPcConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    /**
     * Moves the payload types of codec to the front of the first audio (isAudio) or video m= line,
     * so the other side picks it first. The sdp comes back unchanged when there is no such line or
     * the codec is not offered.
     */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        String[] lines = sdp.split("\r?\n");
        String mediaLine = isAudio ? "m=audio " : "m=video ";
        int mLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaLine)) {
                mLineIndex = i;
                break;
            }
        }
        if (mLineIndex == -1) return sdp;
        List<String> codecPayloadTypes = new ArrayList<>();
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+[\r]?$", Pattern.CASE_INSENSITIVE);
        for (String line : lines) {
            Matcher matcher = codecPattern.matcher(line);
            if (matcher.matches()) codecPayloadTypes.add(matcher.group(1));
        }
        if (codecPayloadTypes.isEmpty()) return sdp;
        // "m=<kind> <port> <proto> <payload types...>"
        String[] fields = lines[mLineIndex].split(" ");
        if (fields.length <= 3) return sdp;
        StringBuilder newLine = new StringBuilder(fields[0] + " " + fields[1] + " " + fields[2]);
        for (String payloadType : codecPayloadTypes) newLine.append(' ').append(payloadType);
        for (int i = 3; i < fields.length; i++) {
            if (!codecPayloadTypes.contains(fields[i])) newLine.append(' ').append(fields[i]);
        }
        lines[mLineIndex] = newLine.toString();
        StringBuilder result = new StringBuilder();
        for (String line : lines) result.append(line).append("\r\n");
        return result.toString();
    }

    public PeerConnection getPeerConnection() {
        return mPeerConnection;
    }

    public void resetPeerConnection() {
        mPeerConnection = null;
    }

    public String getPeerId() {
        return mId;
    }

    public String getSelfId() {
        return mSocketId;
    }

    public int getEndPoint() {
        return mEndPoint;
    }

    public List<IceCandidate> getQueuedRemoteCandidates() {
        return mQueuedRemoteCandidates;
    }

    public void setIsInitiator(boolean isInitiator) {
        mIsInitiator = isInitiator;
    }

    private void sendMessage(String type, JSONObject payload) {
        mListener.onSendMessage(this, type, payload);
    }

    // Candidates held back while the offer/answer exchange was open.
    private void drainQueuedRemoteCandidates() {
        synchronized (mQueuedRemoteCandidates) {
            for (IceCandidate candidate : mQueuedRemoteCandidates) mPeerConnection.addIceCandidate(candidate);
            mQueuedRemoteCandidates.clear();
        }
    }

    /* SdpObserver */

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        PeerConnection pc = mPeerConnection;
        if (pc == null) return;
        pc.setLocalDescription(this, sdp);
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", sdp.type.canonicalForm());
            payload.put("sdp", sdp.description);
            sendMessage(sdp.type.canonicalForm(), payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exchange is complete once the initiator has the remote answer, or the responder has set
     * its own answer; then the held candidates are applied.
     */
    @Override
    public void onSetSuccess() {
        PeerConnection pc = mPeerConnection;
        if (pc == null) return;
        if (mIsInitiator ? pc.getRemoteDescription() != null : pc.getLocalDescription() != null) {
            drainQueuedRemoteCandidates();
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }

    /* PeerConnection.Observer */

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    /**
     * The state name (CONNECTED, DISCONNECTED, FAILED, …) is the status the call screen reads.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        mListener.onPeerStatusChanged(newState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", candidate.sdpMid);
            payload.put("label", candidate.sdpMLineIndex);
            payload.put("candidate", candidate.sdp);
            sendMessage("candidate", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    /**
     * Remote media arrives through onAddTrack.
     */
    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        MediaStreamTrack track = receiver.track();
        if (mediaStreams.length > 0) mListener.onAddRemoteStreamToPeer(mediaStreams[0], mEndPoint);
        if (track instanceof VideoTrack) mListener.onAddRemoteStreamToPeer((VideoTrack) track, mEndPoint);
    }

    /**
     * What a peer reports to its owner.
     */
    public interface PeerListener {
        void onSendMessage(Peer peer, String type, JSONObject payload);

        void onRemovePeer(String socketId);

        void onAddRemoteStreamToPeer(VideoTrack videoTrack, int endpoint);

        void onAddRemoteStreamToPeer(MediaStream stream, int endpoint);

        void onPeerStatusChanged(String status);
    }
}
