// Stand-in for org.webrtc.CapturerObserver of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. Capturers here produce no frames, so it only hears start and stop.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
