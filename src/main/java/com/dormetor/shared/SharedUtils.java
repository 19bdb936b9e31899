/*
 * Static helpers: building a hex token from session values and a native routine, classifying
 * device serials and ids, mapping gate icon keys to drawables and back, reading assets and finding
 * the current locale. For the token, the hex session token is turned into bytes with
 * hexStringToByteArray and passed with a time value and user id to FaceDetectNative, and the int
 * array it returns is hex-encoded with intToHexString. The icon helpers switch on the key strings
 * in SharedConstants; getGateString and getGateDrawable invert each other for the twelve keys they
 * both list. loadJSONFromAsset supplies the text that TranslationManager parses.
 */
package com.dormetor.shared;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SharedUtils {

    public static String getToken(Context context, Integer type) {
        // Integer division drops the milliseconds, leaving whole seconds since the epoch.
        long timeStampSecondOffset = System.currentTimeMillis() / 1000;
        long timeStampDelta = Preferences.from(context).getLong("timeStampLong");
        // The offset stored under timeStampLong shifts the device clock. For example,
        // 1,700,000,000 s with a delta of -30 gives the native call 1,699,999,970.
        long timeStampLong = timeStampDelta + timeStampSecondOffset;
        String sessionToken = Preferences.from(context).getString("sessionToken");
        // An empty stored id becomes 0. Any other text must parse as a decimal long, or
        // NumberFormatException escapes.
        long userId = Preferences.from(context).getString("userId").equals("") ? 0 : Long.parseLong(Preferences.from(context).getString("userId"));
        // The stored session token must be hex of even length for this conversion.
        byte[] sessionTokenBytes = SharedUtils.hexStringToByteArray(sessionToken);
        // The int array from the native call becomes one uppercase hex string, two digits per
        // value in 0 to 255.
        return intToHexString(FaceDetectNative.getInstance().getFacialLandmarks(sessionTokenBytes, timeStampLong, userId, type));
    }

    /**
     * The stored token type ("tokenType"): 0 after a phone registration, the server's "secondary"
     * value after linking this phone to another; 0 when nothing is stored.
     */
    public static Integer getTokenType(Context context) {
        return Preferences.from(context).getInt(Preferences.TOKEN_TYPE);
    }

    /**
     * Same computation as the Context overload, but every input comes from the caller. delta is
     * unboxed, so a null delta throws NullPointerException.
     */
    public static String getToken(String userId, Integer type, String sessionToken, Long delta) {
        long timeStampSecondOffset = System.currentTimeMillis() / 1000;
        long timeStampLong = timeStampSecondOffset + delta;
        byte[] sessionTokenBytes = SharedUtils.hexStringToByteArray(sessionToken);
        long userIdLong = userId.equals("") ? 0 : Long.parseLong(userId);
        return intToHexString(FaceDetectNative.getInstance().getFacialLandmarks(sessionTokenBytes, timeStampLong, userIdLong, type));
    }

    /**
     * Each int is written with %02X, so values 0 to 255 give exactly two uppercase digits and {10,
     * 255} becomes 0AFF. Larger values give more digits and negative ones give eight digits of
     * their two's complement form, so the output has two characters per element only when every
     * value fits in a byte.
     */
    public static String intToHexString(int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int j : array) {
            sb.append(String.format("%02X", j));
        }
        return sb.toString();
    }

    /**
     * The serial is lowercased first, so the test ignores case. It matches 4g, three digits and a
     * 1 (4G0071X qualifies), or anything starting with 3g or rd. A null serial throws
     * NullPointerException.
     */
    public static boolean is3gGateBySerial(String serial) {
        String serialRegex = "^[4][g][0-9][0-9][0-9][1].*";
        if (!(serial.toLowerCase().matches(serialRegex) || serial.toLowerCase().startsWith("3g") || serial.toLowerCase().startsWith("rd")))
            return false;
        return true;
    }

    /**
     * Same shape as is3gGateBySerial but with 2 as the sixth character, so 4g0072 matches here and
     * not there. No serial satisfies both tests.
     */
    public static boolean is4gBtBySerial(String serial) {
        String serialRegex = "^[4][g][0-9][0-9][0-9][2].*";
        if (!(serial.toLowerCase().matches(serialRegex)))
            return false;
        return true;
    }

    /**
     * Each pair of characters becomes one byte, high digit first: 0A1f gives {0x0A, 0x1F}. The
     * length must be even, because an odd length makes charAt(i + 1) throw; an empty string gives
     * an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Inverse of getGateDrawable, turning a drawable id back into its icon key. Any id not listed,
     * including 0, gives the barrier key, which is also getGateDrawable's default.
     */
    public static String getGateString(int gateDrawable) {
        if (gateDrawable == R.drawable.ic_key_36dp) {
            return SharedConstants.GATE_BT_DEFAULT_ICON;
        } else if (gateDrawable == R.drawable.ic_barrier_36dp) {
            return SharedConstants.GATE_3G_DEFAULT_ICON;
        } else if (gateDrawable == R.drawable.ic_gate_36dp) {
            // Same text as GATE_LPR_DEFAULT_ICON.
            return "gate";
        } else if (gateDrawable == R.drawable.ic_doorknob_36dp) {
            return SharedConstants.GATE_DOORKNOB;
        } else if (gateDrawable == R.drawable.ic_garage_36dp) {
            return SharedConstants.GATE_GARAGE;
        } else if (gateDrawable == R.drawable.ic_home_36dp) {
            return SharedConstants.GATE_HOME;
        } else if (gateDrawable == R.drawable.ic_intercom_36dp) {
            return SharedConstants.GATE_INTERCOM;
        } else if (gateDrawable == R.drawable.ic_open_exit_door_36dp) {
            return SharedConstants.GATE_DOOR;
        } else if (gateDrawable == R.drawable.ic_remote_control_36dp) {
            return SharedConstants.GATE_REMOTE_CONTROL;
        } else if (gateDrawable == R.drawable.ic_baseline_sensor_door_36) {
            return SharedConstants.GATE_DOOR_ALT;
        } else if (gateDrawable == R.drawable.ic_security_gate_36dp) {
            return SharedConstants.GATE_SECURITY_GATE;
        } else if (gateDrawable == R.drawable.ic_bollard_36dp) {
            return SharedConstants.GATE_BOLLARD;
        } else {
            return SharedConstants.GATE_3G_DEFAULT_ICON;
        }
    }

    /**
     * Unknown keys and the barrier key itself both give ic_barrier_36dp. A null key throws
     * NullPointerException from the String switch.
     */
    public static int getGateDrawable(String gateIconId) {
        switch (gateIconId) {
            case "gate":
                return R.drawable.ic_gate_36dp;
            case SharedConstants.GATE_DOORKNOB:
                return R.drawable.ic_doorknob_36dp;
            case SharedConstants.GATE_GARAGE:
                return R.drawable.ic_garage_36dp;
            case SharedConstants.GATE_HOME:
                return R.drawable.ic_home_36dp;
            case SharedConstants.GATE_INTERCOM:
                return R.drawable.ic_intercom_36dp;
            case SharedConstants.GATE_DOOR:
                return R.drawable.ic_open_exit_door_36dp;
            case SharedConstants.GATE_REMOTE_CONTROL:
                return R.drawable.ic_remote_control_36dp;
            case SharedConstants.GATE_DOOR_ALT:
                return R.drawable.ic_baseline_sensor_door_36;
            case SharedConstants.GATE_SECURITY_GATE:
                return R.drawable.ic_security_gate_36dp;
            case SharedConstants.GATE_BOLLARD:
                return R.drawable.ic_bollard_36dp;
            case SharedConstants.GATE_BT_DEFAULT_ICON:
                return R.drawable.ic_key_36dp;
            case SharedConstants.GATE_3G_DEFAULT_ICON:
            default:
                return R.drawable.ic_barrier_36dp;
        }
    }

    /**
     * True for ids such as abc:2; deviceIdNormalizer strips that suffix back to abc.
     */
    public static boolean isInSecondRelaySetting(String deviceId) {
        return deviceId.endsWith(":2");
    }

    /**
     * Exact, case-sensitive comparison, so Activated does not count. A null status throws
     * NullPointerException.
     */
    public static boolean isSimActivated(String activationStatus) {
        return activationStatus.equals("activated");
    }

    /**
     * Colored variant of getGateDrawable: the resource name is the icon's base name, an underscore
     * and getColor's name, so garage with #67bb43 looks up ic_garage_36dp_gate_green.
     * getIdentifier returns 0 when no drawable has that name, so callers must treat 0 as missing.
     */
    public static int getGateAutoDrawable(Context context, String iconId, String gateColor) {
        switch (iconId) {
            case "gate":
                return context.getResources().getIdentifier("ic_gate_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_DOORKNOB:
                return context.getResources().getIdentifier("ic_doorknob_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_GARAGE:
                return context.getResources().getIdentifier("ic_garage_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_HOME:
                return context.getResources().getIdentifier("ic_home_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_INTERCOM:
                return context.getResources().getIdentifier("ic_intercom_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_DOOR:
                return context.getResources().getIdentifier("ic_open_exit_door_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_REMOTE_CONTROL:
                return context.getResources().getIdentifier("ic_remote_control_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_DOOR_ALT:
                return context.getResources().getIdentifier("ic_baseline_sensor_door_36_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_SECURITY_GATE:
                return context.getResources().getIdentifier("ic_security_gate_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_BOLLARD:
                return context.getResources().getIdentifier("ic_bollard_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_BT_DEFAULT_ICON:
                return context.getResources().getIdentifier("ic_key_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
            case SharedConstants.GATE_3G_DEFAULT_ICON:
            default:
                return context.getResources().getIdentifier("ic_barrier_36dp_" + getColor(gateColor), "drawable", context.getPackageName());
        }
    }

    /**
     * Only the ending is compared, so #f2a63a and f2a63a both give gate_cream. Matching is
     * case-sensitive, so uppercase hex and any unlisted color give gate_blue. A null color is not
     * handled and throws.
     */
    public static String getColor(String gateColor) {
        try {
            if (gateColor.endsWith("4182b6")) {
                return "gate_blue";
            } else if (gateColor.endsWith("4149b6")) {
                return "gate_blue_alt";
            } else if (gateColor.endsWith("f2a63a")) {
                return "gate_cream";
            } else if (gateColor.endsWith("67bb43")) {
                return "gate_green";
            } else if (gateColor.endsWith("41b691")) {
                return "gate_green_alt";
            } else if (gateColor.endsWith("d1694a")) {
                return "gate_orange";
            } else if (gateColor.endsWith("7641b6")) {
                return "gate_purple";
            } else if (gateColor.endsWith("b741a7")) {
                return "gate_purple_alt";
            } else if (gateColor.endsWith("c54657")) {
                return "gate_red";
            } else if (gateColor.endsWith("55bacf")) {
                return "gate_turquoise";
            } else if (gateColor.endsWith("b8c847")) {
                return "gate_yellow";
            } else if (gateColor.endsWith("ded447")) {
                return "gate_yellow_confetti";
            } else if (gateColor.endsWith("de6947")) {
                return "gate_red_jelly";
            } else return "gate_blue";
        } catch (IllegalArgumentException e) {
            return "gate_blue";
        }
    }

    /**
     * From API 24 the configuration holds a list of locales ordered by preference, and the first
     * is used. Older releases have only the single locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Reads the asset in one call, with the buffer sized by available(), and decodes it as UTF-8.
     * Returns null when opening or reading throws IOException, so callers must check for null.
     */
    public static String loadJSONFromAsset(String fileName, Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            return null;
        }
        return json;
    }

    /**
     * Keeps the text before the first colon, so abc:2 gives abc. An id with no colon, or one
     * starting with a colon (index 0), is returned whole; null gives null.
     */
    public static String deviceIdNormalizer(String deviceId) {
        if (deviceId != null) {
            int index = deviceId.indexOf(":");
            if (index > 0) {
                return deviceId.substring(0, index);
            } else {
                return deviceId;
            }
        }
        return null;
    }

    // Looks up the methods around the first setState frame on the current stack.
    public static void printCallingFunctionName() {
        // Frame 0 is getStackTrace itself and higher indexes are further callers. So i + 1 is the
        // method that called setState and i + 3 is three calls further up. The bounds check skips
        // the lookup when the stack is too short, and the loop stops at the first setState frame.
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        for (int i = 0; i < sts.length; i++) {
            if ("setState".equals(sts[i].getMethodName())) {
                if (i + 3 < sts.length) {
                    String set_state = sts[i + 1].getMethodName();
                    String from = sts[i + 3].getMethodName();
                    break;
                }
            }
        }
    }

}
