package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Adds three integers, "count", "len" and "start", to the fields inherited from DeviceUsersRes.
 * They are primitives, so any of them missing from the JSON reads as 0.
 */
public class DeviceUsersV2Res extends DeviceUsersRes {
    @SerializedName("count")
    private int count;
    @SerializedName("len")
    private int len;
    @SerializedName("start")
    private int start;

    public int getCount() {
        return count;
    }

    public int getLen() {
        return len;
    }

    public int getStart() {
        return start;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
