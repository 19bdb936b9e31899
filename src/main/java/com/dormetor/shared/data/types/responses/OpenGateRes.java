package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Adds three status flags, "confirmed", "groupViolation" and "timerEvent", to SimpleRes. All three
 * are primitives, so a missing key reads as false.
 */
public class OpenGateRes extends SimpleRes{

    @SerializedName("confirmed")
    private boolean confirmed;
    @SerializedName("groupViolation")
    private boolean groupViolation;
    @SerializedName("timerEvent")
    private boolean timerEvent;

    public boolean isConfirmed() {
        return confirmed;
    }
    public boolean isGroupViolation() {
        return groupViolation;
    }
    public boolean isTimerEvent() {
        return timerEvent;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
    public void setGroupViolation(boolean groupViolation) {
        this.groupViolation = groupViolation;
    }
    public void setTimerEvent(boolean timerEvent) {
        this.timerEvent = timerEvent;
    }

}
