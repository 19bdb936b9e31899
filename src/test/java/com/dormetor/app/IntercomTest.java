package com.dormetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.view.models.GateOpenStatusViewModel;
import com.dormetor.app.view.models.RelayOpenStatusViewModel;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.HistoryResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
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

import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.fragments.RtcCallFragment;
import com.dormetor.app.fragments.RtcIncomingCallFragment;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.services.PalFirebaseMessagingService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.PalMqttSignalingMsgMgr;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.AppRTCAudioManager;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.airbnb.lottie.LottieAnimationView;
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
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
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
@Config(shadows = IntercomTest.HostTelecom.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntercomTest {
    private static final String ME = "972500000001";
    private static final String VP = "VP0001005";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The host's Telecom for this app's self-managed account: it lets a call through unless one is
     * already going on (Robolectric's own answers false for an incoming one and, by default, for an
     * outgoing one).
     */
    @Implements(TelecomManager.class)
    public static class HostTelecom extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
            return !isInCall();
        }

        @Implementation
        @Override
        protected boolean isOutgoingCallPermitted(PhoneAccountHandle handle) {
            return !isInCall();
        }

        @Implementation
        protected List<PhoneAccountHandle> getOwnSelfManagedPhoneAccounts() {
            return getSelfManagedPhoneAccounts();
        }
    }

    @Before
    public void registeredSeedPhone() throws Exception {
        AppDriver.newProcess(app);
        AppDriver.seedRegisteredPhone(app);
        DataBaseManager.getInstance().recreate();
        Preferences.from(app).setLong(Preferences.TIME_STAMP_LONG, 0L);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out waiting for " + what, AppDriver.until(done));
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

    /** Whether the panel sees this phone on the broker. */
    private boolean panelSeesMe() {
        try {
            return new JSONObject(http("GET", "/panel/" + VP + "/online?user=" + ME, null)).getBoolean("online");
        } catch (Exception e) {
            throw new AssertionError(e);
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
        ReflectionHelpers.setStaticField(DeviceScanActivity.class, "sMqttSignaling", null);
        RtcActivity.mPam = null;
        ReflectionHelpers.setStaticField(AppRTCAudioManager.class, "sInstance", null);
        for (String config : new String[]{"sClientId", "sServerName", "sTopicsArray"}) {
            ReflectionHelpers.setStaticField(PalMqttSignaling.class, config, null);
        }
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

    /** Splash, then the gates screen it opens for the registered phone, once the gates are stored and MQTT is online. */
    private ActivityController<DeviceScanActivity> startApp() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor("the gates screen", () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        ActivityController<DeviceScanActivity> main = Robolectric.buildActivity(DeviceScanActivity.class, next[0]).setup();
        // The splash finished itself: the system stops and destroys it.
        splash.pause().stop().destroy();
        AppDriver.networkAvailable(main.get());
        waitFor("the gates", () -> !DataBaseManager.getInstance().getDeviceBySerial(VP).isEmpty());
        // Storing the gates counts the intercoms, and 2 s later the gates screen renews its MQTT
        // topics (offline, then online again): the phone is ready once that is done.
        long end = System.currentTimeMillis() + 2600;
        AppDriver.until(() -> System.currentTimeMillis() > end);
        waitFor("online", () -> "online".equals(PalMqttSignaling.getInstance().getState()) && PalMqttSignaling.getInstance().isSubscribed());
        return main;
    }

    /** The app goes to the background: its only activity stops, and ProcessLifecycleOwner follows. */
    private static void background(ActivityController<?> activity) {
        activity.pause().stop();
    }

    @Test
    public void appPresenceOnlineInTheForegroundOfflineInTheBackground() throws Exception {
        ActivityController<DeviceScanActivity> main = startApp();
        PalMqttSignaling s = PalMqttSignaling.getInstance();
        assertTrue(panelSeesMe());
        assertTrue(s.isSubscribed());
        assertEquals(Utils.getTopics(ME), PalMqttSignaling.getTopicsArray());
        assertSame(s, MainApplication.sMqttSignaling);

        background(main);
        waitFor("offline", () -> !panelSeesMe());
        assertEquals("offline", s.getState());
        assertNull(MainApplication.sMqttSignaling);

        // Back in the foreground: the gates screen puts the phone online again.
        main.start().resume();
        waitFor("online again", () -> panelSeesMe() && "online".equals(s.getState()));
        assertSame(s, MainApplication.sMqttSignaling);
    }

    private static StatusBarNotification notification(String tag, int id) {
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(n.getTag()) && n.getId() == id) {
                return n;
            }
        }
        return null;
    }

    private static ShadowTelecomManager telecom() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
    }

    /** The system delivers what the app started for PalCallService to its one running instance. */
    private static void runServiceIntents(ServiceController<PalCallService> service) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null && PalCallService.class.getName().equals(next.getComponent().getClassName())) {
                service.withIntent(next).startCommand(0, 1);
            }
        }
    }

    /** Runs the looper (and the service intents) until done. */
    private static void waitFor(String what, ServiceController<PalCallService> service, BooleanSupplier done) throws InterruptedException {
        waitFor(what, () -> {
            runServiceIntents(service);
            return done.getAsBoolean();
        });
    }

    /**
     * A push for a call as the push host hands it over; the panel confirms vp_status, the call
     * service starts, and Telecom (the host) creates the connection and has it show its ringing UI.
     */
    private ServiceController<PalCallService> ring() throws Exception {
        int statuses = panelGot("vp_status");
        Robolectric.setupService(PalFirebaseMessagingService.class).onMessageReceived(push(System.currentTimeMillis() - 20000));
        waitFor("the call service", () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(panelGot("vp_status") > statuses);
        Intent incoming = shadowOf(app).getNextStartedService();
        assertEquals("incomingCallService", incoming.getAction());
        assertEquals("calling", PalMqttSignaling.getInstance().getState());
        ServiceController<PalCallService> service = Robolectric.buildService(PalCallService.class, incoming).create().startCommand(0, 1);
        telecom().setConnectionService(service.get());
        Connection connection = telecom().allowIncomingCall(telecom().getLastIncomingCall());
        connection.onShowIncomingCallUi();
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertNotNull(notification("callIncomingNotification", 37));
        return service;
    }

    private static ActivityController<RtcActivity> fullScreen() {
        Notification n = notification("callIncomingNotification", 37).getNotification();
        assertNotNull(n.fullScreenIntent);
        return Robolectric.buildActivity(RtcActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup();
    }

    private static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 10, 0));
    }

    private int serverLog(String deviceId, String operation) {
        HistoryResponse r = (HistoryResponse) AppDriver.call(response -> ConnectionManager.getInstance().userGetLog(app, deviceId, response))[0];
        int n = 0;
        for (HistoryElement e : r.getLog()) {
            n += operation.equals(e.getOperation()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void incomingCallIsAnsweredOpensTheRelayAndHangsUp() throws Exception {
        startApp();
        int answers = panelGot("answer");
        int relays = panelGot("open_relay");
        int ends = panelGot("end_call");
        int logs = serverLog(VP, "sr1");
        ServiceController<PalCallService> service = ring();

        // The full-screen intent shows the incoming-call screen; dragging the answer icon answers.
        ActivityController<RtcActivity> rtc = fullScreen();
        assertTrue(rtc.get().getSupportFragmentManager().findFragmentByTag("RtcIncomingCallFragment") instanceof RtcIncomingCallFragment);
        assertTrue(AppDriver.screen(rtc.get()).contains("Lobby door"));
        drag(rtc.get().findViewById(R.id.answer_button));
        waitFor("the call screen", service, () -> rtc.get().getSupportFragmentManager().findFragmentByTag("RtcCallFragment") != null);
        assertEquals("ongoing call", "Ongoing video call", notification("callIncomingNotification", 37).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // init_p2p to the panel, its offer, our answer, candidates: the call connects and its timer runs.
        waitFor("the panel got the answer", service, () -> panelGot("answer") > answers);
        waitFor("in call", service, () -> "in_call".equals(PalMqttSignaling.getInstance().getState()));
        waitFor("the timer", service, () -> rtc.get().findViewById(R.id.rtcCallTimerTv).getVisibility() == View.VISIBLE);

        // Open the relay during the call: the panel's open_relay_result shows as the relay status.
        List<Integer> relayStatus = new ArrayList<>();
        new ViewModelProvider(rtc.get()).get(RelayOpenStatusViewModel.class).getRelayOpenStatus().observeForever(relayStatus::add);
        rtc.get().findViewById(R.id.call_unlock_relay).performClick();
        waitFor("open_relay at the panel", service, () -> panelGot("open_relay") > relays);
        waitFor("relay opened", service, () -> relayStatus.contains(2));

        // Hang up: end_call reaches the panel, the screen closes, and the call's log with its relay entry is sent.
        rtc.get().findViewById(R.id.hangup_fl).performClick();
        waitFor("end_call at the panel", service, () -> panelGot("end_call") > ends);
        waitFor("screen closed", service, () -> rtc.get().isFinishing());
        assertNull(notification("callIncomingNotification", 37));
        waitFor("call log", service, () -> serverLog(VP, "sr1") > logs);
    }

    @Test
    public void declinedAnsweredElsewhereOrMissedCall() throws Exception {
        startApp();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Decline on the incoming-call screen: reject reaches the panel and the screen closes.
        ServiceController<PalCallService> service = ring();
        ActivityController<RtcActivity> rtc = fullScreen();
        int rejects = panelGot("reject");
        rtc.get().findViewById(R.id.hang_button).performClick();
        waitFor("reject at the panel", service, () -> panelGot("reject") > rejects);
        waitFor("incoming screen closed", service, () -> rtc.get().isFinishing());
        assertNull(notification("callIncomingNotification", 37));
        service.destroy();

        // Another phone of the group answered: the ringing ends here with its notification.
        service = ring();
        panelSends("call_answered_group", "{\"userId\":\"972500000002\",\"userName\":\"Dana Levi\"}", null);
        ServiceController<PalCallService> group = service;
        waitFor("answered elsewhere", group, () -> notification("callMissedCallNotification", 38) != null);
        assertNull(notification("callIncomingNotification", 37));
        assertTrue(notification("callMissedCallNotification", 38).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Dana Levi"));
        nm.cancelAll();
        service.destroy();

        // The panel gives up while it rings: the missed-call notification.
        service = ring();
        panelSends("end_call", "{\"from\":\"" + VP + "\",\"displayName\":\"Lobby door\",\"reason\":4}", null);
        ServiceController<PalCallService> missed = service;
        waitFor("missed call", missed, () -> notification("callMissedCallNotification", 38) != null && notification("callIncomingNotification", 37) == null);
        Notification n = notification("callMissedCallNotification", 38).getNotification();
        assertEquals(Notification.CATEGORY_MISSED_CALL, n.category);
        assertEquals("Lobby door", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        service.destroy();
    }

    @Test
    public void outgoingCallFromTheGateRowEndsAtTheTimeLimit() throws Exception {
        ActivityController<DeviceScanActivity> main = startApp();
        int inits = panelGot("init_p2p");
        int ends = panelGot("end_call");
        View row = vpRow(main.get());
        row.findViewById(R.id.gateButtonView).performClick();
        row.findViewById(R.id.itemVpCameraCl).performClick();

        // PalCallService places the call; Telecom (the host) creates the outgoing connection, which opens the call screen.
        waitFor("the call service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent outgoing = shadowOf(app).getNextStartedService();
        assertEquals("outgoingCallService", outgoing.getAction());
        ServiceController<PalCallService> service = Robolectric.buildService(PalCallService.class, outgoing).create().startCommand(0, 1);
        telecom().setConnectionService(service.get());
        Connection connection = telecom().allowOutgoingCall(telecom().getLastOutgoingCall());
        ActivityController<RtcActivity> rtc = callScreen();
        assertNotNull(rtc.get().getSupportFragmentManager().findFragmentByTag("RtcCallFragment"));

        // init_p2p to the panel, which picks up; our offer, its answer: connected.
        waitFor("init_p2p at the panel", service, () -> panelGot("init_p2p") > inits);
        waitFor("in call", service, () -> "in_call".equals(PalMqttSignaling.getInstance().getState()));
        TextView timer = rtc.get().findViewById(R.id.rtcCallTimerTv);
        waitFor("the timer", service, () -> timer.getVisibility() == View.VISIBLE);

        // The timer counts up to its limit, 01:15, where the countdown to the automatic hang-up starts; the call is not ended before.
        View countdown = rtc.get().findViewById(R.id.call_countdown_animation);
        for (int i = 0; i < 80 && countdown.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            runServiceIntents(service);
        }
        assertEquals("01:15", timer.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(ends, panelGot("end_call"));
        assertEquals("active, not put back to dialing", Connection.STATE_ACTIVE, connection.getState());

        // The countdown runs its 2 s, then the call hangs up by itself: end_call reaches the panel and the screen closes.
        waitFor("end_call at the panel", service, () -> panelGot("end_call") > ends);
        waitFor("screen closed", service, () -> rtc.get().isFinishing());
        assertEquals(1f, ((LottieAnimationView) countdown).getProgress(), 0f);
    }

    /**
     * The call screen the app started, in front as on a device: its window shown (Robolectric's legacy graphics
     * add windows as not shown, and a Lottie drawable in a hidden window waits to play), with frames drawn as the
     * clock moves (by default each frame moves the clock itself, so the screen's endless animations never let the
     * looper idle).
     */
    private ActivityController<RtcActivity> callScreen() {
        ShadowChoreographer.setPaused(true);
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        try {
            return Robolectric.buildActivity(RtcActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        } finally {
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
    }

    /** The intercom's row on the gates screen. */
    private static View vpRow(DeviceScanActivity main) throws InterruptedException {
        // The intercom filter chip: the list shows the intercom's row alone.
        ((CompoundButton) main.findViewById(R.id.vpChip)).setChecked(true);
        View[] row = new View[1];
        assertTrue(AppDriver.screen(main), AppDriver.until(() -> {
            row[0] = withText(main.getWindow().getDecorView(), "Lobby door");
            while (row[0] != null && !(row[0].getParent() instanceof RecyclerView)) {
                row[0] = (View) row[0].getParent();
            }
            return row[0] != null;
        }));
        return row[0];
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void openRelayFromTheGateRowWithoutACall() throws Exception {
        ActivityController<DeviceScanActivity> main = startApp();
        int relays = panelGot("open_relay");
        int logs = serverLog(VP, "sr1");
        List<Integer> status = new ArrayList<>();
        new ViewModelProvider(main.get()).get(GateOpenStatusViewModel.class).getGatesOpenStatus().observeForever(status::add);
        View row = vpRow(main.get());
        row.findViewById(R.id.gateButtonView).performClick();
        row.findViewById(R.id.itemVpRelayCl).performClick();

        waitFor("open_relay at the panel", () -> panelGot("open_relay") > relays);
        waitFor("opened", () -> status.contains(3));
        assertTrue(status.indexOf(1) < status.indexOf(3));
        waitFor("relay log", () -> serverLog(VP, "sr1") > logs);
    }

    @Test
    public void agedPushOlderThan22sIsDropped() throws Exception {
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
