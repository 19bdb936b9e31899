// Stand-in for org.webrtc.CameraVideoCapturer of io.github.webrtc-sdk:android (WebRTC), whose native
// code loads only on Android. Only the members this app calls.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
