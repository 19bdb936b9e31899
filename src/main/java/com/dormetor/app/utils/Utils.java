package com.dormetor.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.app.implementations.PalSpNumOfVpDevices;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.app.widget.PalWidget;
import com.dormetor.app.widget.PalWidgetLarge;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.Device;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * App-wide static helpers: serial-kind rules, icons and colours, small preference stores, MQTT
 * set-up and UI-thread helpers. Rules already held by SharedUtils are delegated to it.
 *
 * Serial kinds, by the prefixes the code tests (case-insensitive): "bt" Bluetooth gate, "3g"/"rd"
 * or "4g" + 3 characters + '1' network (3G) gate, "4g" + 3 digits + '2' 4G gate with Bluetooth,
 * "park" licence-plate (LPR) gate, "vp" video intercom. A ":2" suffix names a device's second relay.
 */
public class Utils {

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    // SharedPreferences files and keys used only through this class
    private static final String GATE_WIDGETS_PREFS = "GateWidgets";
    private static final String OFFLINE_COUNTER_KEY = "offlineConnectionCounter";
    private static final String BLUETOOTH_OPEN_FROM_WIDGET_KEY = "bluetoothOpenFromWidget";
    private static final String BLUETOOTH_SCAN_EXTERNALLY_KEY = "bluetoothScanExternally";
    // Asset holding the country table: a JSON array of {country, countryCode, iso, mcc}
    private static final String COUNTRIES_ASSET = "countries.json";

    //region Serial kinds

    public static String deviceIdNormalizer(String id) {
        return SharedUtils.deviceIdNormalizer(id);
    }

    public static boolean isInSecondRelaySetting(String id) {
        return SharedUtils.isInSecondRelaySetting(id);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return SharedUtils.hexStringToByteArray(hex);
    }

    /**
     * Bluetooth gates: serials starting with "bt" (the rows turnBluetoothGatesOffline selects).
     */
    public static boolean isBtBySerial(String serial) {
        return serial.toLowerCase().startsWith("bt");
    }

    /**
     * Licence-plate gates: serials starting with "park" (addGates and the LPR filter).
     */
    public static boolean isLprBySerial(String serial) {
        return serial.toLowerCase().startsWith("park");
    }

    /**
     * Video intercoms: serials starting with "vp" (the VP filter and getAllVpDevices).
     */
    public static boolean isVpBySerial(String serial) {
        return serial.toLowerCase().startsWith("vp");
    }

    /**
     * Every kind but LPR has a second relay (CheckUpdates stores a ":2" row for types 0, 1, 3 and
     * 4, and one row for type 2). A prefix test, so the first three characters are enough.
     */
    public static boolean doesTwoRelayDevice(String serial) {
        String s = serial.toLowerCase();
        return s.startsWith("bt") || s.startsWith("3g") || s.startsWith("rd") || s.startsWith("4g") || s.startsWith("vp");
    }

    /**
     * Devices opened through the server: 3G gates and 4G gates with Bluetooth.
     */
    public static boolean isNetworkBasedDeviceBySerial(String serial) {
        return SharedUtils.is3gGateBySerial(serial) || SharedUtils.is4gBtBySerial(serial);
    }

    public static boolean isNetworkBasedDevice(Device device) {
        return isNetworkBasedDeviceBySerial(device.getId());
    }

    public static boolean deviceSupportsBt(Device device) {
        return isBtBySerial(device.getId());
    }

    public static boolean is4gBtDevice(Device device) {
        return SharedUtils.is4gBtBySerial(device.getId());
    }

    public static boolean deviceConfiguredLocalOnly(Device device) {
        return device.getLocalOnly() != null && device.getLocalOnly();
    }

    /**
     * 0 network (3G) gate, 1 Bluetooth gate, 2 LPR gate, 3 video intercom, 4 4G gate with
     * Bluetooth, -1 unknown. Checked in the order GatesAdapter uses.
     */
    public static int getDeviceType(Device device) {
        String id = device.getId();
        if (deviceSupportsBt(device))
            return 1;
        if (is4gBtDevice(device))
            return 4;
        if (SharedUtils.is3gGateBySerial(id))
            return 0;
        if (isLprBySerial(id))
            return 2;
        if (isVpBySerial(id))
            return 3;
        return -1;
    }
    //endregion

    //region Icons and colours

