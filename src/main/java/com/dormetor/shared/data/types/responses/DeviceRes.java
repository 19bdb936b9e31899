/*
 * Gson-mapped reply listing Devices under the "devices" key; when the key is absent, getDevices
 * returns null rather than an empty list.
 */
package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.Device;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceRes extends SimpleRes {

    @SerializedName("devices")
    private List<Device> devices;

    public List<Device> getDevices() {
        return devices;
    }
}
