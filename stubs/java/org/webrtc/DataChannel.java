// Stand-in for org.webrtc.DataChannel of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. Named in PeerConnection.Observer only; the stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
