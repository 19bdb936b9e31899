package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.CallGroup;

import com.google.gson.annotations.SerializedName;

/**
 * Wraps one CallGroup object under the "callGroup" key, beside the SimpleRes fields; it is null
 * when the key is absent.
 */
public class IntercomSingleCallGroupRes extends SimpleRes {

    @SerializedName("callGroup")
    private CallGroup callGroup;

    public CallGroup getCallGroup() {
        return callGroup;
    }

    public void setCallGroup(CallGroup callGroup) {
        this.callGroup = callGroup;
    }

}
