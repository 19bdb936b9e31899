/*
 * Drives the home-screen widget end to end. Gates are loaded from the server into DataBaseManager,
 * a widget is created through Robolectric's widget manager, the configuration activity binds it to
 * a picked gate, and a tap on its icon opens the gate. Opens are confirmed by the success toast
 * and by counting entries in the server's log for the device. Other tests cover configuring with
 * no gates or no registration, a Bluetooth open, the dialog after a failed open, and refresh and
 * deletion.
 */
package com.dormetor.app.widget;

import static com.dormetor.app.AppDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.dormetor.shared.data.types.responses.HistoryResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.gate.BluetoothGate;

/** The home-screen widget with Robolectric's AppWidgetManager as the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PalWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager, used to create widgets and to read the views the app sends to
     * them.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void seedPhone() {
        Preferences prefs = Preferences.from(context);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setUserRegistered(true);
        // Empties the gate table, so each test sees only the gates it loads itself.
        DataBaseManager.getInstance().recreate();
    }

    /** The server's gate list into the local store, then the widget refresh, as the gates screen does (DeviceLoadResponse). */
    private void loadGates() throws Exception {
        // Element 0 of the returned pair is the reply.
        Object[] r = call(response -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, response));
        DataBaseManager.getInstance().addGates((DeviceRes) r[0], context);
        // Refreshes every widget after the store changes, so labels reflect the new rows.
        Utils.updateAllWidgets(context);
    }

    /**
     * Drains the main looper every 20 ms so posted replies run; fails after 20 seconds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Looks up the app's translated text, so assertions compare against exactly what the app
     * shows.
     */
    private String text(String key) {
        return TranslationManager.getInstance(context).getTranslationString(key);
    }

    /**
     * Reads the label from the view the widget manager currently holds for this widget.
     */
    private String shown(int widgetId) {
        return ((TextView) launcher.getViewFor(widgetId).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /**
     * Counts log entries whose type equals openBy and whose operation is "sr1"; the default openBy
     * is 100, and the Bluetooth test passes 8.
     */
    private int opensLogged(String deviceId) throws Exception {
        return opensLogged(deviceId, 100);
    }

    private int opensLogged(String deviceId, int openBy) {
        int n = 0;
        for (HistoryElement l : ((HistoryResponse) call(r -> ConnectionManager.getInstance().userGetLog(context, deviceId, r))[0]).getLog()) {
            n += l.getType() == openBy && "sr1".equals(l.getOperation()) ? 1 : 0;
        }
        return n;
    }

    /** The launcher adds a widget and starts the configure activity of its provider info; the user picks a gate. */
    private ActivityController<PalWidgetConfigurationActivity> configure(int widgetId) {
        // The intent carries only the widget id, as a launcher's configure request does.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(PalWidgetConfigurationActivity.class, intent).setup();
    }

    /**
     * Builds each adapter row's view and clicks the download button on the first row whose label
     * equals gateName; fails when no row matches.
     */
    private void pick(PalWidgetConfigurationActivity activity, String gateName) {
        ListView list = activity.findViewById(R.id.widget_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, with its click listener set
            // on this view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.widget_text_item)).getText().toString().equals(gateName)) {
                row.findViewById(R.id.downloadWidget).performClick();
                return;
            }
        }
        throw new AssertionError("no gate " + gateName);
    }

    /**
     * Loads the gates, creates and configures a widget, and returns its id bound to the named
     * gate.
     */
    private int widgetFor(String gateName) throws Exception {
        loadGates();
        int widgetId = launcher.createWidget(PalWidget.class, R.layout.pal_widget_new);
        PalWidgetConfigurationActivity activity = configure(widgetId).get();
        pick(activity, gateName);
        return widgetId;
    }

    @Test
    public void configureAWidgetForOneOfTheUsersGates() throws Exception {
        loadGates();
        int widgetId = launcher.createWidget(PalWidget.class, R.layout.pal_widget_new);
        // A new widget with no gate yet shows the error state.
        assertEquals(text("widget_error"), shown(widgetId));

        PalWidgetConfigurationActivity activity = configure(widgetId).get();
        ListView list = activity.findViewById(R.id.widget_listview);
        // The user's gates with an output to open; never the intercom.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PalWidgetDataModel) list.getAdapter().getItem(i)).getGateName());
        }
        // containsAll rather than equality, so other devices on the server do not break the check.
        assertTrue(names.containsAll(List.of("Main gate", "Parking barrier", "Back door", "Entrance", "Garage")));
        assertFalse(names.contains("Lobby door"));
        pick(activity, "Main gate");

        // Picking finishes the activity with RESULT_OK and the same widget id, the result that
        // lets the launcher keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        // The pick stored the link; "Main gate" resolves to device 3G0001001.
        DormeTorDevice gate = DataBaseManager.getInstance().gateByWidgetId(widgetId).get(0);
        assertEquals("3G0001001", gate.getDeviceId());

        assertEquals("Main gate", shown(widgetId));
        ImageView icon = launcher.getViewFor(widgetId).findViewById(R.id.widgetIcon);
        // Icon and colour follow the row's output-1 fields: the drawable from getGateDrawable, and
        // a SRC_ATOP filter of the parsed colour.
        assertEquals(SharedUtils.getGateDrawable(gate.getOutput1Icon()), shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView colour = launcher.getViewFor(widgetId).findViewById(R.id.widgetColor);
        assertEquals(new PorterDuffColorFilter(Color.parseColor(gate.getOutput1Color()), PorterDuff.Mode.SRC_ATOP), colour.getColorFilter());
    }

    @Test
    public void noGatesOrUnregisteredUserGetsItsMessage() {
        int widgetId = launcher.createWidget(PalWidget.class, R.layout.pal_widget_new);
        PalWidgetConfigurationActivity activity = configure(widgetId).get();
        // No gates were loaded, so the activity shows the no_devices toast and finishes cancelled.
        assertEquals(text("no_devices"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Once the phone is unregistered, the same screen shows its own unregistered message
        // instead.
        Preferences.from(context).setUserRegistered(false);
        configure(widgetId);
        assertEquals(text("widget_user_not_registered"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheGateThroughTheServer() throws Exception {
        int widgetId = widgetFor("Main gate");
        int before = opensLogged("3G0001001");

        launcher.getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
        // Runs the queued click handling so the progress state is visible before the reply
        // arrives.
        ShadowLooper.idleMainLooper();
        // Progress while the open runs.
        assertEquals(View.VISIBLE, launcher.getViewFor(widgetId).findViewById(R.id.progressBar_container).getVisibility());

        waitFor(() -> text("open_device_success").equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the progress container is hidden again and the gate name is
        // shown once more.
        assertEquals(View.INVISIBLE, launcher.getViewFor(widgetId).findViewById(R.id.progressBar_container).getVisibility());
        assertEquals("Main gate", shown(widgetId));
        // The server log gains exactly one open for the device.
        assertEquals(before + 1, opensLogged("3G0001001"));
    }

    @Test
    public void tapOpensABluetoothGateThroughTheGate() throws Exception {
        // seedPhone runs again because @Before ran it before this newProcess call.
        AppDriver.newProcess(context);
        seedPhone();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        int widgetId = widgetFor("Back door");
        DormeTorDevice row = DataBaseManager.getInstance().getDeviceBySerial("BT0001003").get(0);
        // A test gate built from the row's MAC address and key, advertising so the widget's scan
        // can find it.
        BluetoothGate gate = new BluetoothGate(context, "BT0001003", row.getMacAddress(), row.getKey());
        gate.startAdvertising();
        int before = opensLogged("BT0001003", 8);

        launcher.getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
        // The widget scans, finds the gate in range after 2 s and opens it over Bluetooth.
        assertTrue(AppDriver.until(() -> text("open_device_success").equals(ShadowToast.getTextOfLatestToast())));
        // The gate counts one open itself; the server log is polled, since its entry may arrive
        // after the toast.
        assertEquals(1, gate.opens());
        assertTrue(AppDriver.until(() -> opensLogged("BT0001003", 8) == before + 1));
    }

    @Test
    public void failedOpenWithBatteryOptimisationLeadsToTheAppSettings() throws Exception {
        int widgetId = widgetFor("Main gate");
        launcher.getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
        ShadowLooper.idleMainLooper();
        // The server time came back; the open itself then finds no server.
        waitFor(() -> !ShadowLooper.shadowMainLooper().isIdle());
        String server = System.getProperty("dormetor.server");
        // ConnectionManager holds its client in a static field named service. Nulling it after
        // changing the property makes the next request use the changed address, which the test
        // expects to fail.
        Field service = ConnectionManager.class.getDeclaredField("service");
        service.setAccessible(true);
        Intent dialog;
        try {
            System.setProperty("dormetor.server", "http://127.0.0.1:9");
            service.set(null, null);
            waitFor(() -> text("open_device_fail").equals(ShadowToast.getTextOfLatestToast()));
            dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } finally {
            System.setProperty("dormetor.server", server);
            service.set(null, null);
        }
        // The failed open started the battery-optimisation dialog activity.
        assertEquals(HomeScreenBatteryOptimizationDialog.class.getName(), dialog.getComponent().getClassName());

        HomeScreenBatteryOptimizationDialog activity = Robolectric.buildActivity(HomeScreenBatteryOptimizationDialog.class, dialog).setup().get();
        // OK on the dialog opens this app's details page in system settings.
        activity.findViewById(R.id.dialog_layout_ok).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + context.getPackageName()), settings.getData());
    }

    @Test
    public void widgetsFollowTheData() throws Exception {
        int widgetId = widgetFor("Main gate");

        // A change in the store (the user's own name for the gate) shows on the next refresh of all widgets.
        DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq("3G0001001"), new DormeTorDevice().setCustomName1("Front gate"));
        Utils.updateAllWidgets(context);
        // The custom name replaces the gate's name on the widget label.
        assertEquals("Front gate", shown(widgetId));

        // The launcher deletes the widget: the gate is free again.
        launcher.getAppWidgetProviderFor(widgetId).onReceive(context,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Deleting the widget unlinks it: no row for the id, and no name-to-widget entry left for
        // the gate.
        assertTrue(DataBaseManager.getInstance().gateByWidgetId(widgetId).isEmpty());
        assertTrue(DataBaseManager.getInstance().gateNamesByDeviceId("3G0001001").isEmpty());
    }
}
