/*
 * Wraps the app's default SharedPreferences in a process-wide object that holds the key names and
 * typed getters and setters. Reads fall back to fixed defaults when a key is absent: empty string,
 * false or 0, with AUTO_OPEN_ALLOWED defaulting to true and the BLE name to "None". Every write
 * goes through apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a set sees the new value.
 */
package com.dormetor.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class Preferences {

    public static final String USER_NAME = "userName";
    public static final String USER_IMAGE = "userImage";
    public static final String IS_USER_IMAGE = "userImageExists";
    public static final String NOTIFICATION_TOKEN = "googleAppToken";
    public static final String K_S_T = "sessionToken";
    public static final String DID_UPDATE_TOKEN = "didUpdateToken";
    public static final String NOTIFICATION_TOKEN_UPLOADED = "googleAppTokenUploaded";
    public static final String IS_PLAY_SERVICES_INSTALLED = "isPlayServicesInstalled";
    public static final String SMS_ACTIVATED = "smsActivated";
    public static final String KEY_USER_ID = "userId";
    public static final String TIME_STAMP = "timeStamp";
    public static final String TIME_STAMP_LONG = "timeStampLong";
    public static final String FILTER_TYPE_IMAGE = "imageFilter";
    public static final String FILTER_TYPE_LIST = "listFilter";
    public static final String FILTER_TYPE = "filterType";
    public static final String IS_FILTER_TYPE_UPLOADED = "filterUploaded";
    public static final String COUNTRY_NAME = "countryName";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String USER_NAME_CONFIRMED = "userNameConfirmed";
    public static final String WATCH_TUTORIAL = "watchTutorial";
    public static final String TOKEN_TYPE = "tokenType";
    public static final String ACCEPTED_TERMS = "acceptedTerms";
    public static final String AUTO_OPEN_ALLOWED = "autoOpenAllowed";
    public static final String AUTO_OPEN_BLE_ENABLED = "autoOpenBleEnabled";
    public static final String AUTO_OPEN_BLE_NAME = "autoOpenBleName";
    /**
     * Built on the first from call; any Context passed later is ignored because the stored object
     * is reused.
     */
    private static Preferences mInstance;
    private SharedPreferences mPrefs = null;
    private final String KEY_USER_REGISTERED = "userRegistered";

    private Preferences(Context context) {
        // Uses the application context so the static singleton does not keep an Activity alive.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Preferences from(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }
        return mInstance;
    }

    public boolean didWatchTutorial() {
        return getBoolean(WATCH_TUTORIAL);
    }

    /**
     * An absent key yields an empty string rather than null; use the two-argument overload to
     * choose another default.
     */
    public String getString(String key) {
        return mPrefs.getString(key, "");
    }

    /**
     * Stores the given value as is, so passing false makes didWatchTutorial return false again.
     */
    public void resetWatchTutorial(boolean watch) {
        setBoolean(WATCH_TUTORIAL, watch);
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    /**
     * Removes every key, registration and accepted-terms flags included; clearCache below does
     * exactly the same.
     */
    public void clear() {
        mPrefs.edit().clear().apply();
    }

    public void clearCache() {
        mPrefs.edit().clear().apply();
    }

    /**
     * After removal the key is absent, so isPrefExist returns false and the getters return their
     * defaults.
     */
    public void clearPref(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public boolean didUserAcceptedTerms() {
        return mPrefs.getBoolean(ACCEPTED_TERMS, false);
    }

    /**
     * The map comes from SharedPreferences.getAll and should be treated as read-only.
     */
    public Map<String, ?> getAllPrefs() {
        return mPrefs.getAll();
    }

    public String getAutoOpenBleName() {
        return mPrefs.getString(AUTO_OPEN_BLE_NAME, "None");
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    /**
     * Boxes the stored int, so the result is never null; like the other typed getters it throws
     * ClassCastException if the key holds a value of another type.
     */
    public Integer getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public Long getLong(String key) {
        return mPrefs.getLong(key, 0);
    }

    /**
     * Defaults to true, so auto-open counts as allowed until setIsAutoOpenAllowed(false) is
     * stored.
     */
    public boolean isAutoOpenAllowed() {
        return mPrefs.getBoolean(AUTO_OPEN_ALLOWED, true);
    }

    public boolean isAutoOpenBleEnabled() {
        return mPrefs.getBoolean(AUTO_OPEN_BLE_ENABLED, false);
    }

    public boolean isPlayServicesInstalled() {
        return mPrefs.getBoolean(IS_PLAY_SERVICES_INSTALLED, false);
    }

    public boolean isPrefExist(String prefName) {
        return mPrefs.contains(prefName);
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

    public void setAutoOpenBleEnabled(boolean isEnable) {
        mPrefs.edit().putBoolean(AUTO_OPEN_BLE_ENABLED, isEnable).apply();
    }

    public void setAutoOpenBleName(String name) {
        mPrefs.edit().putString(AUTO_OPEN_BLE_NAME, name).apply();
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void setDidUserAcceptedTerms(boolean didAccept) {
        mPrefs.edit().putBoolean(ACCEPTED_TERMS, didAccept).apply();
    }

    /**
     * value is unboxed for putInt, so a null argument throws NullPointerException; setLong behaves
     * the same.
     */
    public void setInt(String key, Integer value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void setIsAutoOpenAllowed(boolean autoOpenAllowed) {
        mPrefs.edit().putBoolean(AUTO_OPEN_ALLOWED, autoOpenAllowed).apply();
    }

    public void setLong(String key, Long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void setPlayServicesInstalled(boolean playServicesInstalled) {
        mPrefs.edit().putBoolean(IS_PLAY_SERVICES_INSTALLED, playServicesInstalled).apply();
    }

    /**
     * One-way: only sets the flag to true, and clear or clearPref is needed to reset it;
     * setUserNameConfirmed works the same way.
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

    public void setUserRegistered(boolean isUserRegistered) {
        mPrefs.edit().putBoolean(KEY_USER_REGISTERED, isUserRegistered).apply();
    }
}
