/*
 * Extends AbsResponse rather than SimpleRes, and declares its own err and msg strings beside the
 * paging ints len, start and count and a callGroups list. The list starts as an empty ArrayList,
 * so getCallGroups returns an empty list, not null, until setCallGroups replaces it.
 */
package com.dormetor.app.data.types.responses;

import com.dormetor.app.data.types.CallGroup;

import java.util.ArrayList;
import java.util.List;

import u8.FieldKey;

public class IntercomCallGroupRes extends AbsResponse {

    @FieldKey("len")
    private int len;

    @FieldKey("start")
    private int start;

    @FieldKey("count")
    private int count;

    @FieldKey("err")
    private String err;

    @FieldKey("msg")
    private String msg;

    @FieldKey("callGroups")
    private List<CallGroup> callGroups = new ArrayList<>();

    public List<CallGroup> getCallGroups() {
        return callGroups;
    }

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

    /**
     * Replaces the list reference outright, so passing null here makes getCallGroups return null.
     */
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
