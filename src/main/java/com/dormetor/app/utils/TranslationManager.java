/*
 * Loads a translations JSON asset once and serves string lookups in a language taken from shared
 * preferences. The constructor first seeds that preference from the device locale when none is
 * saved, because parsing then reads it to choose the picked map. In the asset, a translations
 * object holds a languages entry mapping codes to display names, plus one entry per language with
 * a strings object. Lookups try the picked map, then the "en" map, then return STRING_NOT_FOUND.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationManager {
    private static TranslationManager instance = null;

    private static final String TRANSLATIONS_JSON = "translationsNew.json";

    private static final String TRANSLATIONS_OBJECT = "translations";
    private static final String TRANSLATION = "strings";
    private static final String LANGUAGES_OBJECT = "languages";
    private static final String LANGUAGES_SP = "Languages";
    private static final String LOCALE_SP = "Locale";
    private static final String STRING_NOT_FOUND = "TRANSLATED TEXT HERE";
    private static final String DEFAULT_TRANSLATION = "en";

    private JSONObject mTranslationsFromJsonTransObj;
    /**
     * Codes mapped to display names, in asset order. That key order defines the positions used by
     * getLanguageCode and getLanguages.
     */
    private LinkedHashMap mAvailableTranslationsHashMap;
    private LinkedHashMap mPickedLanguageHashMap;
    /**
     * Set only when the saved language exists in the asset. Otherwise the picked map already holds
     * the "en" strings, and a miss there goes straight to the placeholder.
     */
    private LinkedHashMap mDefaultLanguageHashMap;

    private TranslationManager(Context context) {
        if (!isLanguageSaved(context)) {
            saveDefaultLanguageToSharedPreferences(context);
        }
        parseAssetToTranslations(context);
    }

    private Locale getCurrentLocale(Context context) {
        Locale locale;

        // From API 24 the first locale of the list is used; earlier versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    private String getDefaultTranslationString(String language) {
        String translationString;
        if (mDefaultLanguageHashMap == null) {
            translationString = STRING_NOT_FOUND;
        } else {
            if (mDefaultLanguageHashMap.containsKey(language)) {
                translationString = (String) mDefaultLanguageHashMap.get(language);
            } else {
                translationString = STRING_NOT_FOUND;
            }
        }
        return  translationString;
    }

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static TranslationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationManager(context);
        }
        return instance;
    }

    /**
     * @param language String of current language locale
     * @return Json object of picked language.
     * @throws JSONException Json error.
     */
    private JSONObject getTranslationsJsonObject(String language) throws JSONException {
        // Reads translations.<language>.strings. A missing language makes get throw JSONException,
        // and an entry that is not an object throws ClassCastException at the cast.
        return (JSONObject) ((JSONObject) mTranslationsFromJsonTransObj.get(language)).get(TRANSLATION);
    }

    /**
     * Copies only the top level, in the JSON object's key order. Values keep their JSON types, so
     * a non-string value later fails the String cast in getTranslationString.
     */
    private LinkedHashMap hashMapFromJson(JSONObject jsonObject) throws JSONException {
        LinkedHashMap hashMap = new LinkedHashMap();
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonObject.get(key);
            hashMap.put(key, value);
        }
        return hashMap;
    }

    private Boolean isLanguageSaved(Context context) {
        return context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE).getString(LOCALE_SP, null) != null;
    }

    private void parseAssetToTranslations(Context context) {
        try {
            String jsonFromAsset = Utils.loadJSONFromAsset(TRANSLATIONS_JSON, context);
            JSONObject obj1 = new JSONObject(jsonFromAsset);
            mTranslationsFromJsonTransObj = (JSONObject) obj1.get(TRANSLATIONS_OBJECT);
            mAvailableTranslationsHashMap = hashMapFromJson((JSONObject) mTranslationsFromJsonTransObj.get(LANGUAGES_OBJECT));
        } catch (JSONException e) {
            // The error is only printed, and populatePickedLanguageHashMap still runs. If the
            // available map was never set, its containsKey call throws NullPointerException.
            e.printStackTrace();
        }
        populatePickedLanguageHashMap(context);
    }

    private void saveDefaultLanguageToSharedPreferences(Context context) {
        Locale currentLocale = getCurrentLocale(context);
        storeDefaultLanguage(currentLocale, context);
    }

    public String getLanguageCode(int position) {
        String language;
        if(mAvailableTranslationsHashMap != null){
            // position must be between 0 and size - 1 or the array access throws. With no map, the
            // placeholder text is returned instead.
            language = (String) mAvailableTranslationsHashMap.keySet().toArray()[position];

        }else{
            language = "TRANSLATED TEXT HERE";
        }
        return language;
    }

    /**
     * Names come in the same order as getLanguageCode's keys, so entry i pairs with
     * getLanguageCode(i). Throws NullPointerException if the asset was not parsed.
     */
    public String[] getLanguages() {
        int size = (int) mAvailableTranslationsHashMap.size();
        String[] languages = new String[size];
        int index = 0;
        for (Object key : mAvailableTranslationsHashMap.keySet()) {
            String currentLanguage = (String) mAvailableTranslationsHashMap.get(key);
            languages[index] = currentLanguage;
            index++;
        }
        return languages;
    }

    /**
     * The argument is used as a string key. The picked map is checked first, then
     * getDefaultTranslationString.
     */
    public String getTranslationString(String language) {
        if (mPickedLanguageHashMap == null) {
            return getDefaultTranslationString(language);
        } else if (mPickedLanguageHashMap.containsKey(language)) {
            return (String) mPickedLanguageHashMap.get(language);
        } else {
            return getDefaultTranslationString(language);
        }
    }

    /**
     * Public, so the strings can be reloaded after storeDefaultLanguage saves a new locale. The
     * saved code is used only if the languages map contains it. Otherwise the picked map becomes
     * the "en" strings and the default map keeps its previous value.
     */
    public void populatePickedLanguageHashMap(Context context) {
        try {
            if(mAvailableTranslationsHashMap.containsKey(pullDefaultLanguage(context))){
                mPickedLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(pullDefaultLanguage(context)));
                mDefaultLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(DEFAULT_TRANSLATION));
            } else {
                mPickedLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(DEFAULT_TRANSLATION));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String pullDefaultLanguage(Context context) {
        // Keeps only the first two characters, so a saved "fr_FR" yields "fr" and the fallback
        // "en" stays "en". A stored value shorter than two characters throws.
        String selectedLanguage = context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE).getString(LOCALE_SP, DEFAULT_TRANSLATION);
        return selectedLanguage.substring(0, 2);
    }

    public void storeDefaultLanguage(Locale locale, Context context) {
        SharedPreferences storeLanguagePreferences = context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storeLanguagePreferences.edit();
        // Stores the full locale string, for example de_DE. apply() updates the in-memory
        // preferences at once, so pullDefaultLanguage sees the value immediately.
        editor.putString(LOCALE_SP, locale.toString());
        editor.apply();
    }
}
