// Stand-in for org.webrtc.DefaultVideoEncoderFactory of io.github.webrtc-sdk:android (WebRTC), whose
// native code loads only on Android. Inert: the stand-in encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
