// Stand-in for org.webrtc.EglBase of io.github.webrtc-sdk:android (WebRTC), whose native code loads
// only on Android. Inert: no EGL context is made; the context object only ties renderers and the
// factory together.
package org.webrtc;

public interface EglBase {
    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();

    interface Context {
        long getNativeEglContext();
    }
}
