// Stand-in for org.webrtc.VideoSink of io.github.webrtc-sdk:android (WebRTC), whose native code loads
// only on Android. No frames are produced, so the frame callback is left out.
package org.webrtc;

public interface VideoSink {
}
