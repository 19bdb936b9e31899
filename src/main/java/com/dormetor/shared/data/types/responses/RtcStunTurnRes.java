package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.RtcStunTurnStruct;

import com.google.gson.annotations.SerializedName;

/**
 * Carries a nested RtcStunTurnStruct object under the JSON key "token", beside the SimpleRes
 * fields. Gson builds the nested object from that key, and it is null when the key is missing.
 */
public class RtcStunTurnRes extends SimpleRes {
    @SerializedName("token")
    private RtcStunTurnStruct token;

    public RtcStunTurnStruct getToken() {
        return token;
    }

    public void setToken(RtcStunTurnStruct token) {
        this.token = token;
    }
}
