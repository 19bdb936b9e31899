/*
 * Adds a "userId" string to SimpleRes, which Gson fills by reflection because there is no setter
 * for it.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

public class UpdateUserRes extends SimpleRes {

    @SerializedName("userId")
    private String userId;

    public String getUserId() {
        return userId;
    }


    /**
     * Only forwards its argument to the inherited setErr; it does not touch the userId field.
     */
    @Override
    public void setErr(String userId) {
        super.setErr(userId);
    }
}
