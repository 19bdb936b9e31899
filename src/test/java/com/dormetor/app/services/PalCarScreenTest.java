/*
 * Robolectric tests of the car app: `PalCarService`'s session is created against a
 * `TestCarContext`, and the screen it pushes is read through its templates. Before each test the
 * phone is registered, the local database is rebuilt and filled with the server's device list, and
 * a fresh car context is made, so the screen reads gates from the same data the phone app uses.
 * Tests check which gates appear as grid tiles and how they page, the message shown to an
 * unregistered, secondary or offline phone, and that tapping a tile records an open in the
 * server's log, including the Bluetooth side of a dual open.
 */
package com.dormetor.app.services;

import static com.dormetor.app.AppDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.dormetor.app.AppDriver;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.dormetor.shared.data.types.responses.HistoryResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.gate.BluetoothGate;

/** The car screen from PalCarService's session, with app-testing's TestCarContext as the car host. */
@RunWith(RobolectricTestRunner.class)
public class PalCarScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TestCarContext car;

    /**
     * Also called directly from a test, after a new process is simulated, to seed again.
     */
    @Before
    public void seedPhoneWithItsGates() throws Exception {
        register(true, 0);
        // The database is recreated before the device list is added, so gates from earlier tests
        // don't stay behind.
        DataBaseManager.getInstance().recreate();
        // What the gates screen does with the server's device list (DeviceLoadResponse).
        Object[] r = call(response -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, response));
        DataBaseManager.getInstance().addGates((DeviceRes) r[0], context);
        // A new car context per test, so toasts and pushed screens start empty.
        car = TestCarContext.createCarContext(context);
    }

    private void register(boolean registered, int tokenType) {
        Preferences prefs = Preferences.from(context);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        // Token type 0 is treated as the primary phone and 1 as a secondary one, by the messages
        // the tests expect.
        prefs.setInt(Preferences.TOKEN_TYPE, tokenType);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setUserRegistered(registered);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper and sleeps 20 ms per round, for up to 20 seconds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is read once more after the loop, so one that became true right at the
        // deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The host binds PalCarService and creates its session; the session's first screen. */
    private PalCarScreen startCarApp() {
        PalCarService service = Robolectric.setupService(PalCarService.class);
        // Moving the session to CREATED makes it push its first screen onto the test screen
        // manager, where it is read back.
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.CREATED);
        return (PalCarScreen) car.getCarService(TestScreenManager.class).getScreensPushed().get(0);
    }

    private static List<String> titles(Template template) {
        List<String> titles = new ArrayList<>();
        for (Item item : ((GridTemplate) template).getSingleList().getItems()) {
            titles.add(((GridItem) item).getTitle().toString());
            // Every tile must carry an image as well as a title.
            assertNotNull(((GridItem) item).getImage());
        }
        return titles;
    }

    private static boolean isGrid(Screen screen) {
        Template t = screen.onGetTemplate();
        // A grid counts as ready only when it is not loading and holds at least one tile; loading
        // or empty grids and message templates do not count.
        return t instanceof GridTemplate && !((GridTemplate) t).isLoading() && ((GridTemplate) t).getSingleList().getItems().size() > 0;
    }

    private String text(String key) {
        return TranslationManager.getInstance(context).getTranslationString(key);
    }

    private List<String> toasts() {
        List<String> toasts = new ArrayList<>();
        // The test app manager keeps every toast shown on this car context until it is reset.
        for (CharSequence t : car.getCarService(TestAppManager.class).getToastsShown()) {
            toasts.add(t.toString());
        }
        return toasts;
    }

    private void tap(Screen screen, String title) throws Exception {
        for (Item item : ((GridTemplate) screen.onGetTemplate()).getSingleList().getItems()) {
            if (((GridItem) item).getTitle().toString().equals(title)) {
                ((GridItem) item).getOnClickDelegate().sendClick(new OnDoneCallback() {
                    @Override
                    public void onSuccess(Bundleable response) {
                    }
                });
                return;
            }
        }
        // A missing title fails the test rather than tapping nothing.
        throw new AssertionError("no tile " + title);
    }

    private int opensLogged(String deviceId, int openBy) throws Exception {
        int n = 0;
        for (HistoryElement l : ((HistoryResponse) call(r -> ConnectionManager.getInstance().userGetLog(context, deviceId, r))[0]).getLog()) {
            // Counts log entries whose type equals `openBy` and whose operation is "sr1".
            n += l.getType() == openBy && "sr1".equals(l.getOperation()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void registeredPrimaryPhoneSeesItsNetworkGatesInPages() throws Exception {
        PalCarScreen screen = startCarApp();
        waitFor(() -> isGrid(screen));
        // 3G and 4G-BT gates only: not the Bluetooth-only gate, the intercom or the parking place.
        List<String> all = titles(screen.onGetTemplate());
        // Compared as a set for the gates present and by size for duplicates; order is checked by
        // the paging below.
        assertEquals(Set.of("Main gate", "Parking barrier", "Entrance", "Garage"), new HashSet<>(all));
        assertEquals(4, all.size());

        // Pages of a smaller grid: each further page holds the next gates.
        PalCarScreen first = new PalCarScreen(car, 1);
        waitFor(() -> isGrid(first));
        TestScreenManager screens = car.getCarService(TestScreenManager.class);
        List<String> paged = new ArrayList<>(titles(first.onGetTemplate()));
        Screen page = first;
        // Three steps from the first page reach the fourth, and the titles gathered over all pages
        // must equal the full grid in order.
        for (int i = 1; i < 4; i++) {
            ((PalCarScreen) page).onNextScreen();
            page = screens.getScreensPushed().get(screens.getScreensPushed().size() - 1);
            paged.addAll(titles(page.onGetTemplate()));
        }
        assertEquals(all, paged);
    }

    @Test
    public void unregisteredSecondaryOrOfflinePhoneGetsItsMessage() throws Exception {
        register(false, 0);
        PalCarScreen screen = startCarApp();
        waitFor(() -> screen.onGetTemplate() instanceof MessageTemplate);
        assertEquals(text("android_auto_please_login_alert"), ((MessageTemplate) screen.onGetTemplate()).getMessage().toString());

        register(true, 1);
        PalCarScreen secondary = startCarApp();
        waitFor(() -> secondary.onGetTemplate() instanceof MessageTemplate);
        assertEquals(text("android_auto_secondary_device"), ((MessageTemplate) secondary.onGetTemplate()).getMessage().toString());

        register(true, 0);
        // Runs the block while the server is unreachable, so the screen shows an offline toast and
        // never a ready grid.
        AppDriver.serverDown(() -> {
            PalCarScreen offline = startCarApp();
            waitFor(() -> toasts().contains(text("no_internet_connection_auto")));
            assertFalse(isGrid(offline));
        });
    }

    @Test
    public void tapOpensTheGateThroughTheServer() throws Exception {
        // The Bluetooth half of a 4G-BT open: a fresh BLEManager, Bluetooth on, the gate's radio advertising.
        AppDriver.newProcess(context);
        seedPhoneWithItsGates();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DormeTorDevice row = DataBaseManager.getInstance().getDeviceBySerial("4G0012002").get(0);
        // The gate stub uses the MAC address and key stored for 4G0012002, so the phone can find
        // and open it.
        BluetoothGate gate = new BluetoothGate(context, "4G0012002", row.getMacAddress(), row.getKey());
        gate.startAdvertising();
        PalCarScreen screen = startCarApp();
        waitFor(() -> isGrid(screen));
        int before = opensLogged("3G0001001", 104);
        tap(screen, "Main gate");
        waitFor(() -> toasts().contains(text("open_device_success")));
        // Waiting for the grid again shows the screen returned to its tiles after the open.
        waitFor(() -> isGrid(screen));
        assertEquals(before + 1, opensLogged("3G0001001", 104));

        // A 4G-BT gate: the network side of the dual open, and the Bluetooth side (the scan finds the gate within 2 s).
        car.getCarService(TestAppManager.class).reset();
        int before4g = opensLogged("4G0012002", 100);
        // Opens logged for this device are counted separately for the network type (100) and for
        // `overBluetooth` (8), before the tap.
        int overBluetooth = opensLogged("4G0012002", 8);
        tap(screen, "Parking barrier");
        waitFor(() -> toasts().contains(text("open_device_success")));
        assertEquals(before4g + 1, opensLogged("4G0012002", 100));
        // The stub must have counted exactly one open, and the server log one more Bluetooth open,
        // each polled through `AppDriver.until`.
        assertTrue(AppDriver.until(() -> gate.opens() == 1));
        assertTrue(AppDriver.until(() -> {
            try {
                return opensLogged("4G0012002", 8) == overBluetooth + 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
