/*
 * Extends SimpleRes with a translations field of type KeyMap from String to Object, tagged with
 * the key "translations".
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

import v8.KeyMap;

public class LanguagesResponse extends SimpleRes {

    @FieldKey("translations")
    private KeyMap<String, Object> translations;

    public KeyMap<String, Object> getTranslations() {
        return null;
    }

    public void setTranslations(KeyMap<String, Object> translations) {
    }
}
