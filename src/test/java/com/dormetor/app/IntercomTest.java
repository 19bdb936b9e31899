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

    /** Foreground of the process as the host reports it to ProcessLifecycleOwner. */
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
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

    @Test
    public void presenceFollowsTheProcessLifecycle() throws Exception {
        process(Lifecycle.Event.ON_START);
        process(Lifecycle.Event.ON_RESUME);
        waitFor("online", () -> MainApplication.sMqttSignaling != null && "online".equals(MainApplication.sMqttSignaling.getState()));
        PalMqttSignaling signaling = MainApplication.sMqttSignaling;
        assertTrue(signaling.isClientConnected());
        assertTrue(signaling.isSubscribed());
        assertEquals(3, PalMqttSignaling.getTopicsArray().size());
        assertTrue(PalMqttSignaling.getTopicsArray().contains("d/" + ME + "/p2p"));

        process(Lifecycle.Event.ON_PAUSE);
        process(Lifecycle.Event.ON_STOP);
        waitFor("offline", () -> "offline".equals(signaling.getState()));
        waitFor("disconnected", () -> !signaling.isClientConnected());
        assertFalse(signaling.isSubscribed());
        assertNull(MainApplication.sMqttSignaling);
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

    /** What Telecom does with addNewIncomingCall on a self-managed account: create the connection and show its UI. */
    private static Connection telecomRings(PalCallService service) {
        TelecomManager telecom = app().getSystemService(TelecomManager.class);
        PhoneAccountHandle handle = shadowOf(telecom).getLastIncomingCall().phoneAccount;
        Bundle extras = shadowOf(telecom).getLastIncomingCall().extras;
        Connection connection = service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, Uri.fromParts("tel", VP, null), extras));
        connection.onShowIncomingCallUi();
        return connection;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static StatusBarNotification notification(String tag, int id) {
        for (StatusBarNotification n : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(n.getTag()) && n.getId() == id) return n;
        }
        return null;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the next intent the app started for PalCallService on the one running service. */
    private static void runServiceIntents(ServiceController<PalCallService> service) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PalCallService.class.getName())) {
                service.withIntent(next).startCommand(0, 1);
            }
        }
    }

    @Test
    public void incomingCallRingsIsAnsweredOpensTheRelayAndHangsUp() throws Exception {
        loadGates();
        online();
        int offersBefore = panelGot("answer");
        int statuses = panelGot("vp_status");
        PalFirebaseMessagingService fms = Robolectric.setupService(PalFirebaseMessagingService.class);
        fms.onMessageReceived(push(System.currentTimeMillis()));
        // vp_status goes to the panel, which confirms; only then the call service is started.
        waitFor("vp_status at the panel", () -> panelGot("vp_status") > statuses);
        waitFor("the call service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent incoming = shadowOf(app).getNextStartedService();
        assertEquals("incomingCallService", incoming.getAction());
        assertEquals("calling", PalMqttSignaling.getInstance().getState());

        ServiceController<PalCallService> service = Robolectric.buildService(PalCallService.class, incoming).create().startCommand(0, 1);
        telecomRings(service.get());
        StatusBarNotification ringing = notification("callIncomingNotification", 37);
        assertNotNull(ringing);
        Notification n = ringing.getNotification();
        assertNotNull(n.fullScreenIntent);

        // The full-screen intent opens the incoming-call screen; dragging the answer icon answers.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        ActivityController<RtcActivity> rtc = Robolectric.buildActivity(RtcActivity.class, screen).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(rtc.get().getSupportFragmentManager().findFragmentByTag("RtcIncomingCallFragment") instanceof RtcIncomingCallFragment);
        tap(rtc.get().findViewById(R.id.answer_button));
        ShadowLooper.idleMainLooper();
        RtcCallFragment call = (RtcCallFragment) rtc.get().getSupportFragmentManager().findFragmentByTag("RtcCallFragment");
        assertNotNull(call);
        runServiceIntents(service);

        // init_p2p to the panel, its offer, our answer, candidates: the call connects.
        waitFor("in call", () -> "in_call".equals(PalMqttSignaling.getInstance().getState()));
        waitFor("the panel got the answer", () -> panelGot("answer") > offersBefore);
        assertTrue(panelGot("init_p2p") > 0);
        runServiceIntents(service);
        assertEquals(View.VISIBLE, rtc.get().findViewById(R.id.rtcCallTimerTv).getVisibility());

        // Open the relay during the call: open_relay_result comes back and the status shows it.
        int relays = panelGot("open_relay");
        rtc.get().findViewById(R.id.call_unlock_relay).performClick();
        waitFor("open_relay at the panel", () -> panelGot("open_relay") > relays);
        waitFor("relay status", () -> RtcActivityRelayStatus(rtc) != null && RtcActivityRelayStatus(rtc) == 2);

        // Hang up: end_call reaches the panel, the service stops and the screen closes; the call
        // log with its relay entry is sent.
        int ends = panelGot("end_call");
        rtc.get().findViewById(R.id.hangup_fl).performClick();
        runServiceIntents(service);
        waitFor("end_call at the panel", () -> panelGot("end_call") > ends);
        waitFor("screen closed", () -> rtc.get().isFinishing());
        assertNull(notification("callIncomingNotification", 37));
        waitFor("call log", () -> {
            try {
                return http("GET", "/v1/bt/user/log?id=" + VP, null).contains("sr1");
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static Integer RtcActivityRelayStatus(ActivityController<RtcActivity> rtc) {
        return new androidx.lifecycle.ViewModelProvider(rtc.get()).get(com.dormetor.app.view.models.RelayOpenStatusViewModel.class)
                .getRelayOpenStatus().getValue();
    }

    /** A push for a call, confirmed by the panel, rung through Telecom; returns the running call service. */
    private ServiceController<PalCallService> ring() throws Exception {
        Robolectric.setupService(PalFirebaseMessagingService.class).onMessageReceived(push(System.currentTimeMillis() - 21000));
        waitFor("the call service", () -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<PalCallService> service = Robolectric.buildService(PalCallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        telecomRings(service.get());
        assertNotNull(notification("callIncomingNotification", 37));
        return service;
    }

    @Test
    public void ringingCallEndsByDeclineMissedCallBusyOrAnotherPhone() throws Exception {
        loadGates();
        online();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Decline on the incoming screen: reject reaches the panel and the screen closes.
        ServiceController<PalCallService> service = ring();
        Intent screen = shadowOf(notification("callIncomingNotification", 37).getNotification().fullScreenIntent).getSavedIntent();
        ActivityController<RtcActivity> rtc = Robolectric.buildActivity(RtcActivity.class, screen).setup();
        int rejects = panelGot("reject");
        rtc.get().findViewById(R.id.hang_button).performClick();
        runServiceIntents(service);
        waitFor("reject at the panel", () -> panelGot("reject") > rejects);
        waitFor("incoming screen closed", () -> rtc.get().isFinishing());
        assertNull(notification("callIncomingNotification", 37));
        waitFor("online again", () -> "online".equals(PalMqttSignaling.getInstance().getState()) || "offline".equals(PalMqttSignaling.getInstance().getState()));
        service.destroy();
        online();

        // The panel gives up (end_call while ringing): the missed-call notification.
        service = ring();
        panelSends("end_call", "{\"from\":\"" + VP + "\",\"displayName\":\"Lobby door\",\"reason\":4}", null);
        waitFor("missed call", () -> notification("callMissedCallNotification", 38) != null);
        runServiceIntents(service);
        assertNull(notification("callIncomingNotification", 37));
        assertEquals(Notification.CATEGORY_MISSED_CALL, notification("callMissedCallNotification", 38).getNotification().category);
        nm.cancelAll();
        service.destroy();

        // Another phone of the group answered: the call ends here with its notification.
        service = ring();
        panelSends("call_answered_group", "{\"userId\":\"972500000002\",\"userName\":\"Dana Levi\"}", null);
        waitFor("answered elsewhere", () -> notification("callMissedCallNotification", 38) != null);
        Intent group = shadowOf(app).peekNextStartedService();
        assertEquals("stopCallServiceGroup", group.getAction());
        runServiceIntents(service);
        assertNull(notification("callIncomingNotification", 37));
        nm.cancelAll();
        service.destroy();

        // The panel is busy with another call: the call stops with reason 7.
        service = ring();
        panelSends("busy", "{\"from\":\"" + VP + "\"}", null);
        waitFor("busy", () -> shadowOf(app).peekNextStartedService() != null);
        Intent busy = shadowOf(app).peekNextStartedService();
        assertEquals("stopCallService", busy.getAction());
        assertEquals(7, busy.getIntExtra("reason", 0));
        runServiceIntents(service);
        assertNull(notification("callIncomingNotification", 37));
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
