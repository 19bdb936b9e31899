/*
 * Holds a call's media options in public final fields. The constructor copies its thirteen
 * parameters into them in declaration order, so callers read each value directly and nothing can
 * change it after construction.
 */
package com.dormetor.app.webRtcLib;

/**
 * Media settings of a call, fixed at construction.
 */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final boolean audioEnabled;
    public final boolean loopback;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean audioProcessing;
    public final boolean cpuOveruseDetection;

    /**
     * Arguments are positional and neighbours often share a type, such as the four video ints or
     * the trailing booleans. Two of them swapped still compile, and no value is checked for range
     * or null.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, boolean audioEnabled, boolean loopback,
                                    int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                    String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate,
                                    String audioCodec, boolean audioProcessing, boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.audioEnabled = audioEnabled;
        this.loopback = loopback;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.audioProcessing = audioProcessing;
        this.cpuOveruseDetection = cpuOveruseDetection;
    }
}
