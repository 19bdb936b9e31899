// Stand-in for org.webrtc.SdpObserver of io.github.webrtc-sdk:android (WebRTC), whose native code loads
// only on Android. Only the members this app calls; see PeerConnection for what the stand-in does.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
