// Stand-in for org.webrtc.AudioTrack of io.github.webrtc-sdk:android (WebRTC), whose native code loads
// only on Android. Inert: it carries no audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
