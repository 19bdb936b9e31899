// Stand-in for org.webrtc.PeerConnection of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. It negotiates without media: createOffer/createAnswer write a plain SDP text
// (an audio and a video section, codecs opus and VP8/VP9/H264, directions from the local tracks and
// the OfferToReceive* constraints), the signalling state follows the offer/answer steps, setting the
// local description gathers one loopback host candidate per section, a remote section that sends
// media shows up as a remote track (onAddTrack), and once both descriptions are set the ICE state
// goes CHECKING then CONNECTED (as on a loopback network, where the checks of either side succeed).
// Remote candidates are accepted once a remote description is set. Observers are called on the
// factory's signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final String[][] CODECS = {
            {"audio", "111", "opus/48000/2"},
            {"video", "96", "VP8/90000"},
            {"video", "98", "VP9/90000"},
            {"video", "102", "H264/90000"},
    };

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = Collections.synchronizedList(new ArrayList<>());
    private final List<IceCandidate> remoteCandidates = Collections.synchronizedList(new ArrayList<>());
    private final List<String> remoteTrackMids = new ArrayList<>();
    private final String sessionId;
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private MediaStream remoteStream;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        Random random = new Random();
        sessionId = Long.toString(Math.abs(random.nextLong()));
        iceUfrag = Integer.toHexString(random.nextInt());
        icePwd = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        // The fingerprint is 32 random bytes, not the hash of a DTLS certificate as in WebRTC, and
        // the ICE credentials are random text.
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) fp.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", random.nextInt(256)));
        fingerprint = fp.toString();
    }

    /**
     * Unlike WebRTC, streamIds are ignored, no duplicate or closed check is made, and
     * onRenegotiationNeeded is never called.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender(track);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    /**
     * Unlike WebRTC, the SDP is written here from the fixed codec list, and only the
     * OfferToReceive constraints are read. For example, one local audio track plus
     * OfferToReceiveVideo "true" gives audio mid 0 sendrecv and video mid 1 recvonly.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            StringBuilder sdp = header();
            int index = 0;
            for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                boolean send = hasLocalTrack(kind);
                String wanted = constraints == null ? null
                        : constraints.get("OfferToReceive" + (kind.equals("audio") ? "Audio" : "Video"));
                boolean receive = wanted == null ? send : Boolean.parseBoolean(wanted);
                if (!send && !receive) continue;
                List<String> payloads = new ArrayList<>();
                for (String[] codec : CODECS) if (codec[0].equals(kind)) payloads.add(codec[1]);
                section(sdp, kind, String.valueOf(index++), payloads, direction(send, receive), "actpass");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Codecs are matched by name alone against the fixed list, without clock rate or format
     * parameters. A section with no match is answered inactive with port 0.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            StringBuilder sdp = header();
            int index = 0;
            for (Section remote : Section.parse(remoteDescription.description)) {
                List<String> payloads = new ArrayList<>();
                for (String payload : remote.payloads) {
                    String name = remote.rtpmap.get(payload);
                    for (String[] codec : CODECS) {
                        if (codec[0].equals(remote.kind) && name != null
                                && codec[2].split("/")[0].equalsIgnoreCase(name.split("/")[0])) {
                            payloads.add(payload);
                        }
                    }
                }
                boolean send = hasLocalTrack(remote.kind) && remote.receives();
                String mid = remote.mid != null ? remote.mid : String.valueOf(index);
                index++;
                section(sdp, remote.kind, mid, payloads, payloads.isEmpty() ? "inactive" : direction(send, remote.sends()), "active");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = next(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " in state " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates(sdp);
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = next(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " in state " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignalingState(next);
            addRemoteTracks(sdp);
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    /**
     * Stored candidates are never used, and connectivity does not depend on them.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    /**
     * Unlike WebRTC, dispose does only what close does: senders, receivers and streams are not
     * disposed.
     */
    public void dispose() {
        close();
    }

    private void post(Runnable task) {
        factory.post(() -> {
            if (!closed) task.run();
        });
    }

    private boolean hasLocalTrack(String kind) {
        synchronized (localTracks) {
            for (MediaStreamTrack track : localTracks) if (track.kind().equals(kind)) return true;
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private StringBuilder header() {
        return new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, String mid, List<String> payloads, String direction, String setup) {
        sdp.append("m=").append(kind).append(payloads.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
        for (String payload : payloads) sdp.append(' ').append(payload);
        sdp.append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=").append(direction).append("\r\n");
        for (String payload : payloads) {
            for (String[] codec : CODECS) {
                if (codec[1].equals(payload)) sdp.append("a=rtpmap:").append(payload).append(' ').append(codec[2]).append("\r\n");
            }
        }
    }

    // The state after applying a description of this type, or null when the step is not allowed.
    private SignalingState next(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                // Any type other than OFFER or ANSWER is refused, so the PRANSWER states are never
                // entered, unlike WebRTC.
                if (signalingState != SignalingState.STABLE) return null;
                return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            case ANSWER:
                if (signalingState != (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) return null;
                return SignalingState.STABLE;
            default:
                return null;
        }
    }

    private void changeSignalingState(SignalingState next) {
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void gatherCandidates(SessionDescription sdp) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int index = 0;
        for (Section section : Section.parse(sdp.description)) {
            String candidate = "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 "
                    + NEXT_PORT.getAndIncrement() + " typ host generation 0 ufrag " + iceUfrag;
            observer.onIceCandidate(new IceCandidate(section.mid != null ? section.mid : String.valueOf(index), index, candidate));
            index++;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addRemoteTracks(SessionDescription sdp) {
        for (Section section : Section.parse(sdp.description)) {
            String mid = section.kind + ":" + section.mid;
            if (!section.sends() || remoteTrackMids.contains(mid)) continue;
            remoteTrackMids.add(mid);
            if (remoteStream == null) remoteStream = new MediaStream("remote-" + sessionId);
            MediaStreamTrack track;
            if (section.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                VideoTrack videoTrack = new VideoTrack("remote-video-" + section.mid);
                remoteStream.addTrack(videoTrack);
                track = videoTrack;
            } else {
                AudioTrack audioTrack = new AudioTrack("remote-audio-" + section.mid);
                remoteStream.addTrack(audioTrack);
                track = audioTrack;
            }
            observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{remoteStream});
        }
    }

    private void maybeConnect() {
        if (iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null) {
            return;
        }
        // Unlike WebRTC, no checks run. Once both descriptions are set in STABLE, ICE goes
        // straight to CONNECTED on this thread, and it never reaches FAILED or COMPLETED.
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    // One m= section of an SDP text.
    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        final List<String> payloads = new ArrayList<>();
        final java.util.Map<String, String> rtpmap = new java.util.HashMap<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }

        static List<Section> parse(String sdp) {
            List<Section> sections = new ArrayList<>();
            Section current = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] fields = line.substring(2).split(" ");
                    current = new Section();
                    current.kind = fields[0];
                    for (int i = 3; i < fields.length; i++) current.payloads.add(fields[i]);
                    sections.add(current);
                } else if (current != null && line.startsWith("a=mid:")) {
                    current.mid = line.substring(6);
                } else if (current != null && line.startsWith("a=rtpmap:")) {
                    String[] fields = line.substring(9).split(" ", 2);
                    if (fields.length == 2) current.rtpmap.put(fields[0], fields[1]);
                } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                    current.direction = line.substring(2);
                }
            }
            return sections;
        }
    }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }
}
