/*
 * Holds a Long tm, which may be null, and a boolean approved flag. The constructor sets both, the
 * setters change them afterwards, and each field carries a FieldKey equal to its own name.
 */
package com.dormetor.app.data.types.bodies;

import u8.FieldKey;

public class LogVpRelay {

    @FieldKey("tm")
    private Long tm;

    @FieldKey("approved")
    private boolean approved;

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
