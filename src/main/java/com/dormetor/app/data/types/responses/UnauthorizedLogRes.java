/*
 * Extends SimpleRes with three flags, parkIsFull, logExists and groupViolation, and two strings,
 * carId and img, each under a FieldKey equal to its name. The flags are primitive and read false
 * when absent, while the strings stay null. DormeTorAPI.deviceGetUnauthorizedLog returns this
 * type.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class UnauthorizedLogRes extends SimpleRes {

    @FieldKey("parkIsFull")
    private boolean parkIsFull;

    @FieldKey("carId")
    private String carId;

    @FieldKey("img")
    private String img;

    @FieldKey("logExists")
    private boolean logExists;

    @FieldKey("groupViolation")
    private boolean groupViolation;

    public String getCarId() {
        return carId;
    }

    public String getImg() {
        return img;
    }

    public boolean isGroupViolation() {
        return groupViolation;
    }

    public boolean isLogExists() {
        return logExists;
    }

    /**
     * Named like AddGuestRes.parkIsFull(), with no get or is prefix, so code that looks for
     * bean-style getters will not find it.
     */
    public boolean parkIsFull() {
        return parkIsFull;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setGroupViolation(boolean groupViolation) {
        this.groupViolation = groupViolation;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLogExists(boolean logExists) {
        this.logExists = logExists;
    }

    public void setParkIsFull(boolean parkIsFull) {
        this.parkIsFull = parkIsFull;
    }
}
