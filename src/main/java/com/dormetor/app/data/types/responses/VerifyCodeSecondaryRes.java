/*
 * Extends VerifyCodeRes with a secondary string. DormeTorAPI.getDeviceLinkToken returns this type
 * from un/secondary/init/{id} without any token header.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class VerifyCodeSecondaryRes extends VerifyCodeRes {

    @FieldKey("secondary")
    private String secondary;

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
