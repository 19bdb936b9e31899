/*
 * Collects a snapshot of device and app facts as a string map, stores it in the private
 * "AppVersion" preferences, and reports whether a fresh snapshot differs from the stored one.
 * getUserInfoParameters builds the live map, and saveInfoToUserParams builds it and writes it.
 * getSavedInfoParameters reads the stored copy back in the same shape, and userParamsDidChange
 * compares the two key by key. The twelve keys must stay identical in all four methods, and the
 * three integer keys (osVer, versionCode, dbVersion) are written with putInt and read with getInt.
 */
package com.dormetor.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dormetor.shared.TranslationManager;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UploadUserInfoManager {
    private final Context mContext;

    public UploadUserInfoManager(Context context) {
        mContext = context;
    }

    /**
     * Scales the display density factor by the 160 dpi baseline and truncates toward zero, so a
     * factor of 2.75 gives 440.
     */
    private int getDisplayDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Calculate the density in dpi
        return (int) (160f * metrics.density);
    }

    /**
     * Height comes before width, joined by '*', so a 1080 by 2400 portrait screen gives
     * "2400*1080".
     */
    private String getDisplayResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Get screen resolution dimensions
        return metrics.heightPixels + "*" + metrics.widthPixels;
    }

    /**
     * Picks the largest power-of-1024 unit in which total memory exceeds 1 and formats it with at
     * most two decimals, so 6,000,000,000 bytes is 5.588 GiB, shown as "5.59 GB". The test is
     * strict: exactly 1,073,741,824 bytes equals 1, fails the GB branch and is shown as "1024 MB".
     */
    private String getMemorySizeHumanized() {
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        double availableMegs = mi.totalMem / 1048576.0;
        double availableGigs = mi.totalMem / 1073741824.0;
        double availableTB = mi.totalMem / 1099511627776.0;
        double KB = mi.totalMem / 1024.0;

        if (availableTB > 1) {
            return decimalFormat.format(availableTB).concat(" TB");
        } else if (availableGigs > 1) {
            return decimalFormat.format(availableGigs).concat(" GB");
        } else if (availableMegs > 1) {
            return decimalFormat.format(availableMegs).concat(" MB");
        } else if (KB > 1) {
            return decimalFormat.format(KB).concat(" KB");
        } else {
            return decimalFormat.format(mi.totalMem).concat(" Bytes");
        }

    }

    /**
     * Rebuilds the stored snapshot under the same keys, turning ints into strings so each value
     * compares directly with the live map. Missing string keys become "", missing osVer and
     * versionCode become "0", and a missing dbVersion becomes "1".
     */
    private Map<String, String> getSavedInfoParameters() {
        Map<String, String> infoParams = new HashMap<>();

        SharedPreferences appVersion = mContext.getSharedPreferences("AppVersion", Context.MODE_PRIVATE);
        infoParams.put("os", appVersion.getString("os", ""));
        infoParams.put("osVer", String.valueOf(appVersion.getInt("osVer", 0)));
        infoParams.put("model", appVersion.getString("model", ""));
        infoParams.put("ram", appVersion.getString("ram", ""));
        infoParams.put("SystemOnChip", appVersion.getString("SystemOnChip", ""));
        infoParams.put("screenSize", appVersion.getString("screenSize", ""));
        infoParams.put("screenDensity", appVersion.getString("screenDensity", ""));
        infoParams.put("versionName", appVersion.getString("versionName", ""));
        infoParams.put("versionCode", String.valueOf(appVersion.getInt("versionCode", 0)));
        infoParams.put("os_language", appVersion.getString("os_language", ""));
        infoParams.put("app_language", appVersion.getString("app_language", ""));
        infoParams.put("dbVersion", String.valueOf(appVersion.getInt("dbVersion", 1)));

        return infoParams;
    }

    /**
     * Builds the live snapshot from Build constants, system services, the default locale, the
     * translation manager and the database manager, with integers turned into strings by
     * String.valueOf.
     */
    public Map<String, String> getUserInfoParameters() {
        Map<String, String> infoParams = new HashMap<>();

        //System:
        infoParams.put("os", "android");
        infoParams.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
        infoParams.put("model", Build.MODEL);

        //RAM:
        infoParams.put("ram", getMemorySizeHumanized());

        //System on chip
        infoParams.put("SystemOnChip", Build.BOARD);

        //screen:
        infoParams.put("screenSize", getDisplayResolution());
        infoParams.put("screenDensity", String.valueOf(getDisplayDensity()));

        //app version name and code:
        infoParams.put("versionName", "1.5.082");
        // Both app version values are fixed literals, so they change only when this code changes.
        infoParams.put("versionCode", String.valueOf(344));

        //language:
        infoParams.put("os_language", Locale.getDefault().getDisplayLanguage());
        // The OS language is the default locale's language name as rendered for the current
        // display locale.
        infoParams.put("app_language", TranslationManager.getInstance(mContext).pullDefaultLanguage(mContext));

        //DB version:
        infoParams.put("dbVersion", String.valueOf(DataBaseManager.getInstance().getVersion()));

        return infoParams;
    }

    /**
     * Takes a fresh snapshot, writes it to the "AppVersion" preferences and returns that same map.
     * The three integer values are parsed back from strings built by String.valueOf, so parsing
     * succeeds. apply updates the in-memory preferences at once and writes to disk in the
     * background, so a following userParamsDidChange already sees the new values.
     */
    public Map<String, String> saveInfoToUserParams() {
        Map<String, String> infoParams = getUserInfoParameters();
        SharedPreferences appVersion = mContext.getSharedPreferences("AppVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appVersion.edit();
        editor.putString("os", infoParams.get("os"));
        editor.putString("model", infoParams.get("model"));
        editor.putString("ram", infoParams.get("ram"));
        editor.putString("SystemOnChip", infoParams.get("SystemOnChip"));
        editor.putString("screenSize", infoParams.get("screenSize"));
        editor.putString("screenDensity", infoParams.get("screenDensity"));
        editor.putString("versionName", infoParams.get("versionName"));
        editor.putString("os_language", infoParams.get("os_language"));
        editor.putString("app_language", infoParams.get("app_language"));
        editor.putInt("versionCode", Integer.parseInt(infoParams.get("versionCode")));
        editor.putInt("dbVersion", Integer.parseInt(infoParams.get("dbVersion")));
        editor.putInt("osVer", Integer.parseInt(infoParams.get("osVer")));
        editor.apply();
        return infoParams;
    }

    public Boolean userParamsDidChange() {
        Map<String, String> prevParams = getSavedInfoParameters();
        Map<String, String> currentParams = getUserInfoParameters();

        // Returns true if any one of the twelve values differs. Before anything is saved, the
        // stored os is "" against the live "android", so the result stays true until
        // saveInfoToUserParams has run.
        return !prevParams.get("os").equals(currentParams.get("os")) ||
                !prevParams.get("osVer").equals(currentParams.get("osVer")) ||
                !prevParams.get("model").equals(currentParams.get("model")) ||
                !prevParams.get("ram").equals(currentParams.get("ram")) ||
                !prevParams.get("SystemOnChip").equals(currentParams.get("SystemOnChip")) ||
                !prevParams.get("screenSize").equals(currentParams.get("screenSize")) ||
                !prevParams.get("screenDensity").equals(currentParams.get("screenDensity")) ||
                !prevParams.get("versionName").equals(currentParams.get("versionName")) ||
                !prevParams.get("versionCode").equals(currentParams.get("versionCode")) ||
                !prevParams.get("os_language").equals(currentParams.get("os_language")) ||
                !prevParams.get("app_language").equals(currentParams.get("app_language")) ||
                !prevParams.get("dbVersion").equals(currentParams.get("dbVersion"));

    }

}
