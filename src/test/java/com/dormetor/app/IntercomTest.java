package com.dormetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.fragments.RtcCallFragment;
import com.dormetor.app.fragments.RtcIncomingCallFragment;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.services.PalFirebaseMessagingService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.PalMqttSignalingMsgMgr;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Intercom signalling and calls against the stand-in broker (wss) and its intercom panel VP0001005
 * (stubs/server Panel), from the app's own entry points.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class IntercomTest {
    private static final String ME = "972500000001";
    private static final String VP = "VP0001005";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registeredSeedPhone() throws Exception {
        Preferences prefs = Preferences.from(app);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, ME);
        prefs.setString(Preferences.USER_NAME, "Seed Owner");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setUserRegistered(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dormetor.server") + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Messages the panel got from this phone, of one type, so far. */
    private static int panelGot(String type) {
        try {
            JSONArray all = new JSONObject(http("GET", "/panel/" + VP + "/log", null)).getJSONArray("messages");
            int n = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i).getJSONObject("message");
                n += type.equals(m.optString("type")) ? 1 : 0;
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void panelSends(String type, String payload, String uuid) throws Exception {
        http("POST", "/panel/" + VP + "/send?to=" + ME + "&type=" + type + (uuid == null ? "" : "&uuid=" + uuid), payload);
    }

    /** The gates as the gates screen stores them on an empty DB. */
    private void loadGates() throws InterruptedException {
        DeviceRes[] res = new DeviceRes[1];
        ConnectionManager.getInstance().deviceGetAllAuthDevices(app, new Response() {
            @Override
            public void onSubscribed(Disposable d) {
            }

            @Override
            public void onResponse(Object t) {
                res[0] = (DeviceRes) t;
            }

            @Override
            public void onFailed(Object t) {
            }
        });
        waitFor("devices", () -> res[0] != null);
        if (DataBaseManager.getInstance().getDeviceBySerial(VP).isEmpty()) {
            DataBaseManager.getInstance().addGates(res[0], app);
        }
    }

    /** Foreground of the process as the host reports it to ProcessLifecycleOwner. */
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    private static PalMqttSignaling online() throws InterruptedException {
        process(Lifecycle.Event.ON_START);
        process(Lifecycle.Event.ON_RESUME);
        waitFor("online", () -> MainApplication.sMqttSignaling != null && "online".equals(MainApplication.sMqttSignaling.getState()));
        return MainApplication.sMqttSignaling;
    }

    @Test
    public void presenceFollowsTheProcessLifecycle() throws Exception {
        PalMqttSignaling signaling = online();
        assertTrue(signaling.isClientConnected());
        assertTrue(signaling.isSubscribed());
        assertEquals(3, PalMqttSignaling.getTopicsArray().size());
        assertTrue(PalMqttSignaling.getTopicsArray().contains("d/" + ME + "/p2p"));

        process(Lifecycle.Event.ON_PAUSE);
        waitFor("offline", () -> "offline".equals(signaling.getState()));
        waitFor("disconnected", () -> !signaling.isClientConnected());
        assertFalse(signaling.isSubscribed());
        assertNull(MainApplication.sMqttSignaling);
    }
}
