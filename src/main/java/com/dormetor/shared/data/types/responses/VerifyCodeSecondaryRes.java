package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Extends VerifyCodeRes with a "secondary" string, which is null when the key is missing.
 */
public class VerifyCodeSecondaryRes extends VerifyCodeRes{

    @SerializedName("secondary")
    private String secondary;

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

}
