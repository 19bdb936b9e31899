/*
 * Keeps the app's persisted settings in the default SharedPreferences, behind one lazily created
 * instance reached through from(Context). Callers read and write either through fixed-key helpers
 * or through the generic typed getters and setters with the public key constants. Every write goes
 * through edit() and apply(), so later reads in this process see the value at once while the disk
 * write finishes in the background. Missing keys read back as false, 0, an empty string or a
 * per-method default.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class Preferences {

    public static final String ACCEPTED_TERMS = "acceptedTerms";
    public static final String AUTO_OPEN_ALLOWED = "autoOpenAllowed";
    public static final String WATCH_TUTORIAL = "watchTutorial";
    public static final String USER_IMAGE = "userImage";
    public static final String USER_NAME = "userName";
    public static final String FILTER_TYPE_LIST = "listFilter";
    public static final String FILTER_TYPE = "filterType";
    public static final String FILTER_TYPE_IMAGE = "imageFilter";
    public static final String IS_USER_IMAGE = "userImageExists";
    public static final String IS_PLAY_SERVICES_INSTALLED = "isPlayServicesInstalled";
    public static final String USER_NAME_CONFIRMED = "userNameConfirmed";
    public static final String SMS_ACTIVATED = "smsActivated";
    public static final String DID_UPDATE_TOKEN = "didUpdateToken";
    public static final String AUTO_OPEN_BLE_ENABLED = "autoOpenBleEnabled";
    public static final String AUTO_OPEN_BLE_NAME = "autoOpenBleName";
    public static final String IS_FILTER_TYPE_UPLOADED = "filterUploaded";
    public static final String TIME_STAMP = "timeStamp";
    public static final String TIME_STAMP_LONG = "timeStampLong";
    public static final String K_S_T = "sessionToken";
    public final static String COUNTRY_CODE = "countryCode";
    public final static String COUNTRY_NAME = "countryName";
    public final static String NOTIFICATION_TOKEN = "googleAppToken";
    public final static String NOTIFICATION_TOKEN_UPLOADED = "googleAppTokenUploaded";
    public final static String KEY_USER_ID = "userId";

    public static final String TOKEN_TYPE = "tokenType";



    /**
     * This key is private, so registration state is read and written only through isUserRegistered
     * and setUserRegistered.
     */
    private final String KEY_USER_REGISTERED = "userRegistered";

    private static Preferences mInstance = null;

    private SharedPreferences mPrefs = null;


    /**
     * Holds the application context, so the cached instance keeps no reference to the caller's
     * activity or service.
     */
    private Preferences(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

    }

    public static Preferences from(Context context) {

        // Only the first call's context is used. Later calls return the same instance and ignore
        // their argument.
        if (mInstance == null)
            mInstance = new Preferences(context);

        return mInstance;
    }

    public boolean didWatchTutorial() {
        return getBoolean(WATCH_TUTORIAL);
    }


    /**
     * A missing key yields an empty string, so an absent value and a stored empty value look the
     * same here. Use isPrefExist to tell them apart.
     */
    public String getString(String key) {
        return mPrefs.getString(key, "");
    }


    /**
     * Stores the given value as-is rather than always clearing it, so passing true marks the
     * tutorial as watched.
     */
    public void resetWatchTutorial(boolean value) {
        setBoolean(WATCH_TUTORIAL, value);
    }

    public String getString( String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }


    /**
     * Removes every key, including terms acceptance, registration and token flags. clearCache does
     * exactly the same.
     */
    public void clear() {
        mPrefs.edit().clear().apply();
    }

    public void clearCache() {
        mPrefs.edit().clear().apply();
    }

    public void clearPref(String key) {
        mPrefs.edit().remove(key).apply();
    }
    public boolean didUserAcceptedTerms() {
        return mPrefs.getBoolean(ACCEPTED_TERMS, false);
    }


    public Map<String, ?> getAllPrefs() {
        return mPrefs.getAll();
    }

    public String getAutoOpenBleName() {
        // Reads back "None" when no device name has been saved.
        return mPrefs.getString(AUTO_OPEN_BLE_NAME , "None");
    }

    /**
     * Throws ClassCastException if the key holds a non-boolean value. The other typed getters
     * behave the same way for their types.
     */
    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Returns a boxed 0 when the key is absent, so the result is never null.
     */
    public Integer getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public Long getLong(String key) {
        return mPrefs.getLong(key, (long) 0);
    }

    public boolean isAutoOpenAllowed() {
        return mPrefs.getBoolean(AUTO_OPEN_ALLOWED, false);
    }

    public boolean isAutoOpenBleEnabled() {
        return mPrefs.getBoolean(AUTO_OPEN_BLE_ENABLED, false);
    }

    public boolean isPlayServicesInstalled() {
        return mPrefs.getBoolean(IS_PLAY_SERVICES_INSTALLED, false);
    }

    public boolean isPrefExist(String key) {
        return mPrefs.contains(key);
    }

    public boolean isSmsActivated() {
        return mPrefs.getBoolean(SMS_ACTIVATED, false);
    }

    public boolean isUserNameConfirmed() {
        return mPrefs.getBoolean(USER_NAME_CONFIRMED, false);
    }

    public boolean isUserRegistered() {
        return mPrefs.getBoolean(KEY_USER_REGISTERED, false);
    }


    public void setAutoOpenBleEnabled(boolean value) {
        mPrefs.edit().putBoolean(AUTO_OPEN_BLE_ENABLED, value).apply();
    }


    public void setAutoOpenBleName(String value) {
        mPrefs.edit().putString(AUTO_OPEN_BLE_NAME, value).apply();
    }


    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }


    public void setDidUserAcceptedTerms(boolean value) {
        mPrefs.edit().putBoolean(ACCEPTED_TERMS, value).apply();
    }

    /**
     * A null value throws NullPointerException when it is unboxed for putInt. setLong behaves the
     * same way.
     */
    public void setInt(String key, Integer value) {
        mPrefs.edit().putInt(key, value).apply();
    }


    public void setIsAutoOpenAllowed(boolean value) {
        mPrefs.edit().putBoolean(AUTO_OPEN_ALLOWED, value).apply();
    }


    public void setLong(String key, Long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void setPlayServicesInstalled(boolean value) {
        mPrefs.edit().putBoolean(IS_PLAY_SERVICES_INSTALLED, value).apply();
    }


    /**
     * Only ever writes true. The flag goes back to false only through clearPref, clear or
     * clearCache.
     */
    public void setSmsActivated() {
        mPrefs.edit().putBoolean(SMS_ACTIVATED, true).apply();
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void setUserNameConfirmed() {
        mPrefs.edit().putBoolean(USER_NAME_CONFIRMED, true).apply();
    }


    public void setUserRegistered(boolean value) {
        mPrefs.edit().putBoolean(KEY_USER_REGISTERED, value).apply();
    }



}
