// Stand-in for org.webrtc.VideoCapturer of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. Only the members this app calls.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
