package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Server time in seconds; callers subtract the device time from it to get the delta.
 */
public class TimeStampResponse extends SimpleRes {

    @SerializedName("ts")
    private Long ts;

    public Long getTs() {
        return ts;
    }
}