    /**
     * Default icon and colour of a device kind, from SharedConstants.
     */
    public static Pair<String, String> getDefaultIconAndColor(String serial) {
        if (isBtBySerial(serial))
            return new Pair<>(SharedConstants.GATE_BT_DEFAULT_ICON, SharedConstants.GATE_BT_DEFAULT_COLOR);
        if (isLprBySerial(serial))
            return new Pair<>(SharedConstants.GATE_LPR_DEFAULT_ICON, SharedConstants.GATE_LPR_DEFAULT_COLOR);
        if (isVpBySerial(serial))
            return new Pair<>(SharedConstants.GATE_VP_DEFAULT_ICON, SharedConstants.GATE_VP_DEFAULT_COLOR);
        if (isNetworkBasedDeviceBySerial(serial))
            return new Pair<>(SharedConstants.GATE_3G_DEFAULT_ICON, SharedConstants.GATE_3G_DEFAULT_COLOR);
        return new Pair<>(SharedConstants.GATE_3G_DEFAULT_ICON, SharedConstants.GATE_DEFAULT_COLOR);
    }

    public static Pair<String, String> getDefaultIconAndColor(Device device) {
        return getDefaultIconAndColor(device.getId());
    }

    public static String getDeviceColorFromDeviceId(String serial) {
        return getDefaultIconAndColor(serial).second;
    }

    /**
     * Icon drawable (first) and background drawable (second) for a serial being typed in the
     * add-device steps. The background is "ic_circle_" + the colour name of the kind's default
     * colour; null when there is no such drawable, so the caller shows its default.
     */
    public static Pair<Integer, Integer> getNewDeviceIconAndColor(String serial) {
        Pair<String, String> defaults = getDefaultIconAndColor(serial);
        Context context = com.dormetor.app.MainApplication.applicationContext;
        int background = context.getResources().getIdentifier("ic_circle_" + SharedUtils.getColor(defaults.second), "drawable", context.getPackageName());
        return new Pair<>(SharedUtils.getGateDrawable(defaults.first), background != 0 ? background : null);
    }

    /**
     * Icon drawable and colour string of the relay the id names. The icon is null when none is
     * stored; the colour null when empty.
     */
    public static Pair<Integer, String> getIconAndColor(Device device) {
        boolean second = isInSecondRelaySetting(device.getId());
        String icon = second ? device.getOutput2Icon() : device.getOutput1Icon();
        String color = second ? device.getOutput2Color() : device.getOutput1Color();
        return new Pair<>(TextUtils.isEmpty(icon) ? null : SharedUtils.getGateDrawable(icon), TextUtils.isEmpty(color) ? null : color);
    }

    /**
     * The R.color id of a gate colour string, by SharedUtils.getColor's name ("gate_blue" ...).
     */
    public static int getColorResource(Context context, String color) {
        return context.getResources().getIdentifier(SharedUtils.getColor(color), "color", context.getPackageName());
    }

    public static CharSequence getNotificationActionText(Context context, String text, @ColorRes int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap stringImageToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Largest power of two not above the ratio, at least 1: 4.0 gives 4, 3.9 gives 2.
     */
    public static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        return k == 0 ? 1 : k;
    }
    //endregion

    //region Texts for logs and history

    /**
     * Name of a load/open status for log lines.
     */
    public static String getLoadString(Integer status) {
        if (status == null)
            return "null";
        switch (status) {
            case 0: return "IDLE";
            case 1: return "LOADING";
            case 2: return "EMPTY";
            case 3: return "SUCCESS";
            case 4: return "FAILED";
            case 6: return "CANCELLED";
            case 7: return "LATCHED";
            case 8: return "GROUP_VIOLATION";
            case 9: return "PARK_IS_FULL";
            case 10: return "LOG_NOT_EXIST";
            case 11: return "OPERATION_FAILED";
            case 12: return "TIMER_EVENT";
            default: return "UNKNOWN(" + status + ")";
        }
    }

    /**
     * Translation key of a history reason code: "log_reason_" + the code.
     */
    public static String getLogReasonString(int reason) {
        return "log_reason_" + reason;
    }

    /**
     * Translation key of a history open type: "log_type_" + the type; type 2 from a serial starting
     * with "9" is a car ("log_type_2_car"), as the history icon shows.
     */
    public static String getLogTypeString(int type, String sn) {
        if (type == 2 && sn != null && sn.startsWith("9"))
            return "log_type_2_car";
        return "log_type_" + type;
    }

