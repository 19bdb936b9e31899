/*
 * Drives the app's Firebase messaging service directly, building a fresh instance for each push,
 * against a registered phone that the @Before method sets up. It checks two effects. A token
 * change is stored locally and then uploaded to the server once, on the gates screen's next
 * resume. A notification push becomes one posted notification on the channel the gates screen
 * created. The token test reads the server's stored details back over HTTP with the app's own
 * token header, so the server named by the dormetor.server system property must be reachable.
 */
package com.dormetor.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.dormetor.app.AppDriver;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The pushes that are not calls, handed to PalFirebaseMessagingService as the push host would. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Robolectric's per-test application; the preferences, the permissions and the notification
     * manager below all act on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Preferences prefs;

    /** Registered phone 972500610001 (seeded for these tests) on a device with Play services, its FCM token uploaded. */
    @Before
    public void registeredPhone() {
        // Runs before any preference write below, so the session written next is what the tests
        // start from.
        AppDriver.newProcess(app);
        AppDriver.seedRegisteredPhone(app);
        prefs = Preferences.from(app);
        prefs.setString("userId", "972500610001");
        prefs.setString("sessionToken", "5EED0000000000000000972500610001");
        prefs.setString("userName", "Noa Shaked");
        prefs.setPlayServicesInstalled(true);
        // The starting token counts as already uploaded; the token test relies on onNewToken
        // clearing this flag to show that a new upload is pending.
        prefs.setString("googleAppToken", "fcm-token-0");
        prefs.setBoolean("googleAppTokenUploaded", true);
        // Grants location, Bluetooth and notification permissions up front, so the gates screen
        // and the notification posting find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Builds and creates a new service on each call, so nothing carries over from one push to the
     * next.
     */
    private static PalFirebaseMessagingService pushHost() {
        return Robolectric.buildService(PalFirebaseMessagingService.class).create().get();
    }

    /** The details the server holds for this phone (what userUpdateUserDetails stored). */
    private String serverDetail(String key) throws Exception {
        // GET /v1/bt/user with the app's token header; returns details.<key>, or null when the key
        // is absent, since optString is given null as its default.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dormetor.server") + "/v1/bt/user").openConnection();
        c.setRequestProperty("x-bt-token", SharedUtils.getToken(app, 0));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("details").optString(key, null);
        }
    }

    /**
     * Blocks for ms milliseconds by letting AppDriver.until poll a clock check; used where the
     * test must show that nothing happens in that time.
     */
    private static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppDriver.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void newTokenIsUploadedOnceByTheGatesScreensNextResume() throws Exception {
        ActivityController<DeviceScanActivity> gates = Robolectric.buildActivity(DeviceScanActivity.class).setup();

        // onNewToken stores the token and clears the uploaded flag; the upload itself is left to
        // the gates screen.
        pushHost().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getString("googleAppToken"));
        assertFalse(prefs.getBoolean("googleAppTokenUploaded"));

        // Pause then resume starts the upload; until waits for the flag to flip before the
        // server's copy is read.
        gates.pause().resume();
        assertTrue(AppDriver.until(() -> prefs.getBoolean("googleAppTokenUploaded")));
        assertEquals("fcm-token-1", serverDetail("googleAppToken"));

        // Uploaded once: the next resume sends nothing (the server's value, changed meanwhile, stays).
        AppDriver.call(r -> ConnectionManager.getInstance().userUpdateUserDetails(app, Collections.singletonMap("googleAppToken", "changed"), r));
        // A second resume, with the flag already true, must send nothing: after one second the
        // server still holds "changed", not fcm-token-1.
        gates.pause().resume();
        waitMs(1000);
        assertEquals("changed", serverDetail("googleAppToken"));
    }

    @Test
    public void plainNotificationPushIsShownOnTheDeviceUpdatesChannel() {
        Robolectric.buildActivity(DeviceScanActivity.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel is checked after the gates screen has been set up, and the push below is
        // expected to land on it.
        assertNotNull(nm.getNotificationChannel("111"));

        // A bundle in the shape RemoteMessage reads: a message id plus the gcm.notification title
        // and body keys.
        Bundle push = new Bundle();
        push.putString("google.message_id", "0:1");
        push.putString("gcm.n.e", "1");
        push.putString("gcm.notification.title", "Main gate");
        push.putString("gcm.notification.body", "The gate's firmware was updated");
        pushHost().onMessageReceived(new RemoteMessage(push));

        // Exactly one notification, on the channel checked above, with the push's title and body
        // copied into its extras.
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("111", shown.get(0).getChannelId());
        assertEquals("Main gate", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The gate's firmware was updated", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
