/*
 * Tests the add-device wizard from the app's start: a registered seeded phone is written to the
 * preferences, the main screen is reached from the splash, and the wizard is opened from the
 * navigation drawer. Its steps are fragments looked up by their class's simple name as tag:
 * serial, code, output names, then an address search leading to step 4, whose Done creates the
 * device. Each outcome is checked in up to three places: the local gates table through
 * DataBaseManager, the server's device details through ConnectionManager, and the panel log read
 * over HTTP for installation progress. The clock moves only through the Robolectric main looper
 * and AppDriver.until, and tap waits out the click debounce before every button press.
 */
package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.activities.AddDeviceDecoderActivity;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.DeviceDetailsRes;
import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Adding a device from the drawer, from the app's start for the seeded phone, against the
 * stand-in server (address search, create) and its broker (intercom installation progress). The
 * devices created here are deleted at the end, so the seeded phone's list stays as other tests read it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * The test's application; preferences, permissions and package features are set on it before
     * the splash is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Serials whose create was attempted; each is added before Done is tapped, so the after step
     * deletes it even when a later check fails.
     */
    private final List<String> created = new ArrayList<>();
    /**
     * The main screen reached by startApp; shown, text and openWizard read from it, so startApp
     * must run first.
     */
    private DeviceScanActivity activity;

    @Before
    public void registeredSeedPhone() {
        // A saved login for 972500000001, so the splash treats the user as registered and opens
        // the main screen.
        Preferences prefs = Preferences.from(app);
        // The token is stored as written, together with token type 0, a zero timestamp and the
        // token-updated flag.
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setBoolean(Preferences.DID_UPDATE_TOKEN, true);
        prefs.setString(Preferences.USER_NAME, "Seed Owner");
        prefs.setDidUserAcceptedTerms(true);
        prefs.setUserRegistered(true);
        // The number is also kept under phoneNumber in the Dormetor preferences.
        app.getSharedPreferences("Dormetor", Context.MODE_PRIVATE).edit().putString("phoneNumber", "972500000001").apply();
        // Granted up front, so no permission request stops the splash or the scanner; CAMERA
        // serves the QR tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
    }

    @After
    public void deleteCreatedDevices() {
        for (String serial : created) {
            // AppDriver.call hands the delete its callback r and returns what that callback got;
            // the result is not checked, so a serial the server never created does not fail the
            // cleanup.
            AppDriver.call(r -> ConnectionManager.getInstance().deviceDeleteDevice(app, serial, r));
            // The gates table outlives the test (a process-wide helper), so the next test starts with the seeded rows only.
            DataBaseManager.getInstance().deleteDeviceAllOutputs(app, serial);
        }
    }

    /** Splash, then the main screen it opens, once the gates list is loaded. */
    private void startApp() {
        // Frames only as the test's clock moves: the wizard's layout listener relays out on every frame.
        ShadowChoreographer.setPaused(true);
        // setup brings the splash to resumed; the activity it starts is only recorded, so it is
        // built by hand from the recorded intent below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper 600 ms ahead so the splash's delayed work runs and its next
        // activity is requested.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(DeviceScanActivity.class, next).setup().get();
        // Readiness is exactly one table row for the seeded serial 3G0001001; until reports false
        // if that never holds, which fails the assertion.
        assertTrue(AppDriver.until(() -> DataBaseManager.getInstance().getDeviceBySerial("3G0001001").size() == 1));
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // The failure message is the class's simple name; the fragment is looked up again after
        // the wait because the lambda returns only a boolean.
        assertTrue(type.getSimpleName(), AppDriver.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
            return f != null && f.isVisible();
        }));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** A tap on a button, after the 1 s a SingleClickListener drops repeated taps for. */
    private static void tap(View v) {
        // 1100 ms of looper time is just past the 1 s window, so two taps in a row are both taken;
        // until with a condition already true then returns without waiting on any state.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        v.performClick();
        AppDriver.until(() -> true);
    }

    private static String snackText() {
        // Gives the empty string when no snackbar was ever shown, so comparing with an expected
        // message fails the assertion instead of throwing.
        return SnackBarUtils.getSnackbar() == null ? "" : ((TextView) SnackBarUtils.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private String text(String key) {
        // Expected messages come from the activity's translation manager, so they match the
        // language the app loaded.
        return activity.getTranslationManager().getTranslationString(key);
    }

    private void openWizard() {
        NavigationView drawer = activity.findViewById(R.id.navigation);
        // performIdentifierAction runs the drawer item's action directly, without opening the
        // drawer.
        drawer.getMenu().performIdentifierAction(R.id.settings_add_new_gate, 0);
        shown(AddNewGateFragment_1.class);
    }

    /** Step 3: the first name, Next, then (two-output serials: the second input is shown) the second name, Next. */
    private void names(String first, String second) {
        // Step 3 must be visible before its name field is filled.
        AddNewGateFragment_3 step3 = shown(AddNewGateFragment_3.class);
        step3.mGateInputEt.setText(first);
        View next = step3.getView().findViewById(R.id.addNewGateNextButton);
        tap(next);
        ViewFlipper flipper = step3.getView().findViewById(R.id.addNewGateTf);
        // The flipper moves to child 1, the second name's input, only for a two-output serial; a
        // one-output serial stays at child 0 and goes on to the address search.
        assertEquals(second != null ? 1 : 0, flipper.getDisplayedChild());
        if (second != null) {
            // Step 4 must not exist yet while the second name is still asked for.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_4"));
            ((TextView) step3.getView().findViewById(R.id.addNewGateSecondInput)).setText(second);
            tap(next);
        }
    }

    /** Step 4: the address search answered by the server, the first match picked. */
    private AddNewGateFragment_4 address(String keywords, String expectFirst) {
        AddressFragment search = shown(AddressFragment.class);
        ((SearchView) search.getView().findViewById(R.id.addressSearchView)).setQuery(keywords, false);
        RecyclerView rows = search.getView().findViewById(R.id.autoCompleteRecycler);
        // Waits for the server's matches to produce a first row; a holder exists only once the
        // RecyclerView has laid that row out.
        assertTrue("address rows", AppDriver.until(() -> rows.findViewHolderForAdapterPosition(0) != null));
        TextView first = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textHolder);
        assertEquals(expectFirst, first.getText().toString());
        // The tap on the first match closes the search and puts its text into step 4's address
        // field, which is checked next.
        tap(first);
        AddNewGateFragment_4 step4 = shown(AddNewGateFragment_4.class);
        assertEquals(expectFirst, step4.mGateInputEt.getText().toString());
        return step4;
    }

    private void done(AddNewGateFragment_4 step4) {
        // Done on step 4 sends the create request; each caller checks what follows.
        tap(step4.getView().findViewById(R.id.addNewGateNextButton));
    }

    private static Device onServer(String serial) {
        // A null first result gives null; anything else is taken as a details response and its
        // device returned.
        Object[] res = AppDriver.call(r -> ConnectionManager.getInstance().deviceGetDeviceDetails(RuntimeEnvironment.getApplication(), serial, null, r));
        return res[0] == null ? null : ((DeviceDetailsRes) res[0]).getDevice();
    }

    private static List<DormeTorDevice> rows(String serial) {
        return DataBaseManager.getInstance().getDeviceBySerial(serial);
    }

    private static String panelLog(String serial) throws Exception {
        // The panel log for the serial, fetched over HTTP from the address in the dormetor.server
        // system property and read as UTF-8.
        try (InputStream in = new URL(System.getProperty("dormetor.server") + "/panel/" + serial + "/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The installation_progress states the panel of this serial got, in order. */
    private static String progress(String serial) {
        try {
            // The log is a JSON object whose messages array holds entries with a topic and a
            // message; only installation_progress messages count, and each must be on the topic
            // d/<serial>/p2p.
            JSONArray got = new org.json.JSONObject(panelLog(serial)).getJSONArray("messages");
            List<Integer> states = new ArrayList<>();
            for (int i = 0; i < got.length(); i++) {
                org.json.JSONObject m = got.getJSONObject(i).getJSONObject("message");
                if (m.getString("type").equals("installation_progress")) {
                    assertEquals("d/" + serial + "/p2p", got.getJSONObject(i).getString("topic"));
                    states.add(m.getJSONObject("payload").getInt("state"));
                }
            }
            // The states are compared as text: 0 then 1 gives [0, 1], and no message at all gives
            // [].
            return states.toString();
        } catch (Exception e) {
            // Any read or parse failure becomes an AssertionError, since the lambdas that call
            // this cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Typed serial of a two-output 3G gate: each step's check, both names, the address search, create, two rows. */
    @Test
    public void addATypedTwoOutputDevice() throws Exception {
        startApp();
        openWizard();
        AddNewGateFragment_1 step1 = shown(AddNewGateFragment_1.class);
        // Next with an empty serial leaves step 1 with the fill_all_fields error on its wrapper.
        step1.goToNextStep();
        assertEquals(text("fill_all_fields"), step1.mGateInputWrapper.getError().toString());
        // Only letters and digits are taken.
        step1.mGateInputEt.setText("3G-0064001");
        assertEquals("", step1.mGateInputEt.getText().toString());
        step1.mGateInputEt.setText("3G0064001");
        step1.goToNextStep();

        AddNewGateFragment_2 step2 = shown(AddNewGateFragment_2.class);
        step2.goToNextStep();
        assertEquals(text("fill_all_fields"), step2.mGateInputWrapper.getError().toString());
        step2.mGateInputEt.setText("12a4");
        // The code field takes digits only: 12a4 is dropped whole, leaving the field empty.
        assertEquals("", step2.mGateInputEt.getText().toString());
        step2.mGateInputEt.setText("1234");
        step2.goToNextStep();

        names("Main", "Side");
        shown(AddressFragment.class);
        // Step 4 is already in the manager beneath the search, so it is fetched by tag while it is
        // not visible.
        AddNewGateFragment_4 step4 = (AddNewGateFragment_4) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_4");
        // Leaving the search without a pick: Done refuses an empty address.
        activity.onBackPressed();
        // Back from the search without a pick returns to step 4.
        shown(AddNewGateFragment_4.class);
        done(step4);
        assertEquals(text("fill_all_fields"), snackText());
        // The refused Done stored no row for the serial.
        assertTrue(rows("3G0064001").isEmpty());

        // A click on the address field opens the search again.
        step4.mGateInputEt.performClick();
        address("Harbor", "1 Harbor Road, Haifa");
        created.add("3G0064001");
        done(step4);

        // Back on the gates list with "device_added"; both outputs stored, with the kind's default icon and colour.
        shown(GatesFragment.class);
        // The device_added message is awaited, since the snackbar may come after the gates list is
        // shown.
        assertTrue(AppDriver.until(() -> text("device_added").equals(snackText())));
        // The wizard's first step is gone from the manager once the device is added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_1"));
        assertEquals(1, rows("3G0064001").size());
        // A two-output serial gives two rows: the serial itself for output 1 and serial:2 for
        // output 2.
        assertEquals(1, rows("3G0064001:2").size());
        DormeTorDevice row = rows("3G0064001").get(0);
        assertEquals("Main", row.getName1());
        assertEquals("Side", row.getName2());
        assertEquals(SharedConstants.GATE_3G_DEFAULT_ICON, row.getOutput1Icon());
        assertEquals(SharedConstants.GATE_3G_DEFAULT_COLOR, row.getOutput1Color());
        Device server = onServer("3G0064001");
        assertEquals("1 Harbor Road, Haifa", server.getAddress());
        // The server marks output 2 as present and gives it the same default icon as output 1.
        assertEquals(Boolean.TRUE, server.getOutput2());
        assertEquals(SharedConstants.GATE_3G_DEFAULT_ICON, server.getOutput2Icon());
    }

    /** Scanned intercom: the QR text fills serial and code (step 2 passes by itself); installation progress 0 and 1 over MQTT. */
    @Test
    public void addAScannedIntercom() throws Exception {
        // The camera feature is reported present before the app starts, ahead of the scan button's
        // tap below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        startApp();
        openWizard();
        AddNewGateFragment_1 step1 = shown(AddNewGateFragment_1.class);
        // The toolbar's right image requests the QR scanner for a result, checked next by its
        // component.
        tap(activity.findViewById(R.id.rightToolbarImageView));
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(AddDeviceDecoderActivity.class.getName(), request.intent.getComponent().getClassName());
        // AppDriver.next gives the activity the main screen requested, here the scanner.
        AddDeviceDecoderActivity scanner = (AddDeviceDecoderActivity) AppDriver.next(activity);
        QRCodeReaderView reader = scanner.getQrCodeReaderView();
        // The reader's listener is read from its private field, so decoded text can be handed to
        // it with no camera frames.
        QRCodeReaderView.OnQRCodeReadListener read = ReflectionHelpers.getField(reader, "mOnQRCodeReadListener");
        // A QR code that is not the device's JSON keeps the scanner open.
        read.onQRCodeRead("https://example.invalid/", null);
        // Text that is not the device's JSON leaves the scanner open, as the check shows.
        assertFalse(scanner.isFinishing());
        // Device JSON with sn and code makes the scanner finish with a result.
        read.onQRCodeRead("{\"sn\":\"VP0064003\",\"code\":\"5678\"}", null);
        assertTrue(scanner.isFinishing());
        // Robolectric does not deliver the scanner's result by itself; receiveResult passes its
        // code and intent back to the main screen.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        shown(AddNewGateFragment_3.class);
        // Step 2 is fetched by tag while step 3 shows, to read the code it was given.
        AddNewGateFragment_2 step2 = (AddNewGateFragment_2) activity.getSupportFragmentManager().findFragmentByTag("AddNewGateFragment_2");
        assertEquals("5678", step2.mGateInputEt.getText().toString());
        assertEquals("VP0064003", step1.mGateInputEt.getText().toString());
        // Progress 0 reaches the panel before any name is entered, once the scanned serial and
        // code are in.
        assertTrue(AppDriver.until(() -> progress("VP0064003").equals("[0]")));
        names("Lobby", "Side door");
        AddNewGateFragment_4 step4 = address("Garden", "12 Garden Street, Tel Aviv");
        // An intercom serial gets the VP default icon and colour on the device about to be added.
        assertEquals(SharedConstants.GATE_VP_DEFAULT_ICON, step4.mDeviceToAdd.getIcon());
        assertEquals(SharedConstants.GATE_VP_DEFAULT_COLOR, step4.mDeviceToAdd.getColor());
        created.add("VP0064003");
        done(step4);

        shown(GatesFragment.class);
        assertEquals(1, rows("VP0064003").size());
        assertEquals(1, rows("VP0064003:2").size());
        assertEquals("Lobby", onServer("VP0064003").getName1());
        // After the create the panel also gets state 1, after the earlier 0.
        assertTrue(AppDriver.until(() -> progress("VP0064003").equals("[0, 1]")));
    }

    /** The camera refused in the scanner's own request: a tap on the flash button leaves the scanner running. */
    @Test
    public void flashTappedWithoutCameraPermission() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        startApp();
        openWizard();
        shown(AddNewGateFragment_1.class);
        tap(activity.findViewById(R.id.rightToolbarImageView));
        // The grant is gone by the time the scanner comes up (a one-time grant lapsed); the user denies its request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The scanner comes up after the denial, so its own camera request is the one answered.
        AddDeviceDecoderActivity scanner = (AddDeviceDecoderActivity) AppDriver.next(activity);
        // The request code the scanner used, so the denial answers that very request.
        int code = shadowOf(scanner).getLastRequestedPermission().requestCode;
        scanner.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        tap(scanner.findViewById(R.id.flash));
        assertFalse(scanner.isFinishing());
    }

    /** A one-output (LPR) serial: one name, one row. Then a typed intercom serial the server refuses: its message, progress 0 and 3. */
    @Test
    public void oneOutputDeviceThenAServerError() throws Exception {
        startApp();
        openWizard();
        AddNewGateFragment_1 step1 = shown(AddNewGateFragment_1.class);
        // This serial shows one name input: names gets no second name, and only one row is
        // expected.
        step1.mGateInputEt.setText("PARK0064002");
        step1.goToNextStep();
        AddNewGateFragment_2 step2 = shown(AddNewGateFragment_2.class);
        step2.mGateInputEt.setText("4321");
        step2.goToNextStep();
        names("Visitors", null);
        AddNewGateFragment_4 step4 = address("Hill", "5 Hill Avenue, Jerusalem");
        // The LPR default icon and colour are set on the device before Done.
        assertEquals(SharedConstants.GATE_LPR_DEFAULT_ICON, step4.mDeviceToAdd.getIcon());
        assertEquals(SharedConstants.GATE_LPR_DEFAULT_COLOR, step4.mDeviceToAdd.getColor());
        created.add("PARK0064002");
        done(step4);
        shown(GatesFragment.class);
        assertEquals(1, rows("PARK0064002").size());
        // No serial:2 row for a one-output device, and the server has output 2 off.
        assertTrue(rows("PARK0064002:2").isEmpty());
        assertEquals(Boolean.FALSE, onServer("PARK0064002").getOutput2());

        // The seeded intercom's serial typed: the server refuses it, step 4 stays with the server's
        // message, and the panel is told installation progress 0, then 3.
        openWizard();
        step1 = shown(AddNewGateFragment_1.class);
        // VP0001005 is a seeded device already named Lobby door; it is not put in created, so the
        // cleanup leaves it alone.
        step1.mGateInputEt.setText("VP0001005");
        step1.goToNextStep();
        step2 = shown(AddNewGateFragment_2.class);
        step2.mGateInputEt.setText("1111");
        step2.goToNextStep();
        names("Copy", "Copy 2");
        step4 = address("Haifa", "1 Harbor Road, Haifa");
        done(step4);
        // The server's message is shown as it came, not through a translation key.
        assertTrue(AppDriver.until(() -> "Device already registered".equals(snackText())));
        assertTrue(step4.isVisible());
        // The wizard's status ends at 4 after the refusal, and the seeded row keeps its name.
        assertEquals(Integer.valueOf(4), step4.mAddGateStatus.getValue());
        assertEquals("Lobby door", rows("VP0001005").get(0).getName1());
        assertTrue(AppDriver.until(() -> progress("VP0001005").equals("[0, 3]")));
    }
}
