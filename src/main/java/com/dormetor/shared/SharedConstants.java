/*
 * Holds the constant values the app passes around: string and int value sets grouped under
 * annotation types so that lint can check which value a parameter or field takes, plus gate icon
 * keys and colors, the base URL and MQTT connection values. Every annotation here has SOURCE
 * retention, so only the constant values reach compiled code and the annotations cost nothing at
 * runtime. The one method, serverUrl, lets a system property swap the scheme and host of any URL
 * built from these constants while keeping the path.
 */
package com.dormetor.shared;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SharedConstants {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            FirebaseCrashlyticsPhase.AUTO_OPEN,FirebaseCrashlyticsPhase.ENTRY_POINT,FirebaseCrashlyticsPhase.GENERAL,
            FirebaseCrashlyticsPhase.REGISTRATION,FirebaseCrashlyticsPhase.VP,FirebaseCrashlyticsPhase.API
    })
    public @interface FirebaseCrashlyticsPhase{
        // Fields declared in an annotation interface are implicitly public static final, so these
        // are compile-time constants that can also serve as switch case labels.
        String GENERAL                 = "general";
        String AUTO_OPEN               = "autoOpen";
        String REGISTRATION            = "registration";
        String VP                      = "vp";
        String ENTRY_POINT             = "entryPoint";
        String API                     = "api";
    }

    /**
     * Same lint-only check for reason tags. All ten constants below are listed in the array, and a
     * new one needs the same two edits.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            FirebaseCrashlyticsReason.BEACON_FAILURE,FirebaseCrashlyticsReason.TLS_INSTALL,FirebaseCrashlyticsReason.CHECK_TOKEN,
            FirebaseCrashlyticsReason.TIME_DELTA,FirebaseCrashlyticsReason.VERIFY_START, FirebaseCrashlyticsReason.NULL_FAILURE,
            FirebaseCrashlyticsReason.MQTT_FAILURE,FirebaseCrashlyticsReason.GOOGLE_TOKEN,FirebaseCrashlyticsReason.GOOGLE_PLAY_INSTALLATION,
            FirebaseCrashlyticsReason.RX_JAVA_ERROR
    })
    public @interface FirebaseCrashlyticsReason{
        String BEACON_FAILURE               = "beaconFailure";
        String TLS_INSTALL                  = "tlsInstallation";
        String CHECK_TOKEN                  = "checkToken";
        String TIME_DELTA                   = "timeDelta";
        String VERIFY_START                 = "verifyStart";
        String NULL_FAILURE                 = "nullFailure";
        String MQTT_FAILURE                 = "mqttFailure";
        String GOOGLE_TOKEN                 = "googleToken";
        String GOOGLE_PLAY_INSTALLATION     = "googlePlayInstallation";
        String RX_JAVA_ERROR                = "rxJavaError";
    }
    /**
     * Unlike the camelCase phase and reason keys, these values are full sentences with spaces and
     * capitals. All nineteen constants below appear in the array.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            FirebaseCrashlyticsMessage.CHECK_TOKEN_FAILED_401,FirebaseCrashlyticsMessage.GET_T1_N_FAILURE,FirebaseCrashlyticsMessage.GET_T2_FAILURE,
            FirebaseCrashlyticsMessage.GET_T3_FAILURE, FirebaseCrashlyticsMessage.CHECK_TOKEN_GENERAL_FAILURE,FirebaseCrashlyticsMessage.GET_TIMESTAMP_FAILURE,
            FirebaseCrashlyticsMessage.MQTT_CONNECT_FAILURE, FirebaseCrashlyticsMessage.MQTT_CONNECT_EXCEPTION, FirebaseCrashlyticsMessage.MQTT_DISCONNECT_FAILURE,
            FirebaseCrashlyticsMessage.MQTT_MSG_RECEIVE_EXCEPTION, FirebaseCrashlyticsMessage.MQTT_SUBSCRIBE_EXCEPTION,
            FirebaseCrashlyticsMessage.GOOGLE_TOKEN_RETRIEVE_ERROR,FirebaseCrashlyticsMessage.GOOGLE_TOKEN_UPLOAD_ERROR,
            FirebaseCrashlyticsMessage.GOOGLE_PLAY_INSTALLATION_SUCCESS,FirebaseCrashlyticsMessage.GOOGLE_PLAY_INSTALLATION_FAILED,
            FirebaseCrashlyticsMessage.EXCEPTION_OCCURRED,FirebaseCrashlyticsMessage.TIME_DELTA_FAIL, FirebaseCrashlyticsMessage.TIME_DELTA_LARGE,
            FirebaseCrashlyticsMessage.TLS_INSTALLATION_FAILED
    })
    public @interface FirebaseCrashlyticsMessage{
        String MQTT_CONNECT_FAILURE                 = "Failed to connect to MQTT";
        String MQTT_CONNECT_EXCEPTION               = "Got exception in MQTT";
        String MQTT_DISCONNECT_FAILURE              = "Failed to disconnect from MQTT";
        String MQTT_MSG_RECEIVE_EXCEPTION           = "Got exception while processing an incoming MQTT message";
        String MQTT_SUBSCRIBE_EXCEPTION             = "Got exception while MQTT subscribing";
        String CHECK_TOKEN_FAILED_401               = "Check Token Failed - 401";
        String CHECK_TOKEN_GENERAL_FAILURE          = "Check Token general failure";
        String GET_T1_N_FAILURE                     = "Get T1_N Failure";
        String GET_T2_FAILURE                       = "Get T2 Failure";
        String GET_T3_FAILURE                       = "Get T3 Failure";
        String GET_TIMESTAMP_FAILURE                = "Get TimeStamp Failure";
        String GOOGLE_TOKEN_RETRIEVE_ERROR          = "Failed to retrieve Google FCM token";
        String GOOGLE_TOKEN_UPLOAD_ERROR            = "Failed to upload Google FCM token";
        String GOOGLE_PLAY_INSTALLATION_SUCCESS     = "Google Services Installation Success";
        String GOOGLE_PLAY_INSTALLATION_FAILED      = "Google Services Installation Failed";
        String EXCEPTION_OCCURRED                   = "Exception occurred";
        String TIME_DELTA_FAIL                      = "Fail to get Time Delta";
        String TIME_DELTA_LARGE                     = "Large Time Delta";
        String TLS_INSTALLATION_FAILED              = "TLS Installation failed";
    }


    /**
     * The values are the app's own keys, not Android permission names of the form
     * android.permission.X. They cannot be handed to the platform's permission calls as they are.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {
            PalPermissions.PAL_PERMISSION_CALLS,PalPermissions.PAL_PERMISSION_GEO_LOCATION,
            PalPermissions.PAL_PERMISSION_CAMERA, PalPermissions.PAL_PERMISSION_CONTACTS,
            PalPermissions.PAL_PERMISSION_LOCATION,PalPermissions.PAL_PERMISSION_NOTIFICATIONS,
            PalPermissions.PAL_PERMISSION_BLE_SCAN_SDK_31
    })

    public @interface PalPermissions {
        String PAL_PERMISSION_CALLS                   = "palManageOwnCalls";
        String PAL_PERMISSION_GEO_LOCATION            = "palGeoLocation";
        String PAL_PERMISSION_CAMERA                  = "palCamera";
        String PAL_PERMISSION_CONTACTS                = "palContacts";
        String PAL_PERMISSION_LOCATION                = "palLocation";
        String PAL_PERMISSION_NOTIFICATIONS           = "palNotifications";
        String PAL_PERMISSION_BLE_SCAN_SDK_31         = "palBleScanSdk31";

    }

    /**
     * IntDef does for ints what StringDef does for strings. The eight codes run 0 to 7 with no
     * gaps or repeats, so a new status needs a fresh number and an entry in the array.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            GoogleAutoLoadStatus.DONE,GoogleAutoLoadStatus.LIMIT_REACHED,GoogleAutoLoadStatus.EMPTY,
            GoogleAutoLoadStatus.LOADING,GoogleAutoLoadStatus.NOT_PRIMARY,GoogleAutoLoadStatus.NOT_STARTED,
            GoogleAutoLoadStatus.NO_INTERNET,GoogleAutoLoadStatus.NOT_REGISTERED
    })
    public @interface GoogleAutoLoadStatus {
        int NOT_STARTED    = 0;
        int LOADING        = 1;
        int EMPTY          = 2;
        int DONE           = 3;
        int NOT_REGISTERED = 4;
        int NOT_PRIMARY    = 5;
        int LIMIT_REACHED  = 6;
        int NO_INTERNET    = 7;
    }
    /**
     * Pass this through serverUrl so the dormetor.server property can redirect it. It ends in a
     * slash, so paths appended to it must not start with one.
     */
    public static final String BASE_URL = "https://api.gate-service.example/v1/bt/";
    /**
     * Icon keys. getGateDrawable and getGateAutoDrawable switch on these exact lowercase strings
     * and getGateString returns them, so changing a value breaks the mapping for any id still
     * holding the old text.
     */
    public static final String GATE_HOME = "home";
    public static final String GATE_DOOR = "door";
    public static final String GATE_BOLLARD = "bollard";
    public static final String GATE_DOORKNOB = "doorknob";
    public static final String GATE_DOOR_ALT = "door_alt";
    public static final String GATE_INTERCOM = "intercom";
    public static final String GATE_SECURITY_GATE = "security_gate";
    public static final String GATE_REMOTE_CONTROL = "remote_control";
    public static final String GATE_GARAGE = "garage";
    /**
     * getColor matches only lowercase hex endings. This uppercase default therefore falls through
     * to gate_blue, while the lowercase BT, 3G, LPR and VP defaults below map to gate_cream,
     * gate_turquoise, gate_yellow_confetti and gate_red_jelly.
     */
    public static final String GATE_DEFAULT_COLOR = "#303F9F";
    public static final String GATE_LPR_DEFAULT_COLOR = "#ded447";
    /**
     * Same text as the literal "gate" case in getGateDrawable, which gives ic_gate_36dp.
     */
    public static final String GATE_LPR_DEFAULT_ICON = "gate";
    public static final String GATE_BT_DEFAULT_COLOR = "#f2a63a";
    public static final String GATE_BT_DEFAULT_ICON = "key";
    public static final String GATE_3G_DEFAULT_COLOR = "#55bacf";
    /**
     * Same text as the key that getGateDrawable and getGateString use as their fallback.
     */
    public static final String GATE_3G_DEFAULT_ICON = "barrier";
    /**
     * Same text as GATE_INTERCOM, so both resolve to the intercom drawable.
     */
    public static final String GATE_VP_DEFAULT_ICON = "intercom";
    public static final String GATE_VP_DEFAULT_COLOR = "#de6947";

    /**
     * Host and port are plain strings with no scheme. serverUrl's pattern needs "://", so it
     * returns MQTT_SERVER_NAME unchanged, and the port must be parsed wherever a number is needed.
     */
    public static final String MQTT_USER_NAME = "appUser";
    public static final String MQTT_SERVER_NAME = "api.gate-service.example";
    public static final String MQTT_SERVER_PORT = "443";

    /**
     * Lint-only int set. UNDEFINED is -1 so it cannot collide with the non-negative codes 0 to 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            DeviceLinkSecondaryNumber.PRIMARY,DeviceLinkSecondaryNumber.FIRST,
            DeviceLinkSecondaryNumber.SECOND, DeviceLinkSecondaryNumber.UNDEFINED
    })
    public @interface DeviceLinkSecondaryNumber {
        int PRIMARY    = 0;
        int FIRST      = 1;
        int SECOND     = 2;
        int UNDEFINED  = -1;
    }


    /**
     * The one setting for the server's address: the system property dormetor.server (an origin such
     * as http://127.0.0.1:8089) replaces the scheme and host of every URL the app calls; the MQTT
     * broker's WebSocket listens on the next port. Unset, each URL stays the code's own.
     */
    public static String serverUrl(String url) {
        // An empty property counts the same as an unset one, and the url is returned as given.
        String server = System.getProperty("dormetor.server");
        // The pattern needs a lowercase scheme and replaces everything up to the first slash after
        // "://", so host and port go and the path stays: BASE_URL becomes the property value
        // followed by /v1/bt/. A URL with an uppercase scheme or without "://" is returned
        // unchanged. replaceFirst treats the property as a replacement string, so a $ or backslash
        // in it has special meaning.
        return server == null || server.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

}
