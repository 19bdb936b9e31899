package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.shared.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Issue 9: adding a device from the drawer, from the app's start for the seeded phone. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registeredSeedPhone() {
        Preferences prefs = Preferences.from(app);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setBoolean(Preferences.DID_UPDATE_TOKEN, true);
        prefs.setString(Preferences.USER_NAME, "Seed Owner");
        prefs.setDidUserAcceptedTerms(true);
        prefs.setUserRegistered(true);
        app.getSharedPreferences("Dormetor", Context.MODE_PRIVATE).edit().putString("phoneNumber", "972500000001").apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
    }

    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Splash, then the main screen it opens; returns the main screen once the gates list is shown. */
    static DeviceScanActivity startApp() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DeviceScanActivity> main = Robolectric.buildActivity(DeviceScanActivity.class, next).setup();
        idle(1500);
        return main.get();
    }

    @Test
    public void addATwoOutputDevice() throws Exception {
        DeviceScanActivity activity = startApp();
        GatesFragment gates = (GatesFragment) activity.getSupportFragmentManager().findFragmentByTag("GatesFragment");
        gates.addNewGate();
        idle(200);
        Fragment step1 = activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_1");
        assertNotNull(step1);
    }
}
