package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Adds two strings, "img" and "carId", and three flags to SimpleRes. The flags are "parkIsFull",
 * "groupViolation" and "logExists", and they are primitives, so each reads as false when its key
 * is absent, while the strings read as null.
 */
public class UnauthorizedLogRes extends SimpleRes{

    @SerializedName("img")
    private String img;

    @SerializedName("carId")
    private String carId;

    @SerializedName("parkIsFull")
    private boolean parkIsFull;

    @SerializedName("groupViolation")
    private boolean groupViolation;

    @SerializedName("logExists")
    private boolean logExists;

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
     * Like AddGuestRes, this getter has no prefix, so callers write parkIsFull().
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
