/*
 * Loads app strings from the translationsNew.json asset and serves them by key, preferring a
 * chosen language and falling back to English. One lazily created instance parses the file once:
 * its "translations" object holds a "languages" map of codes to display values and, for each code,
 * a "strings" table. The language comes either from an explicit key or from the locale saved in
 * the Languages preferences; the no-key constructor first saves the device locale when none is
 * stored. Lookups try the picked table, then the English one, then a placeholder text.
 */
package com.dormetor.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationManager {

    // region Constants

    private static final String TRANSLATIONS_JSON = "translationsNew.json";
    /**
     * Key names inside the asset: the top-level object, its language list and each language's
     * string table.
     */
    private static final String TRANSLATIONS_OBJECT = "translations";
    private static final String LANGUAGES_OBJECT = "languages";
    private static final String TRANSLATION = "strings";
    /**
     * English code, used both as the default when no locale is stored and as the fallback table.
     */
    private static final String DEFAULT_TRANSLATION = "en";
    /**
     * Returned for a key that no loaded table contains, or when no table loaded.
     */
    private static final String STRING_NOT_FOUND = "TRANSLATED TEXT HERE";
    /**
     * Name of the preference file and the key inside it that hold the locale.
     */
    private static final String LANGUAGES_SP = "Languages";
    private static final String LOCALE_SP = "Locale";

    // endregion

    //region members

    private static TranslationManager instance = null;
    /**
     * English strings; set only when the picked code is found among the available languages.
     */
    private LinkedHashMap mDefaultLanguageHashMap;
    /**
     * The whole translations object, kept so any language's table can be fetched later.
     */
    private JSONObject mTranslationsFromJsonTransObj;
    /**
     * Language codes mapped to display values, in the order json.keys() yields them.
     */
    private LinkedHashMap mAvailableTranslationsHashMap;
    /**
     * Strings of the picked language, or English when the picked code is not available.
     */
    private LinkedHashMap mPickedLanguageHashMap;

    //endregion

    //region c'tor & singleton instance getter
    private TranslationManager(Context context) {
        // Saving comes before parsing because, with no key, the parse reads the stored locale.
        if (!isLanguageSaved(context))
            saveDefaultLanguageToSharedPreferences(context);

        parseAssetToTranslations(context, "");
    }

    /**
     * A non-empty key means the stored locale is never read. An empty key reads it without first
     * saving the device locale, so en applies if nothing is stored.
     */
    private TranslationManager(Context context, String key) {
        parseAssetToTranslations(context, key);
    }

    /**
     * The first call of either overload builds the instance, and later calls return it whatever
     * their arguments. The key overload therefore takes effect only if it runs first;
     * populatePickedLanguageHashMap changes language afterwards.
     */
    public static TranslationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationManager(context);
        }
        return instance;
    }

    public static TranslationManager getInstance(Context context, String key) {
        if (instance == null) {
            instance = new TranslationManager(context, key);
        }
        return instance;
    }
    // endregion

    //region load json from assets, process and store
    public String pullDefaultLanguage(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE);
        // Keeps only the first two characters, so a stored fr_FR yields fr, and en is used when
        // nothing is stored. A stored value shorter than two characters throws.
        return pref.getString(LOCALE_SP, DEFAULT_TRANSLATION).substring(0, 2);
    }

    public void storeDefaultLanguage(Locale language, Context context) {
        SharedPreferences pref = context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Locale.toString gives forms such as en_US, which is why pullDefaultLanguage cuts the
        // value to two characters.
        editor.putString(LOCALE_SP, language.toString());
        editor.apply();
    }

    private Boolean isLanguageSaved(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LANGUAGES_SP, Context.MODE_PRIVATE);
        return pref.getString(LOCALE_SP, null) != null;
    }

    private void saveDefaultLanguageToSharedPreferences(Context context) {

        storeDefaultLanguage(SharedUtils.getCurrentLocale(context), context);
    }

    /**
     * A JSONException is printed and swallowed, leaving the fields as they were. The language is
     * still picked afterwards.
     */
    private void parseAssetToTranslations(Context context, String key) {
        try {
            String assetString = SharedUtils.loadJSONFromAsset(TRANSLATIONS_JSON, context);
            JSONObject transObj = new JSONObject(assetString);
            mTranslationsFromJsonTransObj = (JSONObject) transObj.get(TRANSLATIONS_OBJECT);
            mAvailableTranslationsHashMap = hashMapFromJson((JSONObject) mTranslationsFromJsonTransObj.get(LANGUAGES_OBJECT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        populatePickedLanguageHashMap(context, key);
    }

    //convert any jsonobject to hashmap
    private LinkedHashMap hashMapFromJson(JSONObject json) throws JSONException {
        LinkedHashMap mHashMap = new LinkedHashMap<>();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            mHashMap.put(key, value);
        }
        return mHashMap;
    }
    //endregion

    //region get info
    public String getLanguageCode(int position) {
        // Positions follow the same key order as getLanguages, so index i in both refers to the
        // same language. An out-of-range position throws.
        if (mAvailableTranslationsHashMap != null)
            return (String) mAvailableTranslationsHashMap.keySet().toArray()[position];
        else return STRING_NOT_FOUND;
    }

    /**
     * Display values in the same order as getLanguageCode positions.
     */
    public String[] getLanguages() {
        String[] result = new String[mAvailableTranslationsHashMap.size()];
        int i = 0;
        for (Object key : mAvailableTranslationsHashMap.keySet()) {
            result[i] = (String) mAvailableTranslationsHashMap.get(key);
            i++;
        }
        return result;
    }

    private String getDefaultTranslationString(String key) {
        if (mDefaultLanguageHashMap == null)
            return STRING_NOT_FOUND;

        if (mDefaultLanguageHashMap.containsKey(key)) {
            return (String) mDefaultLanguageHashMap.get(key);
        } else {
            return STRING_NOT_FOUND;
        }
    }

    /**
     * Tries the picked language, then English, then the placeholder, so a key missing from both
     * tables gives STRING_NOT_FOUND.
     */
    public String getTranslationString(String key) {
        if (mPickedLanguageHashMap == null)
            return getDefaultTranslationString(key);

        if (mPickedLanguageHashMap.containsKey(key)) {
            return (String) mPickedLanguageHashMap.get(key);
        } else {
            return getDefaultTranslationString(key);
        }
    }

    private JSONObject getTranslationsJsonObject(String currLanguage) throws JSONException {
        // Reads translations.<code>.strings. A code absent from the file makes get throw
        // JSONException.
        return (JSONObject) ((JSONObject) mTranslationsFromJsonTransObj.get(currLanguage)).get(TRANSLATION);
    }

    /**
     * Public so the language can be switched after construction; an empty key means the stored
     * locale. In the fallback branch the English map is left as it was, because English is then
     * already reached through the picked map.
     */
    public void populatePickedLanguageHashMap(Context context, String key) {
        try {
            String pickedLanguage = key;
            if (key.equals("")) {
                pickedLanguage = pullDefaultLanguage(context);
            }

            if (mAvailableTranslationsHashMap.containsKey(pickedLanguage)) {
                // region set picked language and default to en language

                mPickedLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(pickedLanguage));

                // Loaded only here, since in the other branch the picked map already holds
                // English.
                mDefaultLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(DEFAULT_TRANSLATION));

            } else {
                //region Default set to EN
                mPickedLanguageHashMap = hashMapFromJson(getTranslationsJsonObject(DEFAULT_TRANSLATION));
                //endregion
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //endregion
}
