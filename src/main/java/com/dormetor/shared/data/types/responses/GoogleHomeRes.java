package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Adds two strings, "code" and "googleCode", and a "googleHomeExists" flag to SimpleRes. The flag
 * is a boxed Boolean, so it is null when the key is absent rather than false.
 */
public class GoogleHomeRes extends SimpleRes {

    @SerializedName("code")
    private String code;
    @SerializedName("googleCode")
    private String googleCode;
    @SerializedName("googleHomeExists")
    private Boolean googleHomeExists;

    public String getCode() {
        return code;
    }

    public String getGoogleCode() {
        return googleCode;
    }

    /**
     * Callers must check for null before unboxing.
     */
    public Boolean getGoogleHomeExists() {
        return googleHomeExists;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGoogleCode(String googleCode) {
        this.googleCode = googleCode;
    }

    public void setGoogleHomeExists(Boolean googleHomeExists) {
        this.googleHomeExists = googleHomeExists;
    }
}
