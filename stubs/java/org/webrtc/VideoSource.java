// Stand-in for org.webrtc.VideoSource of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. Inert.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }
        };
    }
}
