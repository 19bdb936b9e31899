/*
 * Holds one geo fence's settings, read by Gson from JSON and carried as a nested Parcelable inside
 * Device. The Boolean flags use a tri-state byte. Latitude, longitude and radius each get a
 * presence byte, followed by the value only when it is present, so reading and writing must keep
 * the same sequence. The no-arg constructor supplies non-null defaults that the six-argument
 * constructor does not.
 */
package com.dormetor.shared.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GeoFence implements Parcelable {
    @SerializedName("enabled")
    private Boolean enabled;
    @SerializedName("confirmNotification")
    private Boolean confirmNotification;
    /**
     * Read from the JSON keys lat and long rather than from the field names.
     */
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("long")
    private Double longitude;
    @SerializedName("radius")
    private Float radius;
    @SerializedName("key")
    private String key;
    /**
     * Primitive ints, so they are always present in the parcel and need no marker byte.
     */
    @SerializedName("rssi")
    private int rssi;
    @SerializedName("retry")
    private int retry;


    public GeoFence(Parcel in) {
        byte tmpEnabled = in.readByte();
        enabled = tmpEnabled == 0 ? null : tmpEnabled == 1;
        byte tmpConfirmNotification = in.readByte();
        confirmNotification = tmpConfirmNotification == 0 ? null : tmpConfirmNotification == 1;
        // A 0 marker means the writer had null and sent no double, so no readDouble follows; any
        // other marker is followed by the value.
        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            radius = null;
        } else {
            radius = in.readFloat();
        }
        key = in.readString();
        rssi = in.readInt();
        retry = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // null, true and false become 0, 1 and 2, and the Parcel constructor decodes them.
        dest.writeByte((byte) (enabled == null ? 0 : enabled ? 1 : 2));
        dest.writeByte((byte) (confirmNotification == null ? 0 : confirmNotification ? 1 : 2));
        // A null takes one byte, while a value takes the 1 marker plus eight bytes; for example
        // latitude 48.2 writes 1 and then 48.2.
        if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }
        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }
        if (radius == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(radius);
        }
        dest.writeString(key);
        dest.writeInt(rssi);
        dest.writeInt(retry);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeoFence> CREATOR = new Creator<GeoFence>() {
        @Override
        public GeoFence createFromParcel(Parcel in) {
            return new GeoFence(in);
        }

        @Override
        public GeoFence[] newArray(int size) {
            return new GeoFence[size];
        }
    };

    /**
     * Gson can build objects through this constructor, so JSON that lacks a key keeps these
     * values. retry starts at 30, every other number starts at zero and key is empty.
     */
    public GeoFence() {
        enabled = false;
        confirmNotification = false;
        latitude = 0.0;
        longitude = 0.0;
        radius = 0F;
        key = "";
        rssi = 0;
        retry = 30;
    }

    /**
     * rssi and retry are left at 0 here, not at the retry of 30 set by the no-arg constructor.
     */
    public GeoFence(Boolean enabled, Boolean confirmNotification, Double latitude, Double longitude, Float radius, String key) {
        this.enabled = enabled;
        this.confirmNotification = confirmNotification;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.key = key;
    }

    public Boolean getConfirmNotification() {
        return confirmNotification;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getRadius() {
        return radius;
    }

    public int getRetry() {
        return retry;
    }

    public int getRssi() {
        return rssi;
    }

    public void setConfirmNotification(Boolean confirmNotification) {
        this.confirmNotification = confirmNotification;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(Float radius) {
        this.radius = radius;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
