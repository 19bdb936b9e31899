/*
 * Callback that receives the details of the chosen country.
 */
package com.dormetor.app.interfaces;

import com.dormetor.app.data.types.CountryDetails;

public interface IPalCountryList {
    void onCountryChosen(CountryDetails PmCountryDetailsItem);
}
