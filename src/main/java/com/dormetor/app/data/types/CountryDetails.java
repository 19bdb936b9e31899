/*
 * Holds a country's country, countryCode, iso and mcc values, mapped by Gson from JSON keys of the
 * same names. Only countryCode has a setter, though all four fields are public and can be written
 * directly.
 */
package com.dormetor.app.data.types;

import com.google.gson.annotations.SerializedName;

public class CountryDetails {

    //region Declarations
    @SerializedName("country")
    public String country;

    @SerializedName("countryCode")
    public String countryCode;

    @SerializedName("iso")
    public String iso;

    @SerializedName("mcc")
    public String mcc;
    //endregion

    //region Get Methods
    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIso() {
        return iso;
    }

    public String getMcc() {
        return mcc;
    }
    //endregion

    //region Set Methods
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    //endregion


}
