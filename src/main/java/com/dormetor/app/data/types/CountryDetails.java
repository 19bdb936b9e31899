package com.dormetor.app.data.types;

import serialization.JsonField;

public class CountryDetails {

    //region Declarations
    @JsonField("country")
    public String country;

    @JsonField("countryCode")
    public String countryCode;

    @JsonField("iso")
    public String iso;

    @JsonField("mcc")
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
