package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Describes two parallel slots, numbered 1 and 2, each with a name, a secondary flag and a
 * lastUsed number, on top of the SimpleRes fields. Every field is boxed, so a missing key reads as
 * null rather than false or 0. That lets callers tell an empty slot from one whose flag is really
 * false.
 */
public class DeviceLinkStatus extends SimpleRes {
    @SerializedName("name1")
    private String name1;
    @SerializedName("secondary1")
    private Boolean secondary1;
    /**
     * Held as a Double, so a fractional value in the JSON is kept rather than truncated.
     */
    @SerializedName("lastUsed1")
    private Double lastUsed1;
    @SerializedName("name2")
    private String name2;
    @SerializedName("secondary2")
    private Boolean secondary2;
    @SerializedName("lastUsed2")
    private Double lastUsed2;

    public Double getLastUsed1() {
        return lastUsed1;
    }

    public Double getLastUsed2() {
        return lastUsed2;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    /**
     * Returns a Boolean that may be null; unboxing it directly into a boolean throws
     * NullPointerException when "secondary1" was absent.
     */
    public Boolean getSecondary1() {
        return secondary1;
    }

    /**
     * Same null rule as getSecondary1, for slot 2.
     */
    public Boolean getSecondary2() {
        return secondary2;
    }

    public void setLastUsed1(Double lastUsed1) {
        this.lastUsed1 = lastUsed1;
    }

    public void setLastUsed2(Double lastUsed2) {
        this.lastUsed2 = lastUsed2;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setSecondary1(Boolean secondary1) {
        this.secondary1 = secondary1;
    }

    public void setSecondary2(Boolean secondary2) {
        this.secondary2 = secondary2;
    }
}
