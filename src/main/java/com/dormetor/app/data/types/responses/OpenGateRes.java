/*
 * Extends SimpleRes with the confirmed and groupViolation flags. Both are primitive, so a missing
 * value reads false. DormeTorAPI returns this type from each of the four open-gate methods and
 * from both single call-group methods.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class OpenGateRes extends SimpleRes {

    @FieldKey("confirmed")
    private boolean confirmed;

    @FieldKey("groupViolation")
    private boolean groupViolation;

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isGroupViolation() {
        return groupViolation;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setGroupViolation(boolean groupViolation) {
        this.groupViolation = groupViolation;
    }
}
