// Stand-in for org.webrtc.AudioSource of io.github.webrtc-sdk:android (WebRTC), whose native code
// loads only on Android. Inert.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
