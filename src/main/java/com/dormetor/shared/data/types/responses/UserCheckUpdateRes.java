/*
 * Adds a "devicesHash" string and a "data" list of ResData records to SimpleRes. Each record
 * carries device, operation and user identifiers for one entry. Gson fills the outer fields and
 * builds one ResData per element of the JSON "data" array.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserCheckUpdateRes extends SimpleRes{

    @SerializedName("devicesHash")
    private String devicesHash;

    /**
     * Starts as an empty list, so getData returns an empty list rather than null when the JSON
     * omits "data". It is null only for an explicit JSON null or a setData(null) call.
     */
    @SerializedName("data")
    private List<ResData> data = new ArrayList<>();

    public List<ResData> getData() {
        return data;
    }

    public String getDevicesHash() {
        return devicesHash;
    }

    public void setData(List<ResData> data) {
        this.data = data;
    }

    public void setDevicesHash(String devicesHash) {
        this.devicesHash = devicesHash;
    }

    /**
     * A non-static inner class, so any instance built with new needs an enclosing
     * UserCheckUpdateRes. Its six fields map to the keys "deviceId", "operation", "opId", "cmdId",
     * "userId" and "type".
     */
    public class ResData {
        @SerializedName("deviceId")
        private String deviceId;
        @SerializedName("operation")
        private String operation;
        @SerializedName("opId")
        private String opId;
        /**
         * A boxed Long, so it is null when "cmdId" is missing, while the other five fields are
         * Strings that are likewise null when absent.
         */
        @SerializedName("cmdId")
        private Long cmdId;
        @SerializedName("userId")
        private String userId;

        @SerializedName("type")
        private String type;

        public Long getCmdId() {
            return cmdId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getOpId() {
            return opId;
        }

        public String getOperation() {
            return operation;
        }

        public String getType() {
            return type;
        }

        public String getUserId() {
            return userId;
        }

        public void setCmdId(Long cmdId) {
            this.cmdId = cmdId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setOpId(String opId) {
            this.opId = opId;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }

}
