/*
 * Extends SimpleRes with the strings code and googleCode and a googleHomeExists flag, each under a
 * FieldKey equal to its field name.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class GoogleHomeRes extends SimpleRes {

    @FieldKey("code")
    private String code;

    @FieldKey("googleCode")
    private String googleCode;

    /**
     * This flag is boxed, so it has three states: true, false, or null when unset. Unboxing null
     * throws NullPointerException.
     */
    @FieldKey("googleHomeExists")
    private Boolean googleHomeExists;

    public String getCode() {
        return code;
    }

    public String getGoogleCode() {
        return googleCode;
    }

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
