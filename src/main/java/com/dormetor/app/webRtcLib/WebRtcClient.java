/*
 * Runs one WebRTC call session. It builds a PeerConnectionFactory around a Java audio device
 * module, captures local audio and a non-front-facing camera into one local stream, and turns
 * PalMqttSignaling messages into Peer objects driven by per-type commands. The constructor
 * registers handleSignalMessage as the signaling peer listener and queues onCallReady. Peers and
 * endPoints together track at most MAX_PEER remote peers. stop queues a full release on
 * pcExecutor, and onDestroy shuts that executor down.
 */
package com.dormetor.app.webRtcLib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;

import com.dormetor.app.webRtcLib.commands.AddIceCandidateCommand;
import com.dormetor.app.webRtcLib.commands.Command;
import com.dormetor.app.webRtcLib.commands.CreateAnswerCommand;
import com.dormetor.app.webRtcLib.commands.CreateOfferCommand;
import com.dormetor.app.webRtcLib.commands.SetRemoteSDPCommand;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRtcClient {
    /**
     * Appended to the stream's random UUID to form track ids, so UUID "u" gives tracks "ua0" and
     * "uv0".
     */
    public static final String AUDIO_TRACK_ID = "a0";
    public static final String VIDEO_TRACK_ID = "v0";
    private static final String CONSTRAINT_AUDIO_ECHO_CANCELLATION = "echoCancellation";
    private static final String CONSTRAINT_GOOGLE_AUDIO_DA_ECHO_CANCELLATION = "googDAEchoCancellation";
    private static final String CONSTRAINT_GOOGLE_AUDIO_ECHO_CANCELLATION = "googEchoCancellation";
    private static final String CONSTRAINT_GOOGLE_AUDIO_ECHO_CANCELLATION2 = "googEchoCancellation2";
    private static final String CONSTRAINT_GOOGLE_AUDIO_NOISE_SUPPRESSION = "googNoiseSuppression";
    /**
     * Count of endpoint slots; findEndPoint also returns this value to mean every slot is taken,
     * so with 1 only one remote peer can exist at a time.
     */
    private static final int MAX_PEER = 1;
    /**
     * Written by every constructor call and read by getSharedInstance.
     */
    private static WebRtcClient sharedInstance;
    /**
     * Runs the releases queued by stop one at a time, in the order submitted.
     */
    private final ExecutorService pcExecutor = Executors.newSingleThreadExecutor();
    private final Context mContext;

    private final boolean mIsVp;

    /**
     * Receives events from every Peer: outgoing messages go to signaling, removals free the peer's
     * map entry and endpoint slot, and remote media and status go on to mListener.
     */
    private final Peer.PeerListener mPeerListener = new Peer.PeerListener() {

        @Override
        public void onSendMessage(Peer peer, String messageType, JSONObject sdp) {
            try {
                mPalMqttSignaling.sendMessage(peer, messageType, sdp, null, new PalMqttSignaling.IResult() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRemovePeer(String socketId) {
            Peer peer = peers.get(socketId);
            // Only a peer that still holds a connection is torn down, with close before dispose;
            // the map entry and slot are freed only in this branch.
            if (peer != null && peer.getPeerConnection() != null) {
                peer.getPeerConnection().close();
                peer.getPeerConnection().dispose();
                peer.resetPeerConnection();
                peers.remove(peer.getPeerId());
                // Freeing the slot lets findEndPoint hand index 0 to the next new peer; with
                // MAX_PEER = 1, no later call can start until this runs.
                endPoints[peer.getEndPoint()] = false;
            }
        }

        @Override
        public void onAddRemoteStreamToPeer(VideoTrack videoTrack, int endpoint) {
            mListener.onAddRemoteStream(videoTrack, endpoint);
        }

        @Override
        public void onAddRemoteStreamToPeer(MediaStream stream, int endpoint) {
            // Kept so onPause and onResume can detach and reattach renderers on its first video
            // track.
            mRemoteMediaStream = stream;
            mListener.onAddRemoteStream(stream, endpoint);
        }

        @Override
        public void onPeerStatusChanged(String status) {
            mListener.onStatusChanged(status);
        }
    };
    private RtcListener mListener;
    private PalMqttSignaling mPalMqttSignaling;
    /**
     * endPoints[i] is true while slot i belongs to a peer; addPeer sets it and onRemovePeer clears
     * it.
     */
    private boolean[] endPoints = new boolean[MAX_PEER];
    private PeerConnectionFactory factory;
    /**
     * Keyed by the owner id of the signaling message that created the peer.
     */
    private ConcurrentHashMap<String, Peer> peers;
    /**
     * Maps a signaling message type to the command run on its peer; types not in the map are
     * dropped.
     */
    private HashMap<String, Command> commandMap;
    /**
     * Used only once, to run notifyCallReady.
     */
    private ExecutorService executor;
    private PeerConnectionParameters pcParams;
    private VideoTrack mVideoTrack;
    private AudioTrack mLocalAudioTrack;
    private MediaStream mLocalMediaStream, mRemoteMediaStream;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private VideoCapturer mVideoCapturer;
    private EglBase mEglBase;
    private AudioDeviceModule mAdm;
    private VideoSource videoSource;
    private MediaStream localMS;
    private boolean mAudioProcessing;


    public WebRtcClient(RtcListener listener, PeerConnectionParameters params, EglBase egl,
                        Context context, LinkedList<PeerConnection.IceServer> iceServers, boolean isVp) {
        executor = Executors.newSingleThreadExecutor();
        peers = new ConcurrentHashMap<String, Peer>();
        // Replaces any earlier instance held in sharedInstance.
        sharedInstance = this;
        mListener = listener;
        pcParams = params;
        mAudioProcessing = params.audioProcessing;
        mContext = context;
        mIsVp = isVp;
        mEglBase = egl;
        // Building the factory also sets mAdm, so setMuted works as soon as the constructor
        // finishes.
        factory = createPeerConnectionFactory(context, egl);

        // init_p2p and init_group both map to CreateOfferCommand; each remaining type has its own
        // command.
        commandMap = new HashMap<String, Command>();
        commandMap.put("init_p2p", new CreateOfferCommand());
        commandMap.put("init_group", new CreateOfferCommand());
        commandMap.put("offer", new CreateAnswerCommand());
        commandMap.put("answer", new SetRemoteSDPCommand());
        commandMap.put("candidate", new AddIceCandidateCommand());
        mPalMqttSignaling = PalMqttSignaling.getInstance();
        // Every message is handled with this constructor's iceServers list, so all peers this
        // client creates use the same servers.
        mPalMqttSignaling.setPeerListener((from, to, type, payload) -> handleSignalMessage(iceServers, from, to, type, payload));

        // Queued rather than called directly, so onCallReady runs on the executor's thread, not on
        // the thread that constructed the client.
        executor.execute(this::notifyCallReady);
    }

    private void notifyCallReady() {
        mListener.onCallReady();
    }

    /**
     * Claims endPoint, builds a Peer with the current local tracks and registers it under id. If
     * factory is null, as after releaseResources, it returns null and leaves the slot untouched.
     * Peers made before startMedia get null tracks.
     */
    private Peer addPeer(String id, String socketId, int endPoint,
                         LinkedList<PeerConnection.IceServer> iceServers) {

        if (factory != null) {
            endPoints[endPoint] = true;
            Peer peer = new Peer(mPeerListener, id, socketId, endPoint, mVideoTrack, mLocalAudioTrack, factory, iceServers);
            peers.put(id, peer);
            return peer;
        } else {
            return null;
        }
    }

    /**
     * Returns a capturer for the first camera, in Camera2Enumerator's order, that is not
     * front-facing and for which createCapturer gives non-null. Returns null when there is no such
     * camera, and startMedia then adds no video.
     */
    private VideoCapturer getVideoCapturer() {
        String[] names;
        CameraEnumerator enumerator;
        enumerator = new Camera2Enumerator(mContext);
        names = enumerator.getDeviceNames();
        for (String deviceName : names) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;

    }

    /**
     * Synchronized so messages reach peers one at a time. An unknown type is dropped before any
     * peer is created. A message from a new owner claims a free slot; if findEndPoint returns
     * MAX_PEER the message is dropped. Example: the first "offer" from owner A takes slot 0 and
     * runs CreateAnswerCommand, and a later "candidate" from A is run on that same peer, while a
     * message from owner B is ignored until A is removed.
     */
    private synchronized void handleSignalMessage(LinkedList<PeerConnection.IceServer> iceServers, String ownerId, String socketId, String type, JSONObject payload) {
        Command command = commandMap.get(type);
        if (command == null) return;
        try {
            if (!peers.containsKey(ownerId)) {
                int endPoint = findEndPoint();
                if (endPoint == MAX_PEER) return;
                Peer peer = addPeer(ownerId, socketId, endPoint, iceServers);
                if (peer != null) {
                    command.execute(peer, payload);
                }
            } else {
                command.execute(peers.get(ownerId), payload);
            }
        } catch (JSONException useless) {
        }

    }

    /**
     * Releases in order: peers, renderers, capturer, texture helper, local stream and audio track,
     * audio module, factory, and last the EglBase that the texture helper and codec factories were
     * built on. Each field is set to null once released, so a second call skips it, and addPeer
     * returns null once factory is gone.
     */
    private synchronized void releaseResources(PalSurfaceViewRenderer[] renderer) {
        for (Peer peer : peers.values()) {
            // onRemovePeer removes entries from peers during this loop; ConcurrentHashMap's weakly
            // consistent iterator allows that without ConcurrentModificationException.
            if (peer.getPeerConnection() != null) mPeerListener.onRemovePeer(peer.getPeerId());
        }
        for (SurfaceViewRenderer r : renderer)
            if (r != null) r.release();
        if (mVideoCapturer != null) {
            try {
                // stopCapture declares InterruptedException; on interrupt the thread's flag is set
                // again and the capturer is still disposed.
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        // The audio track is taken out of the stream before either of them is disposed.
        if (mLocalMediaStream != null && mLocalAudioTrack != null)
            mLocalMediaStream.removeTrack(mLocalAudioTrack);
        if (mLocalMediaStream != null) {
            mLocalMediaStream.dispose();
            mLocalMediaStream = null;
        }
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.dispose();
            mLocalAudioTrack = null;
        }
        if (mAdm != null) {
            mAdm.release();
            mAdm = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }
    }

    /**
     * Builds the audio device module for the factory. It asks for the hardware echo canceller and
     * noise suppressor, voice-communication usage, speech content type, the voice-communication
     * microphone source and 16000 Hz input. Each callback registered below drops the events it
     * receives.
     */
    public AudioDeviceModule createJavaAudioDevice() {
        JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported();
        JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported();

        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Objects.toString(errorCode);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Objects.toString(errorCode);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
            }
        };

        JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
            }

            @Override
            public void onWebRtcAudioRecordStop() {
            }
        };

        JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
            @Override
            public void onWebRtcAudioTrackStart() {
            }

            @Override
            public void onWebRtcAudioTrackStop() {
            }
        };

        return JavaAudioDeviceModule.builder(mContext).setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()).setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setInputSampleRate(16000).createAudioDeviceModule();
    }

    public PeerConnectionFactory createPeerConnectionFactory(Context context, EglBase eglBase) {
        // In WebRTC's default encoder factory, the two true flags turn on the Intel VP8 encoder
        // and H.264 High Profile.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        org.webrtc.PeerConnectionFactory.InitializationOptions options = org.webrtc.PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(true).createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        org.webrtc.PeerConnectionFactory.Options opt = new org.webrtc.PeerConnectionFactory.Options();
        // Encryption stays on and the network monitor is turned off.
        opt.disableEncryption = false;
        opt.disableNetworkMonitor = true;
        // Stored in mAdm as a side effect; setMuted and releaseResources use that field, not the
        // factory.
        mAdm = createJavaAudioDevice();
        PeerConnectionFactory factory = org.webrtc.PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setAudioDeviceModule(mAdm).setVideoDecoderFactory(decoderFactory).setOptions(opt).createPeerConnectionFactory();
        return factory;
    }

    /**
     * Shuts pcExecutor down and waits up to 3500 ms for queued releases to finish. If they don't
     * finish in time, or this thread is interrupted, shutdownNow interrupts them. It releases no
     * media itself, and afterwards stop does nothing.
     */
    public void onDestroy() {
        pcExecutor.shutdown();
        try {
            if (!pcExecutor.awaitTermination(3500, TimeUnit.MILLISECONDS)) {
                pcExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            pcExecutor.shutdownNow();
        }
    }

    /**
     * Detaches each renderer from the first remote video track; nothing happens before a remote
     * stream with video arrives. Call onResume with the same renderers to attach them again.
     */
    public void onPause(PalSurfaceViewRenderer... renderer) {
        if (mRemoteMediaStream != null && !mRemoteMediaStream.videoTracks.isEmpty()) {
            for (PalSurfaceViewRenderer r : renderer)
                mRemoteMediaStream.videoTracks.get(0).removeSink(r);
        }
    }

    public void onResume(PalSurfaceViewRenderer... renderer) {
        if (mRemoteMediaStream != null && !mRemoteMediaStream.videoTracks.isEmpty()) {
            for (PalSurfaceViewRenderer r : renderer)
                mRemoteMediaStream.videoTracks.get(0).addSink(r);
        }
    }

    /**
     * Mutes at the audio device module, not on a track, so it affects capture for every peer; it
     * does nothing once releaseResources has cleared mAdm.
     */
    public void setMuted(boolean shouldMute) {
        if (mAdm != null) mAdm.setMicrophoneMute(shouldMute);
    }

    /**
     * Builds the local stream and stores its tracks in fields that addPeer gives to each new Peer,
     * so it needs to run before the first signaling message arrives. Audio is added only if audio
     * is enabled, video only if video is enabled and a suitable camera exists, and the listener
     * gets the stream either way.
     */
    public void startMedia() {
        // One UUID names the stream and prefixes both track ids; id "u" gives stream "u", audio
        // track "ua0" and video track "uv0".
        String id = UUID.randomUUID().toString();
        mLocalMediaStream = factory.createLocalMediaStream(id);
        MediaConstraints constraints = new MediaConstraints();
        // Without audio processing the audio source gets empty constraints.
        if (pcParams.audioProcessing) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        }
        if (pcParams.audioEnabled) {
            AudioSource audioSrc = factory.createAudioSource(constraints);
            mLocalAudioTrack = factory.createAudioTrack(id + AUDIO_TRACK_ID, audioSrc);
            mLocalAudioTrack.setEnabled(true);
            mLocalMediaStream.addTrack(mLocalAudioTrack);
        }
        if (pcParams.videoCallEnabled) {
            mVideoCapturer = getVideoCapturer();
        }
        if (mVideoCapturer != null) {
            VideoSource videoSrc = factory.createVideoSource(false);
            // The capture thread's texture helper shares mEglBase's context; releaseResources
            // disposes it before releasing mEglBase.
            mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mEglBase.getEglBaseContext());
            mVideoCapturer.initialize(mSurfaceTextureHelper, mContext, videoSrc.getCapturerObserver());
            // Capture starts now, at the configured width, height and frame rate, before any peer
            // exists.
            mVideoCapturer.startCapture(pcParams.videoWidth, pcParams.videoHeight, pcParams.videoFps);
            mVideoTrack = factory.createVideoTrack(id + VIDEO_TRACK_ID, videoSrc);
            mVideoTrack.setEnabled(pcParams.videoCallEnabled);
            mLocalMediaStream.addTrack(mVideoTrack);
        }
        // Fires even when the stream has no tracks, for example when audio and video are both
        // disabled.
        mListener.onLocalStream(mLocalMediaStream);
    }

    /**
     * Once onDestroy has shut pcExecutor down, this does nothing. Otherwise the release runs
     * asynchronously on pcExecutor, so resources still exist when this returns. It takes no lock:
     * a peer callback that ends the call must not wait on a release or signal that holds it.
     */
    public void stop(PalSurfaceViewRenderer... renderer) {
        if ((pcExecutor.isShutdown()) || (pcExecutor.isTerminated())) return;
        pcExecutor.execute(() -> releaseResources(renderer));
    }

    // Entry points used by the signaling, startup and stop tasks.
    public static void runSignalMessage(WebRtcClient client, LinkedList<PeerConnection.IceServer> iceServers, String ownerId, String socketId, String type, JSONObject payload) {
        client.handleSignalMessage(iceServers, ownerId, socketId, type, payload);
    }

    public static void runCallReady(WebRtcClient client) {
        client.notifyCallReady();
    }

    public static void runStop(WebRtcClient client, PalSurfaceViewRenderer[] renderer) {
        // Releases synchronously on the caller's thread, unlike stop, which queues the release on
        // pcExecutor and is skipped after onDestroy.
        client.releaseResources(renderer);
    }

    // Returns the first free endpoint slot, or MAX_PEER when all slots are taken.
    private int findEndPoint() {
        // Example: with MAX_PEER = 1 and endPoints[0] true, the loop finds no free slot and 1 is
        // returned, which handleSignalMessage treats as full.
        for (int i = 0; i < MAX_PEER; i++)
            if (!endPoints[i]) return i;
        return MAX_PEER;
    }

    /**
     * Calls from this client: onStatusChanged and both onAddRemoteStream forms arrive from Peer
     * events through mPeerListener, onCallReady from the executor task queued in the constructor,
     * and onLocalStream from startMedia.
     */
    public interface RtcListener {
        void onStatusChanged(String newStatus);

        void onCallReady();

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onAddRemoteStream(VideoTrack trackToAttach, int endpoint);

        void onRemoveRemoteStream(VideoCapturer capturer,
                                  MediaStream remoteStream, int endPoint);

    }

    /**
     * Returns the most recently constructed client, or null if none has been built; stop,
     * releaseResources and onDestroy do not clear it.
     */
    public static WebRtcClient getSharedInstance() {
        return sharedInstance;
    }
}
