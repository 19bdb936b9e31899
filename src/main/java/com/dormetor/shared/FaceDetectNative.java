/*
 * Bridges to the native library and holds a shared instance carrying a session id. The getInstance
 * variants create or replace that instance and make sure loadLib has run. getTimeForFace chains
 * two requests: it fetches a server timestamp for a phone number, turns it into a key with
 * getAnglesOfRotation and SharedUtils.intToHexString, then sends the key and session id through
 * boundingPolygon, whose outcome reaches the caller's Response directly.
 */
package com.dormetor.shared;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.data.types.responses.SimpleRes;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class FaceDetectNative {

    private static FaceDetectNative instance;
    /**
     * Set only by loadLib, not by the static initializer, so the first getInstance call always
     * goes through loadLib; a failed load leaves it false and the next getInstance tries again.
     */
    private static boolean sIsLibraryLoaded;
    private final String mSessionId;

    static {
        System.loadLibrary("native-lib");
    }

    private FaceDetectNative(String sessionId) {
        mSessionId = sessionId;
    }

    private FaceDetectNative() {
        mSessionId = "";
    }

    /**
     * Keeps whatever instance exists, including one made by getInstance(String) with its session
     * id; only when none exists does it create one with an empty session id.
     */
    public static FaceDetectNative getInstance() {
        if (instance == null) {
            instance = new FaceDetectNative();
        }
        if (isLibNotLoaded()) {
            loadLib();
        }
        return instance;
    }

    private static synchronized void loadLib() {
        if (!sIsLibraryLoaded) {
            try {
                System.loadLibrary("native-lib");
                sIsLibraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                e.getMessage();
                sIsLibraryLoaded = false;
            }
        }
    }

    /**
     * Always replaces the shared instance, so later no-argument getInstance calls return this one
     * and its session id.
     */
    public static FaceDetectNative getInstance(String sessionId) {
        instance = new FaceDetectNative(sessionId);
        if (isLibNotLoaded()) {
            loadLib();
        }
        return instance;
    }

    private static boolean isLibNotLoaded() {
        return !sIsLibraryLoaded;
    }

    public native void setPk(String pk);

    public native void setUser(String user);

    public native void startBox();

    public native int[] getT2(byte[] N);

    public native int[] getT3(byte[] I_YUV, byte[] T2_N);

    public native int[] getFacialLandmarks(byte[] YUV, long T1, long T, int bit);

    public native int[] getAnglesOfRotation(long ts);

    public native String getBox();

    public native String getCaptchaKey();

    public native String getSiteKey();

    public void getTimeForFace(String phoneRegistered, Response response) {
        // Keeps only digits, so "+1 (234) 56-78" becomes "12345678"; a null phoneRegistered throws
        // here before any request.
        String pN = phoneRegistered.replaceAll("[^0-9]", "");
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.getTimeStamp(pN, new Response() {
            // The timestamp request's Disposable is dropped, so the caller cannot cancel that
            // first request; it does get onSubscribed for the boundingPolygon request, since
            // response is passed straight to it.
            @Override
            public void onSubscribed(Disposable d) {
                // nothing
            }

            @Override
            public void onResponse(Object t) {
                // An exception here, such as a failed cast or a null ts being unboxed, is
                // recorded and passed to response as a failure.
                try {
                    TimeStampResponse timeStampResponse = (TimeStampResponse) t;
                    Long ts = timeStampResponse.getTs();
                    int[] T1_N = getAnglesOfRotation(ts);
                    String k = SharedUtils.intToHexString(T1_N);
                    Map<String, Object> data = new HashMap<>();
                    data.put("k", k);
                    data.put("s", mSessionId);
                    // s is the session id given at construction, empty for an instance made by the
                    // no-argument getInstance.
                    data.put("v", 1);
                    ConnectionManager.getInstance().boundingPolygon(data, response);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("registration");
                    FirebaseCrashlytics.getInstance().log("verifyStart");
                    FirebaseCrashlytics.getInstance().log("Get T1_N Failure");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    SimpleRes simpleRes = new SimpleRes();
                    simpleRes.setMsg("Failed to get TimeStamp");
                    response.onFailed(simpleRes);
                }
            }

            @Override
            public void onFailed(Object t) {
                SimpleRes simpleRes = new SimpleRes();
                simpleRes.setMsg("Failed to get TimeStamp");
                response.onFailed(simpleRes);
            }
        });
    }
}
