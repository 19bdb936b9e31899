// Stand-in for org.webrtc.SurfaceTextureHelper of io.github.webrtc-sdk:android (WebRTC), whose native
// code loads only on Android. Inert.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
