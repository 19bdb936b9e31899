// Stand-in for org.webrtc.RtpSender of io.github.webrtc-sdk:android (WebRTC), whose native code loads
// only on Android. Returned by PeerConnection.addTrack; inert.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
