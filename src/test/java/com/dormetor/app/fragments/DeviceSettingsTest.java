/*
 * Tests the gate settings screen, the manager options, the history list and the linked-phones
 * screen for the seeded registered phone. Most tests create their own device on the server with
 * ownDevice, set fields no app call sets through giveDevice, and open its settings by the shown
 * name with AppDriver.gateSettings. They then act on views and dialogs and check each change in
 * the local table row, the server's device details and the screen. Each test starts a new process
 * with an empty gate store; the after step puts the previous store back and deletes every id in
 * ownDevices. The rule tests build fragments and the history adapter from stored or parsed data to
 * check their mappings case by case.
 */
package com.dormetor.app.fragments;

import static com.dormetor.app.AppDriver.call;
import static com.dormetor.app.AppDriver.screen;
import static com.dormetor.app.AppDriver.top;
import static com.dormetor.app.AppDriver.until;
import static com.dormetor.app.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SecondaryDeviceDecoderActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.adapters.HistoryAdapter;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.widget.PalWidget;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.DeviceDetailsRes;
import com.dormetor.shared.data.types.responses.DeviceLinkStatus;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import uz.shift.colorpicker.LineColorPicker;

/** A gate's settings, icon, manager options and history, and the linked phones, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DeviceSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ids created by ownDevice; the after step deletes each one on the server, even one the test
     * already removed.
     */
    private final List<String> ownDevices = new ArrayList<>();

    /**
     * The OpenHelperCreator and DataBaseManager singletons in force before this test, saved here
     * and restored in the after step so later tests keep their own store.
     */
    private OpenHelperCreator creatorBefore;
    private DataBaseManager dbBefore;

    @Before
    public void registeredSeedPhone() {
        AppDriver.newProcess(app);
        // A fresh install: no gates table yet; DeviceScanActivity installs the helper for this app.
        // The gate store of the tests before is put back afterwards.
        creatorBefore = OpenHelperCreator.getCreator();
        // The manager singleton is read and cleared through its private static field mDbManager,
        // so this test does not read an earlier store.
        dbBefore = ReflectionHelpers.getStaticField(DataBaseManager.class, "mDbManager");
        OpenHelperCreator.setCreator(null);
        ReflectionHelpers.setStaticField(DataBaseManager.class, "mDbManager", null);
        AppDriver.seedRegisteredPhone(app);
        // VerifyTokenCallback keeps the number here too; the settings screen removes the user by it.
        app.getSharedPreferences("Dormetor", 0).edit().putString("phoneNumber", "972500000001").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void deleteOwnDevices() {
        OpenHelperCreator.setCreator(creatorBefore);
        ReflectionHelpers.setStaticField(DataBaseManager.class, "mDbManager", dbBefore);
        // Deletes go to the server only; this test's rows were in its own store, which was just
        // swapped out.
        for (String id : ownDevices) {
            call(res -> ConnectionManager.getInstance().deviceDeleteDevice(app, id, res));
        }
    }

    private String t(String key) {
        // Expected texts come from the same TranslationManager as the app's, so they match the
        // language it loaded.
        return TranslationManager.getInstance(app).getTranslationString(key);
    }

    /** A device of this test's own on the server, the seeded phone its admin; extra as giveDevice takes it. */
    private void ownDevice(String id, String name1, String name2, String extra) throws IOException {
        // Every device gets code 6500; output2 is true only when a second name is given, so name2
        // "" makes a one-output device.
        Map<String, Object> body = new HashMap<>();
        body.put("code", "6500");
        body.put("name1", name1);
        body.put("name2", name2);
        body.put("output2", !name2.isEmpty());
        // A null first result means the create failed; the id is recorded only after this check,
        // so a failed create is never deleted.
        assertNotNull(call(res -> ConnectionManager.getInstance().deviceCreateNewDevice(app, id, body, res))[0]);
        ownDevices.add(id);
        if (extra != null) {
            giveDevice(id, extra);
        }
    }

    /** Sets through the server's test route what no app call sets: device keys, this phone's settings, log entries. */
    private void giveDevice(String id, String json) throws IOException {
        // The server must answer with a body containing "ok"; the JSON goes as the PUT body to
        // test/device/<id>.
        assertTrue(AppDriver.standIn(app, "PUT", "test/device/" + id, json).contains("\"ok\""));
    }

    private Device serverDevice(String id) {
        // Anything other than a details response gives null, which the tests use to prove that a
        // device is gone.
        Object r = call(res -> ConnectionManager.getInstance().deviceGetDeviceDetails(app, id, "", res))[0];
        return r instanceof DeviceDetailsRes ? ((DeviceDetailsRes) r).getDevice() : null;
    }

    private static DormeTorDevice row(String id) {
        // The first row for the id, or null when there is none; a second output has its own row
        // under serial:2.
        List<DormeTorDevice> rows = DataBaseManager.getInstance().getDeviceBySerial(id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private DeviceScanActivity main;

    /**
     * A timeout names what was awaited and, once main is set, adds the main screen's text as
     * AppDriver.screen gives it.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier cond) {
        if (!until(cond)) {
            throw new AssertionError("timed out waiting for " + what + (main == null ? "" : "\n" + screen(main)));
        }
    }

    private static View view(DeviceScanActivity a, String tag, int id) {
        // top gives the tagged fragment or null; a null fragment throws here rather than giving a
        // null view.
        return top(a, tag).getView().findViewById(id);
    }

    /** A dialog button pressed; the dialog's own listeners run from a posted message. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling the main looper runs those posted listeners before the caller checks the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // The dialog Robolectric saw shown last; callers use it right after the click that opens
        // one.
        return ShadowDialog.getLatestDialog();
    }

    // ----- jobs -----

    @Test
    public void deviceSettingsRenameNotificationsAssistantAndRemoveMe() throws Exception {
        // The extra JSON turns the assistant on for the device with no challenge on output 1, the
        // state the PIN and confirmation steps start from.
        ownDevice("3G0065001", "Yard gate", "", "{\"device\":{\"googleAssistantActive\":true},"
                + "\"settings\":{\"output1GoogleAssistantChallenge\":\"noChallenge\"}}");
        // main is set so waitFor can print this screen on a timeout.
        DeviceScanActivity a = main = AppDriver.gateSettings("Yard gate");
        String tag = "GateOptionsFragment";
        assertEquals("3G0065001", ((TextView) view(a, tag, R.id.gateOptionsDeviceIdNumberTv)).getText().toString());

        // Rename: an empty name is refused in the dialog, a good one is saved for output 1.
        view(a, tag, R.id.gateOptionsEditDeviceNameChip).performClick();
        AlertDialog rename = (AlertDialog) dialog();
        EditText name = rename.findViewById(R.id.editDeviceNameInput);
        name.setText("");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        // An empty name leaves the dialog open.
        assertTrue(rename.isShowing());
        name.setText("Back yard");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        // The table is awaited first; the server and the chip's text are then checked without
        // waiting.
        waitFor("the new name", () -> "Back yard".equals(row("3G0065001").getDisplayName()));
        assertEquals("Back yard", serverDevice("3G0065001").getCustomName1());
        assertEquals("Back yard", ((TextView) view(a, tag, R.id.gateOptionsEditDeviceNameChip)).getText().toString());

        // Notifications off.
        Checkable notifications = (Checkable) view(a, tag, R.id.gateOptionsNotificationsSw);
        // Notifications start on for a new device.
        assertTrue(notifications.isChecked());
        // Unchecking the switch in code is enough for the screen to save it, as the waits below
        // show.
        notifications.setChecked(false);
        waitFor("notifications off", () -> Boolean.FALSE.equals(row("3G0065001").isNotifications()));
        assertFalse(serverDevice("3G0065001").getNotifications());

        // Assistant: a PIN of four digits at least; then confirmation after the warning; "none" cancelled.
        view(a, tag, 1).performClick();
        // The views with ids 1, 2 and 0 in the settings view are the challenge choices: 1 leads to
        // the PIN dialog, 2 to the confirmation dialog, 0 to the dialog whose cancel is pressed
        // below.
        AlertDialog pin = (AlertDialog) dialog();
        ((EditText) pin.findViewById(R.id.addGoogleAssistantPinInput)).setText("123");
        press(pin, AlertDialog.BUTTON_POSITIVE);
        // A three-digit PIN keeps the dialog open.
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.addGoogleAssistantPinInput)).setText("1234");
        press(pin, AlertDialog.BUTTON_POSITIVE);
        // The PIN is stored as pinNeeded: followed by its digits, here pinNeeded:1234.
        waitFor("the PIN saved", () -> "pinNeeded:1234".equals(row("3G0065001").getOutput1GoogleAssistantChallenge()));
        assertEquals("pinNeeded:1234", serverDevice("3G0065001").getOutput1GoogleAssistantChallenge());
        view(a, tag, 2).performClick();
        dialog().findViewById(R.id.dialog_layout_ok).performClick();
        waitFor("confirmation saved", () -> "ackNeeded".equals(row("3G0065001").getOutput1GoogleAssistantChallenge()));
        view(a, tag, 0).performClick();
        dialog().findViewById(R.id.dialog_layout_cancel).performClick();
        // until with a condition already true returns without waiting on any state; the
        // confirmation choice must still be checked after the cancel.
        until(() -> true);
        assertTrue(((Checkable) view(a, tag, 2)).isChecked());
        assertEquals("ackNeeded", serverDevice("3G0065001").getOutput1GoogleAssistantChallenge());

        // Remove me: the button waits for the box; then the device leaves the server, the table and the screen.
        view(a, tag, R.id.gateOptionsRemoveMeTv).performClick();
        AlertDialog remove = (AlertDialog) dialog();
        // The dialog names the serial with its output in brackets, e.g. 3G0065001 (output_1's
        // text)?
        assertTrue(screen(a).contains("3G0065001 (" + t("output_1") + ")?"));
        assertFalse(remove.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // AppDriver.find gives the first Checkable under the dialog's decor view.
        View box = AppDriver.find(remove.getWindow().getDecorView(), v -> v instanceof Checkable);
        box.performClick();
        press(remove, AlertDialog.BUTTON_POSITIVE);
        waitFor("the gates screen without the gate", () -> top(a, tag) == null && top(a, "GatesFragment") != null
                && withText(a.getWindow().getDecorView(), "Back yard") == null);
        assertNull(row("3G0065001"));
        assertNull(serverDevice("3G0065001"));
    }

    private static String snackText() {
        // Unlike AddDeviceTest's version, this throws when no snackbar was ever shown.
        return ((TextView) SnackBarUtils.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static int shownRes(ImageView v) {
        // The resource id Robolectric recorded for the drawable the image view shows now, compared
        // with ids from SharedUtils and R.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The row of the gate list (or any list) showing text. */
    private static View listRow(View root, String text) {
        View v = withText(root, text);
        // Climbs from the view with the text to the direct child of a RecyclerView, the row
        // itself; null when nothing shows the text or no ancestor is a RecyclerView.
        while (v != null && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A history entry as the server keeps it. */
    private static String log(String userId, String firstname, String operation, int reason, int type, String sn, long time) {
        // Each entry has an empty lastname, image false and isClicked false; time is in seconds
        // and operation names the output, e.g. sr1 or sr2.
        return "{\"firstname\":\"" + firstname + "\",\"lastname\":\"\",\"image\":false,\"operation\":\"" + operation + "\",\"reason\":" + reason
                + ",\"sn\":\"" + sn + "\",\"time\":" + time + ",\"type\":" + type + ",\"userId\":\"" + userId + "\",\"isClicked\":false}";
    }

    private void openManagerOptions(DeviceScanActivity a) {
        view(a, "GateOptionsFragment", R.id.gateOptionsManagerTv).performClick();
        // The gate settings must be on top; the manager options are awaited by tag.
        waitFor("manager options", () -> top(a, "ManagerOptionsFragment") != null);
    }

    @Test
    public void iconAndColourPickedSavedShownAndCancelled() throws Exception {
        ownDevice("3G0065002", "Shed door", "", null);
        DeviceScanActivity a = main = AppDriver.gateSettings("Shed door");
        String tag = "GateOptionsFragment";
        String picker = "GateIconPickerFragment";
        ImageView image = (ImageView) view(a, tag, R.id.gateOptionsGateIv);

        // Pick the garage icon and the red cell of the colour line, then OK.
        view(a, tag, R.id.ivEditGateIconAndColor).performClick();
        // The picker is awaited by tag once the edit icon is clicked.
        waitFor("the picker", () -> top(a, picker) != null);
        // A tap on an icon already changes the settings image before OK, as the next check shows.
        view(a, picker, R.id.gateIconPickerGarageIv).performClick();
        assertEquals(SharedUtils.getGateDrawable("garage"), shownRes(image));
        LineColorPicker line = (LineColorPicker) view(a, picker, R.id.gateIconPickerView);
        // The colour line gets a fixed 1100 by 100 layout so the lifted touch at x 850, y 50 lands
        // on the same cell each run; that cell is expected to be R.color.gate_red.
        line.layout(0, 0, 1100, 100);
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 850, 50, 0));
        // A colour is stored as # plus Integer.toHexString of the ARGB int, lowercase; opaque pure
        // red 0xFFFF0000 would give #ffff0000.
        String red = "#" + Integer.toHexString(ContextCompat.getColor(app, R.color.gate_red));
        view(a, picker, R.id.gateIconPickerOkButton).performClick();
        waitFor("the pick saved", () -> top(a, picker) == null && "garage".equals(row("3G0065002").getOutput1Icon()));
        assertEquals(red, row("3G0065002").getOutput1Color());
        assertEquals("garage", serverDevice("3G0065002").getOutput1Icon());
        assertEquals(red, serverDevice("3G0065002").getOutput1Color());
        assertEquals(SharedUtils.getGateDrawable("garage"), shownRes(image));

        // Cancel puts back what the picker opened with.
        view(a, tag, R.id.ivEditGateIconAndColor).performClick();
        waitFor("the picker", () -> top(a, picker) != null);
        view(a, picker, R.id.gateIconPickerKeyIv).performClick();
        assertEquals(SharedUtils.getGateDrawable("key"), shownRes(image));
        view(a, picker, R.id.gateIconPickerCancelButton).performClick();
        waitFor("the settings again", () -> top(a, picker) == null);
        // Cancel puts the image back to the saved garage icon, and the server still has garage.
        assertEquals(SharedUtils.getGateDrawable("garage"), shownRes(image));
        assertEquals("garage", serverDevice("3G0065002").getOutput1Icon());

        // The gates list draws the gate with its new icon.
        a.onBackPressed();
        // The list row is found through listRow and its icon compared by resource id.
        waitFor("the gate row's icon", () -> top(a, tag) == null && listRow(a.getWindow().getDecorView(), "Shed door") != null
                && shownRes(listRow(a.getWindow().getDecorView(), "Shed door").findViewById(R.id.gateIcon)) == SharedUtils.getGateDrawable("garage"));
    }

    @Test
    public void managerOptionsLockTheOutputShowDaysLeftAndDeleteTheDevice() throws Exception {
        // validUntil is ten days from today at midnight UTC, which the options show as 10 days
        // left.
        ownDevice("3G0065003", "Pool gate", "", "{\"device\":{\"validUntil\":\"" + LocalDate.now().plusDays(10) + "T00:00:00.000Z\"}}");
        DeviceScanActivity a = main = AppDriver.gateSettings("Pool gate");
        openManagerOptions(a);
        String tag = "ManagerOptionsFragment";
        assertEquals("10", ((TextView) view(a, tag, R.id.validUntilNumber)).getText().toString());
        ChipGroup modes = (ChipGroup) view(a, tag, R.id.relayChipGroup);
        // A new device starts in the normal mode.
        assertEquals(R.id.chipNormal, modes.getCheckedChipId());

        // Normally open, after the warning: the output is disabled on the server, in the table and on the widgets.
        view(a, tag, R.id.chipNormallyOpen).performClick();
        // The positive button accepts the warning the mode change shows.
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the lock", () -> Boolean.TRUE.equals(row("3G0065003").isOutput1Disabled()));
        assertFalse(row("3G0065003").isOutput1LatchStatus());
        assertTrue(serverDevice("3G0065003").getOutput1Disabled());
        assertFalse(serverDevice("3G0065003").getOutput1LatchStatus());
        // An APPWIDGET_UPDATE broadcast addressed to PalWidget must have been sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && i.getComponent() != null && PalWidget.class.getName().equals(i.getComponent().getClassName())));

        // A cancelled change goes back to the mode in force.
        view(a, tag, R.id.chipNormallyClosed).performClick();
        press((AlertDialog) dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button leaves the chip on normally open, the mode saved before.
        assertEquals(R.id.chipNormallyOpen, modes.getCheckedChipId());

        // Delete: only the exact serial enables the button.
        view(a, tag, R.id.deleteGate).performClick();
        AlertDialog delete = (AlertDialog) dialog();
        EditText serial = (EditText) AppDriver.find(delete.getWindow().getDecorView(), v -> v instanceof EditText);
        // The lowercase serial does not match, so the button stays off.
        serial.setText("3g0065003");
        assertFalse(delete.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        serial.setText("3G0065003");
        assertTrue(delete.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        press(delete, AlertDialog.BUTTON_POSITIVE);
        waitFor("the gates screen without the gate", () -> top(a, tag) == null && top(a, "GateOptionsFragment") == null
                && top(a, "GatesFragment") != null && withText(a.getWindow().getDecorView(), "Pool gate") == null);
        assertNull(row("3G0065003"));
        assertNull(serverDevice("3G0065003"));
    }

    @Test
    public void historyListsTheGateLogAndAnEmptyLogGoesBack() throws Exception {
        ownDevice("3G0065004", "Side gate", "", null);
        DeviceScanActivity a = main = AppDriver.gateSettings("Side gate");
        openManagerOptions(a);

        // No entries yet: back to the manager options; the next screen shows why.
        boolean[] opened = new boolean[1];
        // A lifecycle callback records whether a HistoryFragment view was ever created, since it
        // leaves again before a wait could see it.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, android.os.Bundle state) {
                // |= keeps the flag once set; a later callback for another fragment cannot clear
                // it.
                opened[0] |= f instanceof HistoryFragment;
            }
        }, false);
        view(a, "ManagerOptionsFragment", R.id.history).performClick();
        waitFor("the way back", () -> opened[0] && a.getSupportFragmentManager().findFragmentByTag("HistoryFragment") == null
                && top(a, "ManagerOptionsFragment") != null);

        // One minute ago in seconds, the unit of the log's time field.
        long time = System.currentTimeMillis() / 1000 - 60;
        // An entry by another phone, 972500650001 named Noa: operation sr1, reason 0, type 1.
        giveDevice("3G0065004", "{\"log\":[" + log("972500650001", "Noa", "sr1", 0, 1, "0", time) + "]}");
        // This phone opens the gate over the network; the server's entry for it reads as opened.
        GatesFragment gates = (GatesFragment) a.getSupportFragmentManager().findFragmentByTag("GatesFragment");
        // The open goes through the gates fragment's item listener; status 3 in its view model is
        // awaited before the history is opened.
        new GatesItemListener(gates).openGate3G(row("3G0065004"));
        waitFor("the open", () -> Integer.valueOf(3).equals(gates.mGateOpenViewModel.getGatesOpenStatus().getValue()));
        view(a, "ManagerOptionsFragment", R.id.history).performClick();
        // Two rows are expected: this phone's open and Noa's entry, in that order.
        waitFor("the log", () -> top(a, "HistoryFragment") != null
                && ((RecyclerView) view(a, "HistoryFragment", R.id.historyRecyclerView)).getChildCount() == 2);
        assertEquals(t("history_empty"), snackText());
        View own = ((RecyclerView) view(a, "HistoryFragment", R.id.historyRecyclerView)).getChildAt(0);
        assertEquals(t("log_reason_0"), ((TextView) own.findViewById(R.id.openReason)).getText().toString());
        // This phone's own open shows the check-circle icon.
        assertEquals(R.drawable.ic_baseline_check_circle_outline_24, shownRes(own.findViewById(R.id.operationImageView)));
        View entry = ((RecyclerView) view(a, "HistoryFragment", R.id.historyRecyclerView)).getChildAt(1);
        // Expanding the entry shows the details checked next.
        entry.findViewById(R.id.historyElementExpandIv).performClick();
        // The name shown is prefixed with U+200E, the left-to-right mark.
        assertEquals("\u200ENoa", ((TextView) entry.findViewById(R.id.historyUserName)).getText().toString());
        assertEquals("972500650001", ((TextView) entry.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals(t("log_reason_0"), ((TextView) entry.findViewById(R.id.openReason)).getText().toString());
        assertEquals(t("log_type_1"), ((TextView) entry.findViewById(R.id.openType)).getText().toString());
        assertEquals(t("output_1"), ((TextView) entry.findViewById(R.id.outputOpened)).getText().toString());
        // The time in seconds times 1000, formatted in the default time zone as dd/MM/yyyy
        // HH:mm:ss.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time * 1000)), ((TextView) entry.findViewById(R.id.timeStamp)).getText().toString());
        assertTrue(entry.findViewById(R.id.openReason).isShown());
    }

    /** The new phone shows its QR code (the server knows the code from then on); this phone links it under name. */
    private void linkByQr(DeviceScanActivity a, String name) throws IOException {
        // A random code per call, so linked phones never share one on the server.
        String code = UUID.randomUUID().toString();
        AppDriver.standIn(app, "GET", "un/secondary/qr/" + code, null);
        String tag = "DeviceLinkFragment";
        view(a, tag, R.id.pairLinkDeviceBtn).performClick();
        AlertDialog naming = (AlertDialog) dialog();
        ((EditText) naming.findViewById(R.id.editDeviceNameInput)).setText(name);
        press(naming, AlertDialog.BUTTON_POSITIVE);
        // The naming dialog requests the secondary scanner for a result; that intent builds the
        // decoder by hand.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SecondaryDeviceDecoderActivity.class.getName(), scan.intent.getComponent().getClassName());
        SecondaryDeviceDecoderActivity decoder = Robolectric.buildActivity(SecondaryDeviceDecoderActivity.class, scan.intent).setup().get();
        // The reader hands what it decoded to its listener.
        QRCodeReaderView.OnQRCodeReadListener reader = ReflectionHelpers.getField(decoder.getQrCodeReaderView(), "mOnQRCodeReadListener");
        // The scanned text is a JSON object with the code as id, passed with an empty array of
        // points.
        reader.onQRCodeRead("{\"id\":\"" + code + "\"}", new PointF[0]);
        assertTrue(decoder.isFinishing());
        // Robolectric does not deliver the decoder's result by itself, so it is passed back here.
        shadowOf(a).receiveResult(scan.intent, shadowOf(decoder).getResultCode(), shadowOf(decoder).getResultIntent());
        waitFor(name + " in the list", () -> withText(view(a, tag, R.id.pairDeviceRecycleView), name) != null);
    }

    private DeviceLinkStatus linkStatus() {
        return (DeviceLinkStatus) call(res -> ConnectionManager.getInstance().getDeviceLinkStatus(app, res))[0];
    }

    @Test
    public void linkedPhonesAreListedLinkedByQrAtMostTwoAndUnlinked() throws Exception {
        // The camera: a back camera without frames (the QR text is handed to the reader's listener).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera info with id 0 facing back, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Other tests may have linked a phone already; this test links the free slots and unlinks its own.
        DeviceLinkStatus before = linkStatus();
        // Each secondary slot not yet linked counts one: both free gives 2, one taken gives 1.
        int free = (before.getSecondary1() ? 0 : 1) + (before.getSecondary2() ? 0 : 1);
        assertTrue(free > 0);

        DeviceScanActivity a = main = (DeviceScanActivity) AppDriver.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.settings_linked_devices, 0);
        String tag = "DeviceLinkFragment";
        // With both slots free the empty-state view shows; otherwise the list of linked phones
        // does.
        waitFor("the linked phones", () -> top(a, tag) != null && (free == 2
                ? view(a, tag, R.id.deviceLinkNoDevicesRl).isShown() : view(a, tag, R.id.pairDeviceRecycleView).isShown()));

        String[] names = {"Phone 65 A", "Phone 65 B"};
        for (int i = 0; i < free; i++) {
            linkByQr(a, names[i]);
        }
        DeviceLinkStatus both = linkStatus();
        assertTrue(both.getSecondary1() && both.getSecondary2());
        // Two items now, whether linked by this test or before it.
        assertEquals(2, ((RecyclerView) view(a, tag, R.id.pairDeviceRecycleView)).getAdapter().getItemCount());

        // A third is refused before any name is asked.
        view(a, tag, R.id.pairLinkDeviceBtn).performClick();
        // The limit message comes straight from the link button, with no naming dialog.
        assertEquals(t("device_linking_limit"), snackText());

        // Unlink this test's phones, each after the confirmation.
        for (int i = 0; i < free; i++) {
            String name = names[i];
            // The remove icon in the row that shows this test's name.
            listRow(view(a, tag, R.id.pairDeviceRecycleView), name).findViewById(R.id.deviceLinkRemoveIv).performClick();
            // The confirmation text is are_u_sure_device_unlink followed by the name and a
            // question mark.
            assertTrue(screen(a).contains(t("are_u_sure_device_unlink") + name + "?"));
            press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
            waitFor(name + " gone", () -> withText(a.getWindow().getDecorView(), name) == null);
        }
        DeviceLinkStatus after = linkStatus();
        // Both link flags are back to what they were before the test.
        assertEquals(before.getSecondary1(), after.getSecondary1());
        assertEquals(before.getSecondary2(), after.getSecondary2());
        // The empty view shows again only when the test started with both slots free.
        assertEquals(free == 2, view(a, tag, R.id.deviceLinkNoDevicesRl).isShown());
    }

    // ----- rules -----

    @Test
    public void relayModeChipFollowsTheStoredFlagsOfItsOwnOutput() throws Exception {
        DeviceScanActivity a = main = (DeviceScanActivity) AppDriver.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Waits for both the second output's row of 3G0002004 and the Bluetooth gate BT0001003 in
        // the table.
        waitFor("the gates", () -> row("3G0002004:2") != null && row("BT0001003") != null);
        // {disabled, latched} of the output -> chip; the other output's flags are the opposite.
        Object[][] cases = {{false, false, R.id.chipNormal}, {true, false, R.id.chipNormallyOpen},
                {true, true, R.id.chipNormallyClosed}, {false, true, R.id.chipNormal}};
        for (String id : new String[]{"3G0002004", "3G0002004:2"}) {
            for (Object[] c : cases) {
                boolean second = id.endsWith(":2");
                Device d = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(row(id));
                // For 3G0002004:2 and the case {true, false}, output 1 gets disabled false,
                // latched true and output 2 disabled true, latched false, so chipNormallyOpen is
                // expected; {false, true} shows that latched without disabled is still normal.
                d.setOutput1Disabled((boolean) c[0] != second);
                d.setOutput1LatchStatus((boolean) c[1] != second);
                d.setOutput2Disabled((boolean) c[0] == second);
                d.setOutput2LatchStatus((boolean) c[1] == second);
                Fragment options = managerOptions(a, d);
                assertEquals(id + " " + c[0] + "/" + c[1], c[2], ((ChipGroup) options.getView().findViewById(R.id.relayChipGroup)).getCheckedChipId());
                // Pops the options so each case opens a new fragment.
                a.getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // A Bluetooth gate has no relay modes.
        Fragment bt = managerOptions(a, DataBaseManager.getInstance().convertDormeTorDeviceToDevice(row("BT0001003")));
        // The relay block is not shown for the Bluetooth gate.
        assertFalse(bt.getView().findViewById(R.id.managerOptionsRelayCl).isShown());
    }

    /** The manager options of d, opened as the gate settings open them. */
    private Fragment managerOptions(DeviceScanActivity a, Device d) {
        ManagerOptionsFragment f = new ManagerOptionsFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("deviceId", d.getId());
        args.putParcelable("device", d);
        // The user name argument is the seeded phone's number.
        args.putString("userName", "972500000001");
        f.setArguments(args);
        a.getPalCommonActivityMethods().beginTransaction(f, true, "ManagerOptionsFragment");
        // Runs the pending transaction at once, so the fragment's view exists on return.
        a.getSupportFragmentManager().executePendingTransactions();
        return f;
    }

    @Test
    public void twoOutputDeviceNamesAndLocksEachOutputOnItsOwn() throws Exception {
        long time = System.currentTimeMillis() / 1000 - 60;
        // Two entries by this phone, type 100, with sr2 a minute after sr1; the newer one is
        // listed first.
        ownDevice("3G0065005", "Front", "Rear", "{\"log\":[" + log("972500000001", "Seed", "sr2", 0, 100, "0", time) + ","
                + log("972500000001", "Seed", "sr1", 0, 100, "0", time - 60) + "]}");
        DeviceScanActivity a = main = AppDriver.gateSettings("Rear");
        String tag = "GateOptionsFragment";
        // Settings opened by the second name show the serial with :2.
        assertEquals("3G0065005:2", ((TextView) view(a, tag, R.id.gateOptionsDeviceIdNumberTv)).getText().toString());
        assertEquals("Rear", ((TextView) view(a, tag, R.id.gateOptionsDeviceNameTv)).getText().toString());

        // The second output's name is its own custom name.
        view(a, tag, R.id.gateOptionsEditDeviceNameChip).performClick();
        AlertDialog rename = (AlertDialog) dialog();
        ((EditText) rename.findViewById(R.id.editDeviceNameInput)).setText("Rear door");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        waitFor("the new name", () -> "Rear door".equals(row("3G0065005:2").getDisplayName()));
        assertEquals("Front", row("3G0065005").getDisplayName());
        assertEquals("Rear door", serverDevice("3G0065005").getCustomName2());
        // The new name is stored only as customName2; customName1 stays empty.
        assertEquals("", serverDevice("3G0065005").getCustomName1());

        // Removing oneself names both outputs.
        view(a, tag, R.id.gateOptionsRemoveMeTv).performClick();
        // Both outputs are named in the removal dialog; the negative button leaves without
        // removing.
        assertTrue(screen(a).contains("3G0065005:2 (" + t("output_1") + " & " + t("output_2") + ")?"));
        press((AlertDialog) dialog(), AlertDialog.BUTTON_NEGATIVE);

        // Normally closed on output 2 leaves output 1 as it is.
        openManagerOptions(a);
        view(a, "ManagerOptionsFragment", R.id.chipNormallyClosed).performClick();
        press((AlertDialog) dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the lock", () -> Boolean.TRUE.equals(row("3G0065005:2").isOutput2Disabled()));
        Device d = serverDevice("3G0065005");
        // Normally closed sets both disabled and latched on output 2, as in the chip cases above.
        assertTrue(d.getOutput2Disabled() && d.getOutput2LatchStatus());
        assertFalse(d.getOutput1Disabled() || d.getOutput1LatchStatus());

        // History rows name the output each entry opened.
        view(a, "ManagerOptionsFragment", R.id.history).performClick();
        waitFor("the log", () -> top(a, "HistoryFragment") != null
                && ((RecyclerView) view(a, "HistoryFragment", R.id.historyRecyclerView)).getChildCount() == 2);
        RecyclerView list = (RecyclerView) view(a, "HistoryFragment", R.id.historyRecyclerView);
        // The sr2 entry names output 2 and the sr1 entry output 1.
        assertEquals(t("output_2"), ((TextView) list.getChildAt(0).findViewById(R.id.outputOpened)).getText().toString());
        assertEquals(t("output_1"), ((TextView) list.getChildAt(1).findViewById(R.id.outputOpened)).getText().toString());
    }

    @Test
    public void historyRowTextsFollowReasonTypeSerialAndOperation() {
        // The app's theme on a wrapper, so rows inflate without an activity.
        Context c = new ContextThemeWrapper(app, R.style.AppTheme);
        List<HistoryElement> log = new Gson().fromJson("[" + log("0", "", "sr1", 0, 1, "0", 1) + "," + log("0", "", "sr1", 10, 2, "912345", 1)
                + "," + log("0", "", "r2", 15, 2, "123", 1) + "," + log("972500650002", "Ana", "sr1", 1, 120, "0", 1) + "]",
                new TypeToken<List<HistoryElement>>() { }.getType());
        // Four entries: an unknown user with serial 0; reason 10, type 2 and a serial shown as the
        // name with the car icon; operation r2 for output 2 with the remote icon; and Ana with her
        // number, type 120 and the password icon.
        HistoryAdapter adapter = new HistoryAdapter(log, c);
        // name, number, reason, type, output, the opened-by icon
        Object[][] want = {
                {t("unknown_number"), t("unknown_number"), "log_reason_0", "log_type_1", "output_1", R.drawable.ic_baseline_phone_24},
                {"912345", t("unknown_number"), "log_reason_10", "log_type_2_car", "output_1", R.drawable.ic_car_connected},
                {"123", t("unknown_number"), "log_reason_15", "log_type_2", "output_2", R.drawable.ic_remote},
                {"Ana", "972500650002", "log_reason_1", "log_type_120", "output_1", R.drawable.ic_baseline_password_24}};
        for (int i = 0; i < want.length; i++) {
            // A new holder per position, bound in order under a throwaway FrameLayout.
            HistoryAdapter.HistoryItem h = adapter.onCreateViewHolder(new FrameLayout(c), 0);
            adapter.onBindViewHolder(h, i);
            View v = h.itemView;
            assertEquals("\u200E" + want[i][0], ((TextView) v.findViewById(R.id.historyUserName)).getText().toString());
            assertEquals(want[i][1], ((TextView) v.findViewById(R.id.phoneNumber)).getText().toString());
            assertEquals(t((String) want[i][2]), h.getReason().getText().toString());
            assertEquals(t((String) want[i][3]), h.getType().getText().toString());
            assertEquals(t((String) want[i][4]), h.getOpenedOutput().getText().toString());
            assertEquals(want[i][5], shownRes(v.findViewById(R.id.openedByImageView)));
        }
        // The car type and reason 10 must have texts of their own, so the rows above could not
        // pass on the general texts.
        assertFalse(t("log_type_2_car").equals(t("log_type_2")) || t("log_reason_10").equals(t("log_reason_0")));
    }
}
