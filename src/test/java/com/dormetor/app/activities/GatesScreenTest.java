package com.dormetor.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.app.fragments.GatesFragment;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.shared.Preferences;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The main gates screen for the seeded registered phone, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GatesScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registeredSeedPhone() {
        Preferences prefs = Preferences.from(context);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setBoolean(Preferences.DID_UPDATE_TOKEN, true);
        prefs.setString(Preferences.USER_NAME, "Seed Owner");
        prefs.setUserRegistered(true);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private DeviceScanActivity start() {
        ActivityController<DeviceScanActivity> c = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        return c.get();
    }

    @Test
    public void listFetchedFromServerWhenDbEmpty() throws Exception {
        DeviceScanActivity activity = start();
        GatesFragment f = (GatesFragment) activity.getSupportFragmentManager().findFragmentByTag("GatesFragment");
        assertNotNull(f);
        waitFor(() -> DataBaseManager.getInstance().getAllGates().getCount() > 0);
        assertTrue(DataBaseManager.getInstance().getAllGates().getCount() >= 6);
    }
}
