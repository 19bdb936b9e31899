// Stand-in for org.webrtc.audio.AudioDeviceModule of io.github.webrtc-sdk:android (WebRTC), whose
// native code loads only on Android. Only the members this app calls.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();

    void setMicrophoneMute(boolean mute);
}
