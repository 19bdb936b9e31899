/*
 * Pairs a "tm" value with an "approved" flag for one entry of LogBody's relay1Log array. The
 * constructor sets both fields, and Gson reads and writes them under those keys.
 */
package com.dormetor.shared.data.types.bodies;

import com.google.gson.annotations.SerializedName;

public class LogVpRelay {
    @SerializedName("approved")
    private boolean approved;
    @SerializedName("tm")
    private Long tm;

    public LogVpRelay(Long tm, boolean approved) {
        this.tm = tm;
        this.approved = approved;
    }

    public boolean getApproved() {
        return approved;
    }

    public Long getTm() {
        return tm;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setTm(Long tm) {
        this.tm = tm;
    }

}
