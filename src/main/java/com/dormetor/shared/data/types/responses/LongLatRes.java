package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Coordinates of an address: index 0 is the latitude, index 1 the longitude.
 */
public class LongLatRes extends SimpleRes {

    @SerializedName("coordinates")
    private List<Double> coordinates;

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
