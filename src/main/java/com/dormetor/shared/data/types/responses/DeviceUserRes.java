/*
 * Gson-mapped reply carrying one User under the "user" key, besides the msg and err texts
 * SimpleRes adds.
 */
package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.User;

import com.google.gson.annotations.SerializedName;

public class DeviceUserRes extends SimpleRes {

    @SerializedName("user")
    private User user;

    public User getUser() {
        return user;
    }
}
