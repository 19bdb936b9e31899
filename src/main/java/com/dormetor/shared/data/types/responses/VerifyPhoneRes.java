package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Maps "pn" into the field phoneNumber, exposed as getPn, and "exists" into the boxed
 * isUserExists, exposed as getUserExists, on top of SimpleRes. Either is null when its key is
 * absent.
 */
public class VerifyPhoneRes extends SimpleRes {

    @SerializedName("pn")
    private String phoneNumber;
    @SerializedName("exists")
    private Boolean isUserExists;

    public String getPn() {
        return phoneNumber;
    }
    public Boolean getUserExists() {
        return isUserExists;
    }

    /**
     * Only forwards its argument to the inherited setErr; the phoneNumber field stays unchanged.
     */
    @Override
    public void setErr(String phoneNumber) {
        super.setErr(phoneNumber);
    }
}
