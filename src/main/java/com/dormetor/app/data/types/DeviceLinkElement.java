/*
 * Holds a device link entry with a name, a lastUsed number and a secondary value, mapped by Gson
 * to the JSON keys "name", "lastUsed" and "secondary" and settable through the constructor or the
 * setters.
 */
package com.dormetor.app.data.types;

import com.google.gson.annotations.SerializedName;

public class DeviceLinkElement {
    @SerializedName("name")
    private String name;

    /**
     * Boxed Double and Integer can hold null, so callers must check before unboxing.
     */
    @SerializedName("lastUsed")
    private Double lastUsed;

    @SerializedName("secondary")
    private Integer secondary;

    public DeviceLinkElement(String name, Double lastUsed, Integer secondary){
        this.name = name;
        this.lastUsed = lastUsed;
        this.secondary = secondary;

    }

    public String getName() {
        return name;
    }

    public Double getLastUsed() {
        return lastUsed;
    }

    public Integer getSecondary() {
        return secondary;
    }

    public void setLastUsed(Double lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecondary(Integer secondary) {
        this.secondary = secondary;
    }
}
