/*
 * Adds a boxed "ts" integer to SimpleRes; it has no setter, so only Gson fills it.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

public class CheckTokenRes extends SimpleRes {

    @SerializedName("ts")
    private Integer ts;

    /**
     * Returns null when the reply has no "ts" key.
     */
    public Integer getTs() {
        return ts;
    }

}
