/*
 * Extends SimpleRes with the pn string, held in phoneNumber, and the nullable exists flag, held in
 * isUserExists. Both have getters only, and DormeTorAPI.userCheckFormatNumber returns this type.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class VerifyPhoneRes extends SimpleRes {

    @FieldKey("pn")
    private String phoneNumber;

    @FieldKey("exists")
    private Boolean isUserExists;

    public String getPn() {
        return phoneNumber;
    }

    public Boolean getUserExists() {
        return isUserExists;
    }

    @Override
    public void setErr(String phoneNumber) {
        super.setErr(phoneNumber);
    }
}
