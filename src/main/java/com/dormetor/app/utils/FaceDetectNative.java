/*
 * Keeps one shared instance with a session id and methods bound to native-lib, and chains two
 * requests. getTimeForFace fetches a timestamp, runs it through getAnglesOfRotation, hex-encodes
 * the result and posts it with the session id through boundingPolygon.
 */
package com.dormetor.app.utils;

import com.dormetor.app.data.types.responses.SimpleRes;
import com.dormetor.app.data.types.responses.TimeStampResponse;

import java.util.HashMap;

public class FaceDetectNative {

    private static FaceDetectNative instance;

    private final String mSessionId;

    static {
        // Runs once when the class initializes; a missing library makes System.loadLibrary throw
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private FaceDetectNative() {
        mSessionId = "";
    }

    private FaceDetectNative(String sessionId) {
        mSessionId = sessionId;
    }

    public static FaceDetectNative getInstance() {
        if (instance == null) {
            instance = new FaceDetectNative();
        }
        return instance;
    }

    /**
     * Always replaces the shared instance, so a later no-argument getInstance() returns this one
     * with its session id.
     */
    public static FaceDetectNative getInstance(String sessionId) {
        instance = new FaceDetectNative(sessionId);
        return instance;
    }

    public native int[] getFacialLandmarks(byte[] ts, long timeDelta, long deadline, int index);

    public native int[] getAnglesOfRotation(long ts);

    public native int[] getT3(byte[] t1, byte[] t2);

    public native int[] getT2(byte[] t1);

    public void getTimeForFace(Response response) {
        ConnectionManager.getInstance().getTimeStamp(new Response() {
            @Override
            public void onSubscribed(ba.b_2 disposable) {

            }

            @Override
            public void onResponse(Object result) {
                // The result must be a TimeStampResponse with a non-null ts; otherwise the cast or
                // the unboxing throws inside this callback.
                Long ts = ((TimeStampResponse) result).getTs();
                long timeStamp = ts;
                int[] input = FaceDetectNative.this.getAnglesOfRotation(timeStamp);
                String set = Utils.IntToHexString(input);
                HashMap<String, Object> map = new HashMap<>();
                map.put("k", set);
                map.put("s", mSessionId);
                map.put("v", 1);
                // The caller's response receives the outcome of this second request.
                ConnectionManager.getInstance().boundingPolygon(map, response);
            }

            @Override
            public void onFailed(Object failed) {
                // The original failure object is dropped; the caller gets a SimpleRes with a fixed
                // message.
                SimpleRes s = new SimpleRes();
                s.setMsg("Failed to get TimeStamp");
                response.onFailed(s);
            }
        });
    }
}
