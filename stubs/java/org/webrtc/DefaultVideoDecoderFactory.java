// Stand-in for org.webrtc.DefaultVideoDecoderFactory of io.github.webrtc-sdk:android (WebRTC), whose
// native code loads only on Android. Inert: the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
