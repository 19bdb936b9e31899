/*
 * Gson-mapped reply listing Users under the "users" key; a reply without that key leaves getUsers
 * returning null, not an empty list.
 */
package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.User;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceUsersRes extends SimpleRes {

    @SerializedName("users")
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
