/*
 * Adds the paging numbers len, start and count to DeviceUsersRes. They are primitive ints, so an
 * absent value reads as 0 and never as null. DormeTorAPI.deviceGetAuthUsersForDevice returns this
 * type.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class DeviceUsersV2Res extends DeviceUsersRes {

    @FieldKey("len")
    private int len;

    @FieldKey("start")
    private int start;

    @FieldKey("count")
    private int count;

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
