/*
 * Drives the main gates screen under Robolectric, one scenario per test: loading, filtering and
 * reordering gates, opening and latching them over the network, the LPR guest flow, drawer
 * actions, terms acceptance, offline handling and session checks. Before each test,
 * registeredSeedPhone resets the process, seeds a registered phone and recreates the database.
 * Most tests then call start to build DeviceScanActivity and wait for the gate list. Results are
 * read back from the server log (serverLogCount), the latest snackbar (snackText), preferences and
 * the adapter. AppDriver.until polls a condition so asynchronous network and database work can
 * finish before an assertion. Tests that cut the network restore it in a finally block, so the
 * next test begins online.
 */
package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.activities.AboutUsActivity;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.HistoryResponse;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main gates screen (DeviceScanActivity + GatesFragment) for the seeded registered phone (and phones 97250062xxxx of its own), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GatesScreenTest {

    /**
     * The application context from Robolectric, shared by the preference reads, the server calls
     * and the SharedPreferences checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registeredSeedPhone() {
        // Order matters: the process is reset first, then the registered phone is seeded, and last
        // the database is recreated, so every test begins with an empty gate table that start then
        // fills.
        AppDriver.newProcess(context);
        AppDriver.seedRegisteredPhone(context);
        DataBaseManager.getInstance().recreate();
    }

    /** A phone of this class's own range, registered on the stand-in server (a stand-in route) with no gates, as this phone's user. */
    private void registerOwnPhone(String phone) throws Exception {
        // Posts to the route for the given phone and takes the "user" object from the JSON reply.
        // Its "token" becomes the sessionToken preference, and the phone becomes userId, replacing
        // the seeded values. Call this before any activity is built.
        JsonObject user = JsonParser.parseString(AppDriver.standIn(context, "POST", "un/test/phone/" + phone, "{}")).getAsJsonObject().getAsJsonObject("user");
        Preferences.from(context).setString("userId", phone);
        Preferences.from(context).setString("sessionToken", user.get("token").getAsString());
    }

    /** Starts the main screen and waits until the gate list is in the DB. */
    private GatesFragment start() throws InterruptedException {
        // setup() drives the activity through create, start and resume, so the fragment has been
        // added under the "GatesFragment" tag by the time it is looked up.
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        GatesFragment f = (GatesFragment) activity.getSupportFragmentManager().findFragmentByTag("GatesFragment");
        assertNotNull(f);
        // Waits on two conditions: the database holds at least one gate, and the load status
        // LiveData equals 3. The database check alone could pass while the view model is still
        // loading.
        AppDriver.until(() -> DataBaseManager.getInstance().getAllGates().getCount() > 0 && Integer.valueOf(3).equals(f.mGateLoadViewModel.getGatesLoadStatus().getValue()));
        return f;
    }

    private static DormeTorDevice gate(String id) {
        // Returns the first row that getDeviceBySerial finds for the id. If no gate has that id,
        // get(0) throws.
        return DataBaseManager.getInstance().getDeviceBySerial(id).get(0);
    }

    private int serverLogCount(String deviceId, String operation) throws InterruptedException {
        // AppDriver.call runs the request and returns the callback's arguments; the first is cast
        // to HistoryResponse. The loop counts log entries whose operation equals the argument. For
        // example, entries sr1, latch1 and sr1 with "sr1" give 2. Because equals is called on the
        // argument, an entry with a null operation simply does not count.
        HistoryResponse r = (HistoryResponse) AppDriver.call(response -> ConnectionManager.getInstance().userGetLog(context, deviceId, response))[0];
        int n = 0;
        for (HistoryElement e : r.getLog()) {
            n += operation.equals(e.getOperation()) ? 1 : 0;
        }
        return n;
    }

    private static Integer openStatus(GatesFragment f) {
        // The current LiveData value, which can be null if nothing has been posted yet.
        return f.mGateOpenViewModel.getGatesOpenStatus().getValue();
    }

    @Test
    public void gateListFromServerThenSearchFiltersToggleAndReorder() throws Exception {
        GatesFragment f = start();
        RecyclerView list = f.getView().findViewById(R.id.gateRecyclerView);
        int all = f.mAdapter.getItemCount();
        // The seeded phone is expected to see at least six rows; `all` is the unfiltered count
        // that later steps return to.
        assertTrue(all >= 6);

        // Text search: case-insensitive on name or id.
        f.mAdapter.getFilter().filter("3g0002");
        // The adapter's Filter publishes its results later on the main looper. The test therefore
        // first waits for the count to drop below `all`, and only then asserts the exact 2.
        AppDriver.until(() -> f.mAdapter.getItemCount() < all);
        assertEquals(2, f.mAdapter.getItemCount());
        // An empty query clears the text filter, and the wait confirms the full list is back
        // before the chips are tried.
        f.mAdapter.getFilter().filter("");
        AppDriver.until(() -> f.mAdapter.getItemCount() == all);

        // Predefined chips: LPR keeps the park row, VP the intercom; unchecking shows all again.
        Chip lpr = f.getView().findViewById(R.id.lprChip);
        // Each chip is unchecked before the next one is checked, so only one predefined filter is
        // active at a time.
        lpr.setChecked(true);
        AppDriver.until(() -> f.mAdapter.getItemCount() == 1);
        lpr.setChecked(false);
        Chip vp = f.getView().findViewById(R.id.vpChip);
        vp.setChecked(true);
        AppDriver.until(() -> f.mAdapter.getItemCount() == 1);
        vp.setChecked(false);
        // 3G keeps both 3G gates (the two-output one as two rows) and leaves out 4G-BT; 4G-BT keeps its one gate.
        Chip cell = f.getView().findViewById(R.id.cellularChip);
        cell.setChecked(true);
        AppDriver.until(() -> f.mAdapter.getItemCount() == 3);
        assertEquals(3, f.mAdapter.getItemCount());
        cell.setChecked(false);
        Chip spider = f.getView().findViewById(R.id.spiderChip);
        spider.setChecked(true);
        AppDriver.until(() -> f.mAdapter.getItemCount() == 1);
        assertEquals("4G0012002", DataBaseManager.getInstance().getDevicesOrderedByIndex(null, 2).get(0).getDeviceId());
        spider.setChecked(false);
        AppDriver.until(() -> f.mAdapter.getItemCount() == all);

        // List/tile toggle is stored and sent again.
        f.getView().findViewById(R.id.filter).performClick();
        // Clicking the toggle stores "imageFilter" as the filter type and clears filterUploaded,
        // marking the new choice as not yet sent.
        assertEquals("imageFilter", Preferences.from(context).getString("filterType"));
        assertFalse(Preferences.from(context).getBoolean("filterUploaded"));

        // Drag reorder: moving row 0 to the end is written to PersistentDeviceIndex and the DB.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        String first = DataBaseManager.getInstance().getDevicesOrderedByIndex(null, -1).get(0).getDeviceId();
        // The two calls follow a drag: onViewMoved moves the row, then onIndexChanged commits the
        // new positions. For example, with all = 7, the first gate moves to index 6. It is then 6
        // in PersistentDeviceIndex under its id, 6 as its gateIndex in the database, and last in
        // the ordered query.
        f.mAdapter.onViewMoved(0, all - 1);
        f.mAdapter.onIndexChanged(list, 0, all - 1);
        assertEquals(all - 1, context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE).getInt(first, -1));
        assertEquals(Integer.valueOf(all - 1), gate(first).getGateIndex());
        assertEquals(first, DataBaseManager.getInstance().getDevicesOrderedByIndex(null, -1).get(all - 1).getDeviceId());

        // Kept across a restart with a new database: the list comes again from the server in the moved order.
        DataBaseManager.getInstance().recreate();
        start();
        assertEquals(first, DataBaseManager.getInstance().getDevicesOrderedByIndex(null, -1).get(all - 1).getDeviceId());
    }

    @Test
    public void openOverTheNetwork3GAnd4G() throws Exception {
        GatesFragment f = start();
        // The listener is built around the fragment and called directly, not through a row tap.
        GatesItemListener listener = new GatesItemListener(f);
        // The server count is taken before the open, so the check after it is relative (before +
        // 1) and does not depend on earlier entries.
        int before = serverLogCount("3G0001001", "sr1");

        listener.openGate3G(gate("3G0001001"));
        AppDriver.until(() -> Integer.valueOf(3).equals(openStatus(f)));
        assertEquals(Integer.valueOf(3), openStatus(f));
        assertNotNull(gate("3G0001001").getLastOpen());
        assertEquals(before + 1, serverLogCount("3G0001001", "sr1"));

        // 4G-BT with nothing in BLE range: the network half only (rn = hex epoch).
        f.mGateOpenViewModel.setGatesOpenStatus(0);
        int before4g = serverLogCount("4G0012002", "sr1");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        listener.openGate4gBt(gate("4G0012002"));
        // Success is judged by the server log gaining an sr1 entry for 4G0012002, not by the open
        // status.
        AppDriver.until(() -> serverLogCount4g(before4g));
        assertEquals(before4g + 1, serverLogCount("4G0012002", "sr1"));
    }

    /**
     * Returns serverLogCount as a boolean so it can be polled inside until, and catches the
     * checked InterruptedException there.
     */
    private boolean serverLogCount4g(int before) {
        try {
            return serverLogCount("4G0012002", "sr1") > before;
        } catch (InterruptedException e) {
            return true;
        }
    }

    @Test
    public void openStatusCodesAndRefusals() throws Exception {
        GatesFragment f = start();
        DormeTorDevice g = gate("3G0001001");
        // The response handler is bound to one fragment and gate and fed hand-built OpenGateRes
        // objects, so each status branch is checked without a network call.
        OpenGate3GResponse r = new OpenGate3GResponse(f, g);
        // Each status shows its message (the screen then resets the status to 0).
        OpenGateRes res = new OpenGateRes();
        res.setGroupViolation(true);
        // snackText idles the main looper first, so the text read is that of the snackbar this
        // response just showed.
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("3g_group_violation"), snackText());

        // The server refuses output 2 of a one-output gate in the body: the failure message.
        DormeTorDevice second = gate("3G0001001");
        // The ":2" suffix asks for the second output of a gate that has one output, so this open
        // goes to the server and is refused there.
        second.setDeviceId("3G0001001:2");
        new GatesItemListener(f).openGate3G(second);
        // The refusal arrives asynchronously, so the test polls the snackbar text until the
        // failure message shows up.
        AppDriver.until(() -> f.mTranslationManager.getTranslationString("open_device_fail").equals(snackText()));
        assertEquals(f.mTranslationManager.getTranslationString("open_device_fail"), snackText());

        // The same response object is reused, with one flag switched at a time. With both flags
        // false, the handler falls through to the general failure message.
        res.setGroupViolation(false);
        res.setTimerEvent(true);
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("timer_event_enabled"), snackText());
        res.setTimerEvent(false);
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("open_device_fail"), snackText());
    }

    private static String snackText() {
        // Runs the posted main-thread work, then reads the text view of the snackbar most recently
        // kept by SnackBarUtils.
        ShadowLooper.idleMainLooper();
        return ((TextView) com.dormetor.app.utils.SnackBarUtils.getSnackbar().getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void latchWithWarningThenServerLatched() throws Exception {
        GatesFragment f = start();
        // Passing true asks to latch. A warning dialog comes first, and nothing reaches the server
        // until its positive button is pressed.
        new GatesItemListener(f).latchOnGate(gate("3G0001001"), true);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Waits until the stored gate reports output 1 latched. The open status is then expected
        // to be 7, and the server log holds one latch1 entry.
        AppDriver.until(() -> Boolean.TRUE.equals(gate("3G0001001").isOutput1LatchStatus()));
        assertEquals(Integer.valueOf(7), openStatus(f));
        assertEquals(1, serverLogCount("3G0001001", "latch1"));

        // Unlatch the same way (the 1 s tap lock released first).
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Passing false unlatches, and the request again goes through a confirmation dialog before
        // it is sent.
        new GatesItemListener(f).latchOnGate(gate("3G0001001"), false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> Boolean.FALSE.equals(gate("3G0001001").isOutput1LatchStatus()));
        assertEquals(Boolean.FALSE, gate("3G0001001").isOutput1LatchStatus());
    }

    @Test
    public void lprGuestApproved() throws Exception {
        GatesFragment f = start();
        // Starting a guest entrance on the park gate adds LprInviteUserFragment, which the test
        // looks up by its tag.
        new GatesItemListener(f).setGuestEntrance(gate("park_1001"));
        AppDriver.until(() -> f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment") != null);
        LprInviteUserFragment lpr = (LprInviteUserFragment) f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment");
        assertNotNull(lpr);
        // Idling lets the fragment fill its fields; the plate number must already be filled in
        // before submitting.
        ShadowLooper.idleMainLooper();
        TextView plate = lpr.getView().findViewById(R.id.licensePlateNumber);
        assertFalse(plate.getText().toString().isEmpty());
        // The right toolbar button submits the invite. Success is seen as the fragment being
        // removed and one "guest" entry in the park gate's server log.
        f.mActivity.findViewById(R.id.rightButtonTv).performClick();
        AppDriver.until(() -> f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment") == null);
        assertNull(f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment"));
        assertEquals(1, serverLogCount("park_1001", "guest"));
    }

    @Test
    public void profileNameFromDrawerHeader() throws Exception {
        GatesFragment f = start();
        NavigationView nav = f.mActivity.findViewById(R.id.navigation);
        Chip chip = nav.getHeaderView(0).findViewById(R.id.sideMenuEditUserNameChip);
        // The chip in the drawer header opens a dialog with a name input.
        chip.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editDeviceNameInput)).setText("Dana  Cohen"); // two spaces between the names
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> "Dana  Cohen".equals(chip.getText().toString()));
        assertEquals("Dana  Cohen", Preferences.from(context).getString("userName"));
        // Reads the user back from the server with sVerifyToken to check how the name was split.
        VerifyCodeRes me = (VerifyCodeRes) AppDriver.call(response -> ConnectionManager.getInstance().sVerifyToken("5EED0000000000000000972500000001", response))[0];
        assertEquals("Dana", me.getUser().getFirstname());
        assertEquals("Cohen", me.getUser().getLastname());
        // Sends the names Seed and Owner back through userUpdateUserDetails, returning the server
        // user to its seeded names.
        java.util.HashMap<String, Object> seed = new java.util.HashMap<>();
        seed.put("firstname", "Seed");
        seed.put("lastname", "Owner");
        AppDriver.call(response -> ConnectionManager.getInstance().userUpdateUserDetails(context, seed, response));
    }

    @Test
    public void drawerAboutAndLegend() throws Exception {
        GatesFragment f = start();
        NavigationView nav = f.mActivity.findViewById(R.id.navigation);
        // performIdentifierAction runs the menu item as a tap would; the intent it starts is read
        // from the activity's shadow.
        nav.getMenu().performIdentifierAction(R.id.settings_about_us, 0);
        Intent next = shadowOf(f.mActivity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());

        // Language: the picked language is stored and the menu is re-titled from it.
        String title = nav.getMenu().findItem(R.id.settings_about_us).getTitle().toString();
        nav.getMenu().performIdentifierAction(R.id.settings_change_language, 0);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // The loop keeps the last list index whose language code is not "en", so the pick differs
        // from English. The item click is made with a null view.
        int pick = -1;
        for (int i = 0; i < languages.getListView().getCount(); i++) {
            if (!f.mTranslationManager.getLanguageCode(i).equals("en")) {
                pick = i;
            }
        }
        languages.getListView().performItemClick(null, pick, pick);
        assertEquals(f.mTranslationManager.getLanguageCode(pick), f.mTranslationManager.pullDefaultLanguage(context));
        assertFalse(title.equals(nav.getMenu().findItem(R.id.settings_about_us).getTitle().toString()));

        // Version/log: the collected log is shown, and the send button uploads it.
        nav.getMenu().performIdentifierAction(R.id.settings_version, 0);
        // A 100 ms idle lets the version action show the log panel before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(android.view.View.VISIBLE, f.getView().findViewById(R.id.logsView).getVisibility());
        assertTrue(((TextView) f.getView().findViewById(R.id.logTextView)).getText().toString().contains("Current granted permissions are:"));
        // The count of sent logs is taken before the floating button is pressed, so exactly one
        // more upload is expected after it, along with the panel being hidden.
        int sent = sentLogs();
        f.mActivity.findViewById(R.id.main_fab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, f.getView().findViewById(R.id.logsView).getVisibility());
        assertTrue(AppDriver.until(() -> sentLogs() == sent + 1));

        // Refresh: the DB is recreated and the app restarts through the splash screen.
        nav.getMenu().performIdentifierAction(R.id.settings_refresh, 0);
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(f.mActivity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The gate table is already empty right after the refresh action, before any restart has
        // run.
        assertEquals(0, DataBaseManager.getInstance().getAllGates().getCount());
        // ... and the restart loads the gates again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH);
        assertTrue(AppDriver.next(Robolectric.buildActivity(SplashActivity.class, restart).setup().get()) instanceof DeviceScanActivity);
        assertTrue(AppDriver.until(() -> DataBaseManager.getInstance().getAllGates().getCount() >= 6));
    }

    /** How many logs this phone has sent (a stand-in route). */
    private int sentLogs() {
        try {
            return JsonParser.parseString(AppDriver.standIn(context, "GET", "user/bt-logs", null)).getAsJsonObject().getAsJsonArray("logs").size();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void termsOverlayUntilAcceptedOnce() throws Exception {
        // The first start downloads the gates (status 1), so the terms wait for a start with gates stored.
        start();
        GatesFragment f = start();
        MotionLayout layout = f.getView().findViewById(R.id.gateFragmentMainLayout);
        // Waits for the layout's end state to become tcEndScene, the transition that brings in the
        // terms.
        assertTrue(AppDriver.until(() -> layout.getEndState() == R.id.tcEndScene));
        View terms = f.mActivity.findViewById(R.id.termsAndConditionsFragment);
        // Pressing the button while the secondary checkbox is unchecked must not record
        // acceptance. Only after the box is checked does the second press store it, and the
        // layout's progress returns to 0.
        terms.findViewById(R.id.tcFragmentBtn).performClick();
        assertFalse(Preferences.from(context).didUserAcceptedTerms());
        ((CheckBox) terms.findViewById(R.id.tcFragmentSecondaryCb)).setChecked(true);
        terms.findViewById(R.id.tcFragmentBtn).performClick();
        assertTrue(Preferences.from(context).didUserAcceptedTerms());
        assertEquals(0f, layout.getProgress(), 0f);

        // Accepted once: the next start keeps the legend's transition and does not bring the terms.
        GatesFragment again = start();
        // Three seconds of idling let the third start settle. Its end state must be infoEndScene,
        // not the terms scene.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.id.infoEndScene, ((MotionLayout) again.getView().findViewById(R.id.gateFragmentMainLayout)).getEndState());
    }

    @Test
    public void newPhoneWithoutGatesGetsTheDialogAndUploadsItsPhotoFromTheDrawer() throws Exception {
        // The phone is registered with no gates before the activity is built, so the load finishes
        // with an empty list.
        registerOwnPhone("972500620001");
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        String noDevices = TranslationManager.getInstance(context).getTranslationString("no_devices");
        // Waits until the visible text on screen contains the translated no_devices message, and
        // confirms that no gate was stored.
        assertTrue(AppDriver.until(() -> AppDriver.screen(activity).contains(noDevices)));
        assertEquals(0, DataBaseManager.getInstance().getAllGates().getCount());

        // The header image opens the cropper; its result is uploaded, kept and shown.
        NavigationView nav = activity.findViewById(R.id.navigation);
        nav.getHeaderView(0).findViewById(R.id.sideMenuUserImage).performClick();
        // The header image starts the cropper for a result; the test captures that intent so it
        // can answer it.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // A blank 150 by 150 PNG in the cache directory serves as the cropped image. Its URI fills
        // both URI fields of the crop result sent back under "CROP_IMAGE_EXTRA_RESULT".
        File photo = new File(context.getCacheDir(), "header.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT",
                new CropImage.ActivityResult(Uri.fromFile(photo), Uri.fromFile(photo), null, new float[8], new Rect(), 0, new Rect(), 1)));
        // Waits until the userImage preference is non-empty, then checks that the server now
        // reports an image for the user of the current session token.
        assertTrue(AppDriver.until(() -> !Preferences.from(context).getString("userImage", "").isEmpty()));
        VerifyCodeRes me = (VerifyCodeRes) AppDriver.call(r -> ConnectionManager.getInstance().sVerifyToken(Preferences.from(context).getString("sessionToken"), r))[0];
        assertTrue(me.getUser().getImage());
    }

    @Test
    public void offlineLoadShowsRetryThatReloadsOnceBackOnline() throws Exception {
        // The network is cut on the application context before the activity is built and again on
        // the activity itself. The finally block restores it on the context whatever happens.
        AppDriver.networkLost(context);
        try {
            DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
            AppDriver.networkLost(activity);
            GatesFragment f = (GatesFragment) activity.getSupportFragmentManager().findFragmentByTag("GatesFragment");
            String offline = f.mTranslationManager.getTranslationString("establish_connection_before_continuing");
            assertTrue(AppDriver.until(() -> offline.equals(snackText())));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.noInternetTv).getVisibility());
            assertEquals(0, DataBaseManager.getInstance().getAllGates().getCount());

            // With the network back, clicking the snackbar's action button retries the load. This
            // fills the database and hides the no-internet text.
            AppDriver.networkAvailable(activity);
            SnackBarUtils.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertTrue(AppDriver.until(() -> DataBaseManager.getInstance().getAllGates().getCount() >= 6));
            assertEquals(View.GONE, activity.findViewById(R.id.noInternetTv).getVisibility());
        } finally {
            AppDriver.networkAvailable(context);
        }
    }

    @Test
    public void adminLockedOutputAndInactiveSimRefusedOnTapWithoutOpening() throws Exception {
        registerOwnPhone("972500620002");
        // One map is reused for both gates, with code and name1 overwritten before the second
        // create.
        Map<String, Object> gate = new HashMap<>();
        gate.put("code", "6201");
        gate.put("name1", "Locked gate");
        AppDriver.call(r -> ConnectionManager.getInstance().deviceCreateNewDevice(context, "3G0620001", gate, r));
        // Locks output 1 of the first gate, and the next call marks the second gate's SIM as
        // inactive, before the screen loads.
        AppDriver.call(r -> ConnectionManager.getInstance().deviceLockGate3G(context, "3G0620001", "1", false, null, true, null, r));
        gate.put("code", "6202");
        gate.put("name1", "No SIM gate");
        AppDriver.call(r -> ConnectionManager.getInstance().deviceCreateNewDevice(context, "3G0620002", gate, r));
        AppDriver.standIn(context, "PUT", "device/3G0620002/sim-status?status=inactive", "{}");

        GatesFragment f = start();
        AppDriver.networkAvailable(f.mActivity);
        assertEquals(f.mTranslationManager.getTranslationString("output_admin_lock_error"), tap(f, "3G0620001"));
        assertEquals(f.mTranslationManager.getTranslationString("sim_not_activated"), tap(f, "3G0620002"));
        // After both taps the open status is still 0 and the no-SIM gate has no sr1 entry. Both
        // refusals therefore happen before any open is sent.
        assertEquals(Integer.valueOf(0), openStatus(f));
        assertEquals(0, serverLogCount("3G0620002", "sr1"));
    }

    /** Taps the row of one gate (found with the search) and returns the snackbar's text. */
    private static String tap(GatesFragment f, String id) {
        // Filters by id down to one row, then lays out the list so the view holder at position 0
        // exists. The tap goes to that row's gate button, and the method returns the snackbar text
        // it produces.
        f.mAdapter.getFilter().filter(id);
        AppDriver.until(() -> f.mAdapter.getItemCount() == 1);
        RecyclerView list = f.getView().findViewById(R.id.gateRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gateButtonView).performClick();
        return snackText();
    }

    @Test
    public void offlineBluetoothOpensBlockedFromTheThirtieth() throws Exception {
        GatesFragment f = start();
        SharedPreferences counter = context.getSharedPreferences("NoConnection", Context.MODE_PRIVATE);
        // Twenty-eight offline opens are recorded first. The next offline open is the 29th and
        // still proceeds, with status 1. The one after it brings the counter to 30 and is stopped
        // with a dialog, leaving the status at 0.
        for (int i = 0; i < 28; i++) {
            Utils.updateOfflineOpenCounter(counter);
        }
        AppDriver.networkLost(f.mActivity);
        try {
            // The 29th offline open still goes to Bluetooth; the 30th is stopped with a dialog.
            new GatesItemListener(f).openGate(gate("BT0001003"));
            ShadowLooper.idleMainLooper();
            assertEquals(Integer.valueOf(1), openStatus(f));
            f.mGateOpenViewModel.setGatesOpenStatus(0);
            // A one-second idle separates the two opens, so the second is not held back by the
            // first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            new GatesItemListener(f).openGate(gate("BT0001003"));
            ShadowLooper.idleMainLooper();
            assertEquals(30, Utils.getOfflineConnectionCounter(counter));
            String blocked = f.mTranslationManager.getTranslationString("establish_connection_before_continuing");
            assertTrue(AppDriver.screen(f.mActivity).contains(blocked));
            assertEquals(Integer.valueOf(0), openStatus(f));

            // Online, the count no longer blocks.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            AppDriver.networkAvailable(f.mActivity);
            new GatesItemListener(f).openGate(gate("BT0001003"));
            ShadowLooper.idleMainLooper();
            assertEquals(31, Utils.getOfflineConnectionCounter(counter));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AppDriver.networkAvailable(context);
        }
    }

    @Test
    public void pushTokenAndDeviceInfoUploadedOnce() throws Exception {
        // Marks Play services as installed and stores a push token before start. The test waits
        // for the uploaded flag to be set, and afterwards the upload manager reports no changed
        // user parameters.
        Preferences.from(context).setPlayServicesInstalled(true);
        Preferences.from(context).setString("googleAppToken", "fcm-token-1");
        start();
        AppDriver.until(() -> Preferences.from(context).getBoolean("googleAppTokenUploaded"));
        assertTrue(Preferences.from(context).getBoolean("googleAppTokenUploaded"));
        assertFalse(new com.dormetor.app.utils.UploadUserInfoManager(context).userParamsDidChange());
    }

    @Test
    public void sessionTokenCheck401LogsOut() throws Exception {
        // Stores a fixed value under the session-token key. The activity is then expected to show
        // a dialog, and confirming it clears the registration and the token, starts
        // RegistrationActivity and finishes the activity.
        Preferences.from(context).setString(Preferences.K_S_T, "00000000000000000000000000000000");
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.from(context).isUserRegistered());
        assertEquals("", Preferences.from(context).getString(Preferences.K_S_T));
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionTokenCheckOnlyOnceTokenUpdatedAndOnlyA401LogsOut() throws Exception {
        String verify = TranslationManager.getInstance(context).getTranslationString("verify_its_you");
        Preferences.from(context).setString(Preferences.K_S_T, "00000000000000000000000000000000");
        // Two passes. In the first, didUpdateToken is false and the network stays up. In the
        // second, didUpdateToken is true and the network is cut. In both, the verify dialog must
        // not appear and the user must stay registered.
        for (boolean unreachable : new boolean[]{false, true}) {
            // A token not yet confirmed is not checked; a checked one that fails without a 401 stays.
            Preferences.from(context).setBoolean("didUpdateToken", unreachable);
            if (unreachable) {
                AppDriver.networkLost(context);
            }
            try {
                DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
                // until is used here as a 1.5-second wall-clock wait, giving a check time to run
                // before the absence of the dialog is asserted.
                long end = System.currentTimeMillis() + 1500;
                AppDriver.until(() -> System.currentTimeMillis() > end);
                assertFalse(AppDriver.screen(activity).contains(verify));
                assertTrue(Preferences.from(context).isUserRegistered());
                assertFalse(activity.isFinishing());
            } finally {
                AppDriver.networkAvailable(context);
            }
        }
    }
}
