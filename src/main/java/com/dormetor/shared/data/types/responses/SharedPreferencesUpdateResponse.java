package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.SharedPreferencesElement;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a list of SharedPreferencesElement entries under the "sp" key to SimpleRes. The list is
 * null when the key is missing.
 */
public class SharedPreferencesUpdateResponse extends SimpleRes {

    @SerializedName("sp")
    private List<SharedPreferencesElement> sp;

    public List<SharedPreferencesElement> getSp() {
        return sp;
    }

    /**
     * Takes a raw ArrayList and stores that same instance as the list.
     */
    public void setSp(ArrayList sp) {
        this.sp = sp;
    }

}
