package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Dictionary;

/**
 * Declares the "translations" key as a Dictionary of string keys to untyped values.
 */
public class LanguagesResponse extends SimpleRes {
  
    @SerializedName("translations")
    private Dictionary<String, Object> translations;
    
    public Dictionary<String, Object> getTranslations() {
        return null;
    }

    public void setTranslations(Dictionary<String, Object> translations) {
    }

}
