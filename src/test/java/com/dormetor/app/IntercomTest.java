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
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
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
import org.junit.After;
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
 * Intercom signalling against the stand-in broker (wss) and its intercom panel VP0001005
 * (stubs/server Panel): push age check, uuid de-duplication, the state machine and its back-off.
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

    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dormetor.server") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-bt-token", SharedUtils.getToken(app, 0));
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
    private int panelGot(String type) {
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

    private void panelSends(String type, String payload, String uuid) throws Exception {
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

    /** Online as the app's entries (messaging service, registration) bring it: Utils.initMqtt. */
    private PalMqttSignaling online() throws InterruptedException {
        PalMqttSignaling s = Utils.initMqtt(ME, app, null);
        waitFor("online", () -> "online".equals(s.getState()));
        return s;
    }

    /** Each test is a fresh process: no signalling singleton, no connection left from another test. */
    @Before
    @After
    public void freshSignalling() throws Exception {
        java.lang.reflect.Field f = PalMqttSignaling.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        PalMqttSignaling old = (PalMqttSignaling) f.get(null);
        if (old != null && old.isClientConnected()) {
            set(old, "offline");
        }
        f.set(null, null);
        MainApplication.sMqttSignaling = null;
    }

    /** The push as the messaging host hands it to the service. */
    private static RemoteMessage push(long sentAt) {
        Bundle b = new Bundle();
        b.putString("v", "2");
        b.putString("timeStamp", String.valueOf(sentAt));
        b.putString("vpId", VP);
        b.putString("name", "Lobby door");
        b.putString("messageType", "call_p2p");
        return new RemoteMessage(b);
    }

    @Test
    public void pushOlderThan22sIsDropped() throws Exception {
        loadGates();
        int before = panelGot("vp_status");
        Robolectric.setupService(PalFirebaseMessagingService.class).onMessageReceived(push(System.currentTimeMillis() - 23000));
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(before, panelGot("vp_status"));
    }

    @Test
    public void messagesWithAUuidSeenInTheLast20sAreDropped() throws Exception {
        PalMqttSignaling signaling = online();
        int[] opened = new int[1];
        signaling.setEpRelayRtcListener((relay, from, ok) -> opened[0]++);
        String uuid = UUID.randomUUID().toString();
        String result = "{\"from\":\"" + VP + "\",\"relayNum\":\"1\",\"success\":true}";
        panelSends("open_relay_result", result, uuid);
        panelSends("open_relay_result", result, uuid);
        panelSends("open_relay_result", result, null);
        waitFor("two results", () -> opened[0] >= 2);
        Thread.sleep(1000);
        assertEquals(2, opened[0]);

        // The window: a uuid is forgotten once its time is up.
        PalMqttSignalingMsgMgr.setRecordTimeoutInMills(100);
        try {
            UUID id = UUID.randomUUID();
            assertNull(PalMqttSignalingMsgMgr.getInstance().add(id, "a"));
            assertEquals("a", PalMqttSignalingMsgMgr.getInstance().add(id, "b"));
            Thread.sleep(400);
            assertNull(PalMqttSignalingMsgMgr.getInstance().add(id, "c"));
        } finally {
            PalMqttSignalingMsgMgr.setRecordTimeoutInMills(20000);
        }
    }

    private static boolean set(PalMqttSignaling s, String state) throws InterruptedException {
        Boolean[] r = new Boolean[1];
        s.setState(state, ok -> r[0] = ok);
        waitFor(state, () -> r[0] != null);
        return r[0];
    }

    @Test
    public void stateMachineAndBackOff() throws Exception {
        PalMqttSignaling s = online();
        assertTrue(set(s, "dnd"));
        assertTrue(set(s, "calling"));          // a call starts from DND while connected
        assertFalse(set(s, "dnd"));             // refused while a call is being set up
        assertFalse(set(s, "in_call"));         // only from call_establishment
        assertTrue(set(s, "call_establishment"));
        assertFalse(set(s, "calling"));         // no second call
        assertTrue(set(s, "in_call"));
        assertTrue(set(s, "online"));           // leaving a call keeps the connection
        assertTrue(s.isClientConnected());
        assertTrue(set(s, "offline"));
        assertFalse(s.isClientConnected());
        assertTrue(set(s, "calling"));          // from OFFLINE: connect, subscribe, then call
        assertEquals("calling", s.getState());
        assertTrue(s.isSubscribed());
        assertTrue(set(s, "online"));

        java.lang.reflect.Field f = PalMqttSignaling.class.getDeclaredField("mDisconnectionBackOff");
        f.setAccessible(true);
        com.google.api.client.util.ExponentialBackOff backOff = (com.google.api.client.util.ExponentialBackOff) f.get(s);
        assertEquals(1000, backOff.getInitialIntervalMillis());
        assertEquals(5000, backOff.getMaxIntervalMillis());
        assertEquals(20000, backOff.getMaxElapsedTimeMillis());
    }
}