    public static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL: return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE: return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL: return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION: return "MODE_IN_COMMUNICATION";
            case AudioManager.MODE_CALL_SCREENING: return "MODE_CALL_SCREENING";
            default: return "MODE_UNKNOWN(" + mode + ")";
        }
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null)
            return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void printStringArr(ArrayList<String> strings) {
        Timber.d(Arrays.toString(strings.toArray()));
    }

    /**
     * A reply status is accepted when it is "ok", the success value of ConnectionManager.
     */
    public static boolean status(Object status) {
        return "ok".equals(status);
    }
    //endregion

    //region Dates and device hash

    /**
     * Whole days from now to a validUntil date (its leading yyyy-MM-dd), rounded up; past dates
     * give 0 or less.
     */
    public static int getNumberOfDaysToDate(String validUntil) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(validUntil);
            long diff = date.getTime() - System.currentTimeMillis();
            return (int) Math.ceil(diff / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Bit mask of a row's lock and latch state for the devices hash: 1 output 1 disabled, 2 output
     * 2 disabled, 4 output 1 latched, 8 output 2 latched; null counts as false.
     */
    public static Integer getDeviceHashExtraInfo(Boolean output1Disabled, Boolean output2Disabled, Boolean output1LatchStatus, Boolean output2LatchStatus) {
        int extra = 0;
        if (Boolean.TRUE.equals(output1Disabled)) extra |= 1;
        if (Boolean.TRUE.equals(output2Disabled)) extra |= 2;
        if (Boolean.TRUE.equals(output1LatchStatus)) extra |= 4;
        if (Boolean.TRUE.equals(output2LatchStatus)) extra |= 8;
        return extra;
    }

    public static byte[] convertLittleToBigEndian(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
            out[i] = in[in.length - 1 - i];
        return out;
    }
    //endregion

    //region Countries

    /**
     * The country table from the countries asset, with an entry named customLabel (no code) last,
     * for a prefix typed by hand.
     */
    public static ArrayList<CountryDetails> getCountryList(Context context, String customLabel) {
        String json = SharedUtils.loadJSONFromAsset(COUNTRIES_ASSET, context);
        ArrayList<CountryDetails> countries = json == null ? new ArrayList<>()
                : new Gson().fromJson(json, new TypeToken<ArrayList<CountryDetails>>() {}.getType());
        CountryDetails custom = new CountryDetails();
        custom.country = customLabel;
        custom.countryCode = "";
        custom.iso = "";
        custom.mcc = "";
        countries.add(custom);
        return countries;
    }

    /**
     * The country of the SIM: by its mobile country code, else by its ISO code, else by the
     * locale's country; the first entry when none matches.
     */
    public static CountryDetails detectCountryCode(Context context) {
        List<CountryDetails> countries = getCountryList(context, "");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        if (operator != null && operator.length() >= 3) {
            String mcc = operator.substring(0, 3);
            for (CountryDetails c : countries)
                if (mcc.equals(c.getMcc()))
                    return c;
        }
        String iso = !TextUtils.isEmpty(tm.getSimCountryIso()) ? tm.getSimCountryIso() : Locale.getDefault().getCountry();
        for (CountryDetails c : countries)
            if (iso.equalsIgnoreCase(c.getIso()))
                return c;
        return countries.get(0);
    }

    public static boolean isSimPresent(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }
    //endregion

    //region Tokens and MQTT

    public static boolean isPrimaryToken(Integer tokenType) {
        return Integer.valueOf(SharedConstants.DeviceLinkSecondaryNumber.PRIMARY).equals(tokenType);
    }

    public static String getUserSessionToken(Context context, Integer tokenType) {
        return SharedUtils.getToken(context, tokenType);
    }

    /**
     * The MQTT identity: the user id for the primary phone; a linked phone adds "_" and its token
     * type, so the phones sharing one account stay apart.
     */
    public static String getMqttServerUserId(String userId, Context context) {
        Integer tokenType = SharedUtils.getTokenType(context);
        return isPrimaryToken(tokenType) ? userId : userId + "_" + tokenType;
    }

    /**
     * Every endpoint X listens on d/X/...: the topics PalMqttSignaling.sendMessage publishes to a
     * peer (p2p, sdp, callOffer), here for this user's MQTT id.
     */
    public static HashSet<String> getTopics(String mqttUserId) {
        HashSet<String> topics = new HashSet<>();
        topics.add("d/" + mqttUserId + "/p2p");
        topics.add("d/" + mqttUserId + "/sdp");
        topics.add("d/" + mqttUserId + "/callOffer");
        return topics;
    }

    /**
     * Configures PalMqttSignaling and asks it to go online; onReady (may be null) runs when the
     * state change completes. Host and port come from the one server setting: the code's MQTT
     * host with port 443, or the dormetor.server origin with its port + 1 (the broker's
     * WebSocket).
     */
    public static PalMqttSignaling initMqtt(String userId, Context context, Runnable onReady) {
        String mqttUserId = getMqttServerUserId(userId, context);
        Uri server = Uri.parse(SharedConstants.serverUrl("https://" + SharedConstants.MQTT_SERVER_NAME + "/"));
        PalMqttSignaling.setClientId(mqttUserId);
        PalMqttSignaling.setUserId(mqttUserId);
        PalMqttSignaling.setServerName(server.getHost());
        PalMqttSignaling.setPort(server.getPort() == -1 ? SharedConstants.MQTT_SERVER_PORT : String.valueOf(server.getPort() + 1));
        PalMqttSignaling.setUserName(SharedConstants.MQTT_USER_NAME);
        PalMqttSignaling.setPassword(SharedUtils.getToken(context, SharedUtils.getTokenType(context)).getBytes(StandardCharsets.UTF_8));
        PalMqttSignaling.setTopics(getTopics(mqttUserId));
        PalMqttSignaling signaling = PalMqttSignaling.getInstance();
        signaling.setState(PalMqttSignaling.DeviceState.ONLINE, succeeded -> {
            if (onReady != null)
                onReady.run();
        });
        return signaling;
    }

    public static void installSupportForTLS(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(SharedConstants.FirebaseCrashlyticsReason.TLS_INSTALL);
            FirebaseCrashlytics.getInstance().log(SharedConstants.FirebaseCrashlyticsMessage.TLS_INSTALLATION_FAILED);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region Widgets

    public static int getGateWidgetFromSp(Context context, String gateId) {
        return context.getSharedPreferences(GATE_WIDGETS_PREFS, Context.MODE_PRIVATE).getInt(gateId, -1);
    }

    public static void setGateWidgetToSp(Context context, String gateId, int widgetId) {
        context.getSharedPreferences(GATE_WIDGETS_PREFS, Context.MODE_PRIVATE).edit().putInt(gateId, widgetId).apply();
    }

    public static void deleteGateWidgetFromSp(Context context, String gateId) {
        context.getSharedPreferences(GATE_WIDGETS_PREFS, Context.MODE_PRIVATE).edit().remove(gateId).apply();
    }

    public static void updateAllWidgets(Context context) {
        updateAllWidgetsExceptCurrent(context, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public static void updateAllWidgetsExceptCurrent(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : new Class<?>[]{PalWidget.class, PalWidgetLarge.class}) {
            for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, provider))) {
                if (id != appWidgetId)
                    PalWidget.updateAppWidget(context, appWidgetManager, id);
            }
        }
    }
    //endregion

    //region Offline opens and Bluetooth flags

    public static int getOfflineConnectionCounter(SharedPreferences noConnectionPrefs) {
        return noConnectionPrefs.getInt(OFFLINE_COUNTER_KEY, 0);
    }

    public static void updateOfflineOpenCounter(SharedPreferences noConnectionPrefs) {
        noConnectionPrefs.edit().putInt(OFFLINE_COUNTER_KEY, getOfflineConnectionCounter(noConnectionPrefs) + 1).apply();
    }

    public static void saveOfflineConnectionCounterWithReset(SharedPreferences noConnectionPrefs, boolean reset) {
        noConnectionPrefs.edit().putInt(OFFLINE_COUNTER_KEY, reset ? 0 : getOfflineConnectionCounter(noConnectionPrefs)).apply();
    }

    /**
     * Whether the next Bluetooth open result goes to BLEManager's widget listener rather than to
     * the gates screen.
     */
    public static void setBluetoothOpenFromWidget(Context context, boolean fromWidget) {
        Preferences.from(context).setBoolean(BLUETOOTH_OPEN_FROM_WIDGET_KEY, fromWidget);
    }

    public static boolean isBluetoothOpenFromWidget(Context context) {
        return Preferences.from(context).getBoolean(BLUETOOTH_OPEN_FROM_WIDGET_KEY);
    }

    /**
     * Whether a scan started for the widget or the car screen, which scans only for gates.
     */
    public static void setBluetoothScanExternally(Context context, boolean externally) {
        Preferences.from(context).setBoolean(BLUETOOTH_SCAN_EXTERNALLY_KEY, externally);
    }

    public static boolean isBluetoothScanExternally(Context context) {
        return Preferences.from(context).getBoolean(BLUETOOTH_SCAN_EXTERNALLY_KEY);
    }

    /**
     * After the database is recreated its rows are gone, so the device counters that addGate
     * raised start again from 0. Gate indexes and widget links stay, so rows added again keep
     * them.
     */
    public static void reloadDatabaseOperations(Context context) {
        new PalSpNumOfBluetoothDevices(context).reset();
        new PalSpNumOfVpDevices(context).reset();
    }
    //endregion

    //region Activities, services and threads

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openApplicationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceAlive(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName()))
                    return true;
            }
        }
        return false;
    }

    public static void runOnUIThread(Runnable runnable) {
        sUiHandler.post(runnable);
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        sUiHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        sUiHandler.removeCallbacks(runnable);
    }
    //endregion
}
