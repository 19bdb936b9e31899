package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply with a message text and, on failure, an error text.
 */
public class SimpleRes extends AbsResponse {

    @SerializedName("msg")
    private String msg;

    @SerializedName("err")
    private String err;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }
}
