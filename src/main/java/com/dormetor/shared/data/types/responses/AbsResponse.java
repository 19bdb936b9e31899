package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every server reply: ConnectionManager treats a reply as accepted only when status
 * equals "ok".
 */
public class AbsResponse {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
