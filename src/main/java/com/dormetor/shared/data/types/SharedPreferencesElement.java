package com.dormetor.shared.data.types;

import com.google.gson.annotations.SerializedName;

/**
 * One preference the server asks the app to update; the value is text and is parsed to the type
 * already stored under the key.
 */
public class SharedPreferencesElement {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
