/*
 * Adds the "parkIsFull" flag to the fields inherited from SimpleRes; it reads as false when the
 * key is absent.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

public class AddGuestRes extends SimpleRes {

    @SerializedName("parkIsFull")
    private boolean parkIsFull;

    /**
     * The getter has no "is" or "get" prefix, so callers write parkIsFull().
     */
    public boolean parkIsFull() {
        return parkIsFull;
    }

    public void setParkIsFull(boolean parkIsFull) {
        this.parkIsFull = parkIsFull;
    }
}
