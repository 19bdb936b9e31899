/*
 * Gson-mapped reply carrying one Device under the "device" key, next to the inherited msg and err
 * texts.
 */
package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.Device;

import com.google.gson.annotations.SerializedName;

public class DeviceDetailsRes extends SimpleRes {

    @SerializedName("device")
    private Device device;

    public Device getDevice() {
        return device;
    }
}
