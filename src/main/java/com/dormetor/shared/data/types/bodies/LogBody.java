/*
 * Holds one log record that Gson maps to and from JSON through the SerializedName keys, with
 * fillMissingDetails as the only method that does more than get or set. Callers set whichever
 * fields they know through the setters, then call fillMissingDetails to stamp any missing times
 * before the body is used. All times are whole seconds since the Unix epoch.
 */
package com.dormetor.shared.data.types.bodies;

import com.google.gson.annotations.SerializedName;

public class LogBody {
    @SerializedName("callEnd")
    private Long callEnd;
    @SerializedName("callStart")
    private Long callStart;
    @SerializedName("deviceId")
    private String deviceId;
    /**
     * A primitive int, so an absent "reason" key leaves it at 0 rather than null, unlike the boxed
     * Long time fields.
     */
    @SerializedName("reason")
    private int mLogReason;
    @SerializedName("openBy")
    private int mOpenBy;
    @SerializedName("operation")
    private String operation;
    @SerializedName("relay1Log")
    private LogVpRelay[] relay1Log;
    @SerializedName("time")
    private Long time;
    /**
     * Fills only fields that are still null and never overwrites a value already set. With
     * includeCallDetails false, callStart and callEnd stay as they are and may remain null.
     */
    public void fillMissingDetails(boolean includeCallDetails) {
        if(this.time == null) {
            // Integer division drops the milliseconds, so 5,999 ms becomes 5 seconds.
            this.time = System.currentTimeMillis() / 1000L;
        }

        if(includeCallDetails) {
            // callStart must be filled before callEnd, because callEnd copies it; a missing
            // callEnd therefore yields a call of zero length.
            if(this.callStart == null) {
                this.callStart = System.currentTimeMillis() / 1000L;
            }
            if(this.callEnd == null) {
                this.callEnd = this.callStart;
            }
        }
    }

    public Long getCallEnd() {
        return callEnd;
    }

    public Long getCallStart() {
        return callStart;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getLogReason() {
        return mLogReason;
    }

    public int getOpenBy() {
        return mOpenBy;
    }

    public String getOperation() {
        return operation;
    }

    public LogVpRelay[] getRelay1Log() {
        return relay1Log;
    }

    public Long getTime() {
        return time;
    }

    public void setCallEnd(Long callEnd) {
        this.callEnd = callEnd;
    }

    public void setCallStart(Long callStart) {
        this.callStart = callStart;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLogReason(int logReason) {
        this.mLogReason = logReason;
    }

    public void setOpenBy(int openBy) {
        this.mOpenBy = openBy;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setRelay1Log(LogVpRelay[] relay1Log) {
        this.relay1Log = relay1Log;
    }

    public void setTime(Long time) {
        this.time = time;
    }

}
