/*
 * Tests the local gate database against the server. The table is filled from the server's device
 * list, then CheckUpdates runs as the gates screen calls it, or CheckUpdatesWorker runs as
 * WorkManager would. The tests check rows, hashes, pushed preferences, both content providers and
 * the widget links. Each test starts from a registered phone with the database file deleted, and
 * finally blocks undo server-side changes. Server calls finish asynchronously, so helpers poll the
 * main looper until a result arrives or 20 seconds pass.
 */
package com.dormetor.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.app.provider.SharedPreferencesProvider;
import com.dormetor.app.provider.SquidbProvider;
import com.dormetor.app.widget.PalWidget;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.dormetor.shared.data.types.responses.UserCheckUpdateRes;
import com.google.common.util.concurrent.ListenableFuture;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The local gate store (DataBaseManager) kept in step with the stand-in server by CheckUpdates and
 * CheckUpdatesWorker, and shared through the two content providers. The server state is shared
 * by the whole build, so only the seeded devices are checked, and what a test changes it restores.
 */
@RunWith(RobolectricTestRunner.class)
public class GateSyncTest {

    /**
     * The seeded session: the phone id and the session token the server accepts for it; the
     * provider test reads both back unchanged.
     */
    private static final String PHONE = "972500000001";
    private static final String TOKEN = "5EED0000000000000000972500000001";
    /**
     * The seeded account's device ids, in expected gate-index order; the ":2" entry is the second
     * output of 3G0002004, stored as its own row. Comparisons filter rows through this list, so
     * other devices on the server are ignored.
     */
    private static final List<String> SEEDED = Arrays.asList(
            "3G0001001", "3G0002004", "3G0002004:2", "4G0012002", "BT0001003", "VP0001005", "park_1001");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Handed to every CheckUpdates.run call made by this test instance.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Before
    public void registeredSeedPhoneWithAnEmptyDatabase() {
        Preferences prefs = Preferences.from(context);
        prefs.setString(Preferences.K_S_T, TOKEN);
        prefs.setString(Preferences.KEY_USER_ID, PHONE);
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setUserRegistered(true);
        // Reset to 0 each time so a test can see the pushed value 1 arrive.
        prefs.setInt(Preferences.FILTER_TYPE, 0);
        // The helper creator and the database singleton outlive one test's application.
        OpenHelperCreator.setCreator(new OpenHelperCreator() {
            @Override
            public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate delegate, int version) {
                // Bound to the current test's application, so the database file lives under this
                // test's context.
                return new AndroidOpenHelper(context, name, delegate, version);
            }
        });
        // Closing the singleton before deleting the file means the next access opens a new, empty
        // database instead of keeping a handle to the deleted one.
        DataBaseManager.getInstance().close();
        context.deleteDatabase("blugate.db");
    }

    /**
     * Polls every 20 ms, draining the main looper each time so callbacks posted there run; fails
     * once 20 seconds pass without the condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** One server call; its reply, failing the test on a failure. */
    private static Object call(Consumer<Response> request) {
        // AppDriver.call returns the pair {reply, error}; any non-null error fails the test here.
        Object[] out = AppDriver.call(request);
        assertNull(out[1]);
        return out[0];
    }

    /** CheckUpdates.run as the gates screen calls it; whether it found the hashes equal. */
    private boolean checkUpdates() throws InterruptedException {
        return checkUpdates(() -> { });
    }

    /** The same, loading run when the app is told the sync is under way (the update list is in). */
    private boolean checkUpdates(Runnable loading) throws InterruptedException {
        // A one-slot array so the anonymous callback can write the result; null means onDone has
        // not fired yet.
        Boolean[] equal = {null};
        new CheckUpdates().run(context, disposables, new IOnCheckUpdatedCompletion() {
            @Override
            public void onDone(boolean isEqual) {
                equal[0] = isEqual;
            }

            @Override
            public void onLoading() {
                // The hook the failure test uses to cut the network once the update list has
                // arrived.
                loading.run();
            }

            // Ignored here; the tests read rows straight from DataBaseManager instead.
            @Override
            public void onReloadDb() {
            }
        });
        // Returns only after onDone has filled the slot; a check that never finishes fails through
        // waitFor's timeout.
        waitFor(() -> equal[0] != null);
        return equal[0];
    }

    /** What the gates screen does with an empty table: all the user's devices from the server. */
    private void fillFromServer() throws InterruptedException {
        // addGates takes the whole DeviceRes; afterward the second output of a two-output gate is
        // its own ":2" row.
        DeviceRes devices = (DeviceRes) call(r -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, r));
        DataBaseManager.getInstance().addGates(devices, context);
    }

    /**
     * The first row for this device id, or null when the table has none.
     */
    private DormeTorDevice row(String deviceId) {
        List<DormeTorDevice> rows = DataBaseManager.getInstance().getDeviceBySerial(deviceId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Keeps only seeded ids, preserving the given order, so assertions ignore any other devices
     * the server lists.
     */
    private static List<String> seededIds(List<DormeTorDevice> rows) {
        List<String> ids = new ArrayList<>();
        for (DormeTorDevice row : rows) {
            if (SEEDED.contains(row.getDeviceId())) {
                ids.add(row.getDeviceId());
            }
        }
        return ids;
    }

    /** The server side of a pushed preference (a stand-in route, not an app call). */
    private void pushPreference(String key, String value) throws Exception {
        // Concatenates a JSON array holding one object with the key and value exactly as given.
        String body = "[{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
        Request request = new Request.Builder()
                .url(System.getProperty("dormetor.server") + "/v1/bt/user/shared-pref")
                .header("x-bt-token", SharedUtils.getToken(context, 0))
                .put(RequestBody.create(body, MediaType.get("application/json")))
                .build();
        // Try-with-resources closes the response; any status other than 200 fails the test.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    /**
     * Sets this phone's output2 and output1Latch flags on 3G0002004. (false, false) withdraws
     * both; (true, true) gives back the seeded grant.
     */
    private void setMyOutputs(boolean output2, boolean output1Latch) throws InterruptedException {
        Map<String, Object> user = new HashMap<>();
        user.put("id", PHONE);
        user.put("output2", output2);
        user.put("output1Latch", output1Latch);
        call(r -> ConnectionManager.getInstance().deviceUpdateUserForDevice(context, "3G0002004", user, r));
    }

    @Test
    public void syncUpdatesAndDeletesRowsOfATwoOutputGateAndAppliesPushedPreferences() throws Exception {
        fillFromServer();
        assertNotNull(row("3G0002004:2"));
        assertTrue(row("3G0002004").isOutput1Latch());
        // Pushed before the grant change, so a single check must apply both the preference and the
        // device update.
        pushPreference(Preferences.FILTER_TYPE, "1");
        try {
            // The admin takes output 2 and the latch right away from this phone (command 1002).
            setMyOutputs(false, false);
            // true means that after applying the updates the local hash matches the server's.
            assertTrue(checkUpdates());
            assertFalse(row("3G0002004").isOutput1Latch());
            // With output 2 withdrawn, the ":2" row is deleted rather than marked.
            assertNull(row("3G0002004:2"));
            assertEquals(Integer.valueOf(1), Preferences.from(context).getInt(Preferences.FILTER_TYPE));
        } finally {
            // Restores the grant even when an assertion above failed, so later tests see the
            // seeded server state.
            setMyOutputs(true, true);
        }
        // Given back: the second output's row is filled in again.
        assertTrue(checkUpdates());
        // Back to the seeded grant: the latch is set again and the second-output row returns with
        // its Garage name.
        assertTrue(row("3G0002004").isOutput1Latch());
        assertEquals("Garage", row("3G0002004:2").getDisplayName());
    }

    @Test
    public void checkEndsWhenThePreferencesFollowUpFails() throws Exception {
        // A pushed preference (1030) beside a grant set again unchanged (1002).
        pushPreference(Preferences.FILTER_TYPE, "1");
        setMyOutputs(true, true);
        try {
            // The network drops once the update list is in: both follow-up calls fail.
            assertFalse(checkUpdates(() -> AppDriver.networkLost(context)));
        } finally {
            // Restored in finally so a failed assertion does not leave the process offline for the
            // check below or for later tests.
            AppDriver.networkAvailable(context);
        }
        // Online again, the commands still queued on the server go through.
        checkUpdates();
    }

    /**
     * The worker as WorkManager makes and starts it (what work-testing's TestListenableWorkerBuilder
     * does; that artifact is not served here).
     */
    private ListenableWorker.Result runWorker() throws Exception {
        // Runs every executor task on the calling thread, so only replies posted to the main
        // looper need waitFor.
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory creates the worker reflectively from its class name.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context, CheckUpdatesWorker.class.getName(), params);
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        waitFor(result::isDone);
        return result.get();
    }

    @Test
    public void workerSucceedsOnlyWhenTheGatesHashMatchesTheServers() throws Exception {
        // The empty database gives a local hash that differs from the server's, so the worker
        // reports failure.
        assertEquals(ListenableWorker.Result.failure(), runWorker());

        fillFromServer();
        pushPreference(Preferences.FILTER_TYPE, "1");
        // After the fill the hashes agree and the worker succeeds, applying the pushed preference
        // on the way.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(Integer.valueOf(1), Preferences.from(context).getInt(Preferences.FILTER_TYPE));
    }

    @Test
    public void gatesHashAgreesWithTheServerOnTheLatchAndLockBits() throws Exception {
        try {
            // Output 1 latched (bit 4) and output 2 locked by the admin (bit 2).
            call(r -> ConnectionManager.getInstance().deviceLockGate3G(context, "3G0002004", "1", true, null, null, true, r));
            fillFromServer();
            assertTrue(row("3G0002004").isOutput2Disabled());
            // Asks the server's update check directly, passing "4" as given, for its devices hash;
            // the locally computed hash must equal it, latch and lock bits included.
            UserCheckUpdateRes server = (UserCheckUpdateRes) call(r -> ConnectionManager.getInstance().userCheckUpdates(context, "4", r));
            assertEquals(server.getDevicesHash(), DataBaseManager.getInstance().getGatesHash());

            // A template holding only the output-1 disabled flag; SquiDB's update writes just the
            // set values onto the matching row, so the local hash diverges.
            DormeTorDevice lockedHere = new DormeTorDevice();
            lockedHere.setIsOutput1Disabled(true);
            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq("3G0002004"), lockedHere);
            // After the local edit, the check reports the hashes as unequal.
            assertFalse(checkUpdates());
        } finally {
            // Clears the lock in finally so the gate is unlocked again for the other tests.
            call(r -> ConnectionManager.getInstance().deviceLockGate3G(context, "3G0002004", "1", false, null, null, false, r));
        }
    }

    @Test
    public void providersAnswerWithTheGateRowsAndTheSessionRow() throws Exception {
        fillFromServer();
        // Registers both providers under their authorities so this context's ContentResolver can
        // reach them.
        Robolectric.setupContentProvider(SquidbProvider.class, "com.dormetor.app.dbProvider");
        Robolectric.setupContentProvider(SharedPreferencesProvider.class, "com.dormetor.app.spProvider");
        ContentResolver resolver = context.getContentResolver();

        List<String> ids = new ArrayList<>();
        // Across all rows, indexes must strictly rise, which shows the devices URI returns rows
        // ordered by gate index.
        int lastIndex = -1;
        try (Cursor gates = resolver.query(Uri.parse("content://com.dormetor.app.dbProvider/devices"), null, null, null, null)) {
            while (gates.moveToNext()) {
                String id = gates.getString(gates.getColumnIndexOrThrow(DormeTorDevice.DEVICE_ID.getName()));
                if (SEEDED.contains(id)) {
                    ids.add(id);
                }
                int index = gates.getInt(gates.getColumnIndexOrThrow(DormeTorDevice.GATE_INDEX.getName()));
                assertTrue(index > lastIndex);
                lastIndex = index;
            }
        }
        // The seeded ids appear in exactly SEEDED's order.
        assertEquals(SEEDED, ids);

        // The preferences URI answers with one row of session values; isRegistered reads 1 for
        // true.
        try (Cursor session = resolver.query(Uri.parse("content://com.dormetor.app.spProvider/preferences"), null, null, null, null)) {
            assertTrue(session.moveToFirst());
            assertEquals(TOKEN, session.getString(session.getColumnIndexOrThrow("kst")));
            assertEquals(PHONE, session.getString(session.getColumnIndexOrThrow("userId")));
            assertEquals(0, session.getInt(session.getColumnIndexOrThrow("tokenType")));
            assertEquals(1, session.getInt(session.getColumnIndexOrThrow("isRegistered")));
            assertEquals("en", session.getString(session.getColumnIndexOrThrow("appLanguage")));
        }
    }

    @Test
    public void orderByIndexInRangeFlagsAndWidgetMapping() throws Exception {
        fillFromServer();
        DataBaseManager db = DataBaseManager.getInstance();
        // With -1, every seeded row comes back in index order.
        assertEquals(SEEDED, seededIds(db.getDevicesOrderedByIndex(new ArrayList<>(), -1)));

        // In range: 3G by the network, 4G-BT when online; plain BT rows go out with Bluetooth.
        db.toggle3gGates(true);
        db.toggle4gBtGates(true, false);
        DormeTorDevice seenByScan = new DormeTorDevice();
        seenByScan.setIsInRange(true);
        db.update(DormeTorDevice.DEVICE_ID.eq("BT0001003"), seenByScan);
        // BT0001003 was marked in range and then Bluetooth gates were taken offline, so it is
        // absent from the filtered list below.
        db.turnBluetoothGatesOffline();
        assertEquals(Arrays.asList("3G0001001", "3G0002004", "3G0002004:2", "4G0012002"),
                seededIds(db.getDevicesOrderedByIndex(new ArrayList<>(), 0)));
        // With both toggles off, no seeded row is left for the filtered query.
        db.toggle3gGates(false);
        db.toggle4gBtGates(false, false);
        assertEquals(Arrays.asList(), seededIds(db.getDevicesOrderedByIndex(new ArrayList<>(), 0)));

        // Widgets find their output's row, also after the table is rebuilt from the server.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Two widget ids from Robolectric's widget manager, tied below to the Garage output row
        // and to the main gate.
        int garage = widgets.createWidget(PalWidget.class, R.layout.pal_widget_new);
        int main = widgets.createWidget(PalWidget.class, R.layout.pal_widget_new);
        // Arguments are the row id, its device id and the widget id; only for a second-output row
        // do the two ids differ.
        db.saveWidgetIdToGate(context, "3G0002004:2", "3G0002004", garage);
        db.saveWidgetIdToGate(context, "3G0001001", "3G0001001", main);
        // gateNamesByDeviceId maps the row's display name to its widget id.
        assertEquals(Integer.valueOf(garage), db.gateNamesByDeviceId("3G0002004:2").get("Garage"));
        // The table is rebuilt from the server; the widget links must still resolve to the
        // refilled rows.
        db.recreate();
        fillFromServer();
        assertEquals(Arrays.asList("3G0002004:2"), seededIds(db.gateByWidgetId(garage)));
        assertEquals(Arrays.asList("3G0001001"), seededIds(db.gateByWidgetId(main)));
        // An id never saved maps to no row.
        assertTrue(db.gateByWidgetId(main + 100).isEmpty());

        // Deleting a row drops its widget and packs the other indexes to 0..n-1, stored as well.
        db.deleteDevice(context, "3G0001001");
        assertTrue(db.gateByWidgetId(main).isEmpty());
        // -1 is what the lookup gives when the device has no widget.
        assertEquals(-1, Utils.getGateWidgetFromSp(context, "3G0001001"));
        SharedPreferences stored = context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE);
        // Remaining rows are renumbered 0..n-1 with no gap, each also written to
        // PersistentDeviceIndex. For example, rows at 0..6 that lose index 0 become 0..5.
        List<DormeTorDevice> ordered = db.getDevicesOrderedByIndex(new ArrayList<>(), -1);
        for (int i = 0; i < ordered.size(); i++) {
            assertEquals(Integer.valueOf(i), ordered.get(i).getGateIndex());
            assertEquals(i, stored.getInt(ordered.get(i).getDeviceId(), -1));
        }
        assertFalse(stored.contains("3G0001001"));
    }
}
