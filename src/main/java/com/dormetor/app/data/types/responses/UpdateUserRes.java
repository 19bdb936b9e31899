/*
 * Extends SimpleRes with a userId string that has a getter but no setter of its own.
 * DormeTorAPI.deviceUpdateUserForDevice returns this type.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class UpdateUserRes extends SimpleRes {

    @FieldKey("userId")
    private String userId;

    public String getUserId() {
        return userId;
    }

    @Override
    public void setErr(String userId) {
        super.setErr(userId);
    }
}
