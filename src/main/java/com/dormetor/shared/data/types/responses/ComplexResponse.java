/*
 * Extends AbsResponse rather than SimpleRes, so it declares its own "err" and "msg" strings next
 * to "md5", "fwVersion" and "file". Gson fills all five from JSON. Each is a plain String, null
 * when its key is missing, and no method here checks or relates one field to another.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

public class ComplexResponse extends AbsResponse {
    @SerializedName("err")
    private String err;
    @SerializedName("md5")
    private String md5;
    @SerializedName("fwVersion")
    private String fwVersion;
    @SerializedName("file")
    private String file;
    @SerializedName("msg")
    private String msg;

    public String getErr() {
        return err;
    }

    public String getFile() {
        return file;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getMd5() {
        return md5;
    }

    public String getMsg() {
        return msg;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
