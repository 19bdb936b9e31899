package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.CallGroup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AbsResponse with its own "err" and "msg" strings, three integer counters ("count",
 * "len", "start") and a list of CallGroup entries. Gson fills them from JSON.
 */
public class IntercomCallGroupRes extends AbsResponse{

    @SerializedName("err")
    private String err;

    @SerializedName("msg")
    private String msg;

    @SerializedName("count")
    private int count;

    @SerializedName("len")
    private int len;

    @SerializedName("start")
    private int start;

    /**
     * Starts as an empty list, so getCallGroups returns an empty list rather than null when the
     * JSON omits "callGroups". It is null only if the JSON has an explicit null or setCallGroups
     * is given one.
     */
    @SerializedName("callGroups")
    private List<CallGroup> callGroups = new ArrayList<>();

    public List<CallGroup> getCallGroups() {
        return callGroups;
    }

    /**
     * These int counters read as 0 when their keys are missing.
     */
    public int getCount() {
        return count;
    }

    public String getErr() {
        return err;
    }

    public int getLen() {
        return len;
    }

    public String getMsg() {
        return msg;
    }

    public int getStart() {
        return start;
    }

    public void setCallGroups(List<CallGroup> callGroups) {
        this.callGroups = callGroups;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
