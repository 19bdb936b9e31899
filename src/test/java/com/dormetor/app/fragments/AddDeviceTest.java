package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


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
            // Bounded steps: the wizard's layout listener asks for a new frame on every pass.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Splash, then the main screen it opens; returns the main screen once the gates list is shown. */
    static DeviceScanActivity startApp() throws InterruptedException {
        // Frames only as the test's clock moves: the wizard's layout listener relays out on every frame.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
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
        idle(300);
        AddNewGateFragment_1 step1 = (AddNewGateFragment_1) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_1");
        step1.mGateInputEt.setText("3G0009009");
        step1.goToNextStep();
        idle(300);
        AddNewGateFragment_2 step2 = (AddNewGateFragment_2) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_2");
        step2.mGateInputEt.setText("1234");
        step2.goToNextStep();
        idle(300);
        AddNewGateFragment_3 step3 = (AddNewGateFragment_3) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_3");
        step3.mGateInputEt.setText("Main");
        ((TextView) step3.getView().findViewById(com.dormetor.app.R.id.addNewGateSecondInput)).setText("Side");
        step3.goToNextStep();
        idle(500);
        // Step 4 opens the address search at once, with the device the first three steps filled.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AddressFragment"));
        AddNewGateFragment_4 step4 = (AddNewGateFragment_4) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_4");
        assertEquals("3G0009009", step4.mDeviceToAdd.getSerialNumber());
        assertEquals("1234", step4.mDeviceToAdd.getCode());
        assertEquals("Main", step4.mDeviceToAdd.getName());
        assertEquals("Side", step4.mDeviceToAdd.getSecondName());
        assertNotNull(step4.mDeviceToAdd.getIcon());
        assertNotNull(step4.mDeviceToAdd.getColor());
        // Not done yet: the address search reply did not reach the list under the test
        // (see the report), so the create call and the stored rows are not reached here.
    }
}
