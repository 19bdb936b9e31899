package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Declares the "translations" key as a Map of string keys to untyped values.
 */
public class LanguagesResponse extends SimpleRes {
  
    @SerializedName("translations")
    private Map<String, Object> translations;
    
    public Map<String, Object> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<String, Object> translations) {
        this.translations = translations;
    }

}
