/*
 * Static helpers for device identifiers, hex conversion, gate tokens, gate icon resources and
 * locale lookup. Gate type keys such as "gate" or "bollard" map to drawables in getGateDrawable
 * and back in getGateString. getGateAutoDrawable also appends a colour name from getColor to pick
 * a coloured variant by resource name. getToken decodes a hex key with hexStringToByteArray,
 * passes it with the adjusted time to the native call, and hex-encodes the result with
 * intToHexString.
 */
package com.dormetor.shared;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {

    public static String deviceIdNormalizer(final String deviceIdentification) {
        String result;

        if (deviceIdentification == null)
            return null;

        int portDelimiterIndex = deviceIdentification.indexOf(":");
        if (portDelimiterIndex > 0) {
            result = deviceIdentification.substring(0, portDelimiterIndex);
        } else {
            result = deviceIdentification;
        }

        return result;
    }

    public static boolean is3gGateBySerial(String serialNumber) {
        // The prefix check ignores case, so "RD123" and "4g-01" both match, and a null serial
        // throws.
        return serialNumber.toLowerCase().startsWith("3g") || serialNumber.toLowerCase().startsWith("rd")
                || serialNumber.toLowerCase().startsWith("4g");
    }

    /**
     * Each pair of characters forms one byte, high nibble first, so "0aff" gives {10, -1}. The
     * length must be even, because an odd length makes charAt(i + 1) throw on the last character.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Each element prints as at least two uppercase hex digits, so {10, 255} gives "0AFF". Values
     * above 255 print more digits and negative values print eight, so the output has two
     * characters per element only for values 0 to 255.
     */
    public static String intToHexString(int[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int bt : bytes) {
            sb.append(String.format("%02X", bt));
        }

        return sb.toString();
    }

    public static String getToken(String systemTimeOffsetSeconds, Integer updatedTime, String gateKey, Long deviceTimeOffset) {
        // Current Unix time in seconds, shifted by the device offset. A null deviceTimeOffset
        // throws on unboxing.
        long time = (System.currentTimeMillis() / 1000L) + deviceTimeOffset;

        long systemOffset;

        // An empty string means no system offset. Any other text must parse as a long, or
        // parseLong throws.
        if(!systemTimeOffsetSeconds.equals(""))
            systemOffset = Long.parseLong(systemTimeOffsetSeconds);
        else
            systemOffset = 0;

        return Utils.intToHexString(FaceDetectNative.getInstance().getFacialLandmarks(Utils.hexStringToByteArray(gateKey), time, systemOffset, updatedTime));
    }

    public static boolean isInSecondRelaySetting(String serialNumber) {
        // This matches the ":2" suffix that deviceIdNormalizer strips, so it has to be given the
        // raw identifier, not the normalized one.
        return serialNumber.endsWith(":2");
    }

    public static int getGateAutoDrawable(Context context, String gateAutoString, String color) {
        // Unknown keys fall to the default and resolve like "barrier". Each name joins the key's
        // icon prefix with getColor, so "gate" with "#67bb43" looks up "ic_gate_36dp_gate_green".
        // getIdentifier returns 0 when no drawable has that name, and only "key" ignores the
        // colour.
        switch (gateAutoString) {
            default:
                return context.getResources().getIdentifier("ic_barrier_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "key":
                return R.drawable.ic_key_36dp;
            case "barrier":
                return context.getResources().getIdentifier("ic_barrier_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "gate":
                return context.getResources().getIdentifier("ic_gate_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "doorknob":
                return context.getResources().getIdentifier("ic_doorknob_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "garage":
                return context.getResources().getIdentifier("ic_garage_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "home":
                return context.getResources().getIdentifier("ic_home_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "intercom":
                return context.getResources().getIdentifier("ic_intercom_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "door":
                return context.getResources().getIdentifier("ic_open_exit_door_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "remote_control":
                return context.getResources().getIdentifier("ic_remote_control_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "door_alt":
                return context.getResources().getIdentifier("ic_baseline_sensor_door_36_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "security_gate":
                return context.getResources().getIdentifier("ic_security_gate_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
            case "bollard":
                return context.getResources().getIdentifier("ic_bollard_36dp_" + Utils.getColor(color), "drawable", context.getPackageName());
        }
    }

    public static int getGateDrawable(String gateAutoString) {
        // Uses the same twelve keys as getGateAutoDrawable but without colour. Unknown keys give
        // the barrier icon, and a null key throws.
        switch (gateAutoString) {
            default:
                return R.drawable.ic_barrier_36dp;
            case "key":
                return R.drawable.ic_key_36dp;
            case "barrier":
                return R.drawable.ic_barrier_36dp;
            case "gate":
                return R.drawable.ic_gate_36dp;
            case "doorknob":
                return R.drawable.ic_doorknob_36dp;
            case "garage":
                return R.drawable.ic_garage_36dp;
            case "home":
                return R.drawable.ic_home_36dp;
            case "intercom":
                return R.drawable.ic_intercom_36dp;
            case "door":
                return R.drawable.ic_open_exit_door_36dp;
            case "remote_control":
                return R.drawable.ic_remote_control_36dp;
            case "door_alt":
                return R.drawable.ic_baseline_sensor_door_36;
            case "security_gate":
                return R.drawable.ic_security_gate_36dp;
            case "bollard":
                return R.drawable.ic_bollard_36dp;
        }
    }

    public static String getGateString(int drawable) {
        // Inverse of getGateDrawable: for each of the twelve keys,
        // getGateString(getGateDrawable(key)) returns the key. Any other id falls back to
        // "barrier".
        if( drawable == R.drawable.ic_key_36dp ) {
            return "key";
        } else if (drawable == R.drawable.ic_barrier_36dp) {
            return "barrier";
        } else if (drawable == R.drawable.ic_gate_36dp) {
            return "gate";
        } else if (drawable == R.drawable.ic_doorknob_36dp) {
            return "doorknob";
        } else if (drawable == R.drawable.ic_garage_36dp) {
            return "garage";
        } else if (drawable == R.drawable.ic_home_36dp) {
            return "home";
        } else if (drawable == R.drawable.ic_intercom_36dp) {
            return "intercom";
        } else if (drawable == R.drawable.ic_open_exit_door_36dp) {
            return "door";
        } else if (drawable == R.drawable.ic_remote_control_36dp) {
            return "remote_control";
        } else if (drawable == R.drawable.ic_baseline_sensor_door_36) {
            return "door_alt";
        } else if (drawable == R.drawable.ic_security_gate_36dp) {
            return "security_gate";
        } else if (drawable == R.drawable.ic_bollard_36dp) {
            return "bollard";
        }

        return "barrier";
    }

    public static String getColor(String color)
    {
        try {
            // Matching is by case-sensitive suffix, so a leading "#" is ignored, but "#67BB43"
            // misses every branch and yields "gate_blue".
            if( color.endsWith( "4182b6" ) ) {
                return "gate_blue";
            } else if( color.endsWith( "4149b6" ) ) {
                return "gate_blue_alt";
            } else if( color.endsWith( "f2a63a" ) ) {
                return "gate_cream";
            } else if( color.endsWith( "67bb43" ) ) {
                return "gate_green";
            } else if( color.endsWith( "41b691" ) ) {
                return "gate_green_alt";
            } else if( color.endsWith( "d1694a" ) ) {
                return "gate_orange";
            } else if( color.endsWith( "7641b6" ) ) {
                return "gate_purple";
            } else if( color.endsWith( "b741a7" ) ) {
                return "gate_purple_alt";
            } else if( color.endsWith( "c54657" ) ) {
                return "gate_red";
            } else if( color.endsWith( "55bacf" ) ) {
                return "gate_turquoise";
            } else if( color.endsWith( "b8c847" ) ) {
                return "gate_yellow";
            } else if( color.endsWith( "ded447" ) ) {
                return "gate_yellow_confetti";
            } else if( color.endsWith( "de6947" ) ) {
                return "gate_red_jelly";
            }
        } catch (IllegalArgumentException exception) {
            // fall back to the default color
        }

        // Unmatched colours and the exception path both resolve to "gate_blue", the same name the
        // first branch returns.
        return "gate_blue";
    }

    public static String loadJSONFromAsset(String path, Context context)
    {
        String json;
        try {
            // Reads the whole asset into one buffer sized by available() and decodes it as UTF-8.
            // An IOException from open or read yields null instead of throwing.
            InputStream is = context.getAssets().open(path);
            int size;
            size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String( buffer, "UTF-8");
        } catch (IOException e) {
            json = null;
        }

        return json;
    }

    public static Locale getCurrentLocale(Context context){
        // From API 24 the first entry of the configured locale list is used; older versions read
        // the single locale field.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }
}
