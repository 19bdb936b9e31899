package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.app.activities.AboutUsActivity;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.HistoryResponse;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The main gates screen (DeviceScanActivity + GatesFragment) for the seeded registered phone, against the stand-in server. */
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

    /** Starts the main screen and waits until the gate list is in the DB. */
    private GatesFragment start() throws InterruptedException {
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        GatesFragment f = (GatesFragment) activity.getSupportFragmentManager().findFragmentByTag("GatesFragment");
        assertNotNull(f);
        waitFor(() -> DataBaseManager.getInstance().getAllGates().getCount() > 0 && Integer.valueOf(3).equals(f.mGateLoadViewModel.getGatesLoadStatus().getValue()));
        return f;
    }

    private static DormeTorDevice gate(String id) {
        return DataBaseManager.getInstance().getDeviceBySerial(id).get(0);
    }

    private static Object call(Consumer<Response> request) throws InterruptedException {
        Object[] out = new Object[1];
        request.accept(new Response() {
            @Override
            public void onSubscribed(Disposable d) {
            }

            @Override
            public void onResponse(Object t) {
                out[0] = t;
            }

            @Override
            public void onFailed(Object t) {
                out[0] = "failed";
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    private int serverLogCount(String deviceId, String operation) throws InterruptedException {
        HistoryResponse r = (HistoryResponse) call(response -> ConnectionManager.getInstance().userGetLog(context, deviceId, response));
        int n = 0;
        for (HistoryElement e : r.getLog()) {
            n += operation.equals(e.getOperation()) ? 1 : 0;
        }
        return n;
    }

    private static Integer openStatus(GatesFragment f) {
        return f.mGateOpenViewModel.getGatesOpenStatus().getValue();
    }

    @Test
    public void gateListFromServerThenSearchFiltersToggleAndReorder() throws Exception {
        GatesFragment f = start();
        RecyclerView list = f.getView().findViewById(R.id.gateRecyclerView);
        int all = f.mAdapter.getItemCount();
        assertTrue(all >= 6);

        // Text search: case-insensitive on name or id.
        f.mAdapter.getFilter().filter("3g0002");
        waitFor(() -> f.mAdapter.getItemCount() < all);
        assertEquals(2, f.mAdapter.getItemCount());
        f.mAdapter.getFilter().filter("");
        waitFor(() -> f.mAdapter.getItemCount() == all);

        // Predefined chips: LPR keeps the park row, VP the intercom; unchecking shows all again.
        Chip lpr = f.getView().findViewById(R.id.lprChip);
        lpr.setChecked(true);
        waitFor(() -> f.mAdapter.getItemCount() == 1);
        lpr.setChecked(false);
        Chip vp = f.getView().findViewById(R.id.vpChip);
        vp.setChecked(true);
        waitFor(() -> f.mAdapter.getItemCount() == 1);
        vp.setChecked(false);
        waitFor(() -> f.mAdapter.getItemCount() == all);

        // List/tile toggle is stored and sent again.
        f.getView().findViewById(R.id.filter).performClick();
        assertEquals("imageFilter", Preferences.from(context).getString("filterType"));
        assertFalse(Preferences.from(context).getBoolean("filterUploaded"));

        // Drag reorder: moving row 0 to the end is written to PersistentDeviceIndex and the DB.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        String first = DataBaseManager.getInstance().getDevicesOrderedByIndex(null, -1).get(0).getDeviceId();
        f.mAdapter.onViewMoved(0, all - 1);
        f.mAdapter.onIndexChanged(list, 0, all - 1);
        assertEquals(all - 1, context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE).getInt(first, -1));
        assertEquals(Integer.valueOf(all - 1), gate(first).getGateIndex());
        assertEquals(first, DataBaseManager.getInstance().getDevicesOrderedByIndex(null, -1).get(all - 1).getDeviceId());
    }

    @Test
    public void openOverTheNetwork3GAnd4G() throws Exception {
        GatesFragment f = start();
        GatesItemListener listener = new GatesItemListener(f);
        int before = serverLogCount("3G0001001", "sr1");

        listener.openGate3G(gate("3G0001001"));
        waitFor(() -> Integer.valueOf(3).equals(openStatus(f)));
        assertEquals(Integer.valueOf(3), openStatus(f));
        assertNotNull(gate("3G0001001").getLastOpen());
        assertEquals(before + 1, serverLogCount("3G0001001", "sr1"));

        // 4G-BT with nothing in BLE range: the network half only (rn = hex epoch).
        f.mGateOpenViewModel.setGatesOpenStatus(0);
        int before4g = serverLogCount("4G0012002", "sr1");
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        listener.openGate4gBt(gate("4G0012002"));
        waitFor(() -> serverLogCount4g(before4g));
        assertEquals(before4g + 1, serverLogCount("4G0012002", "sr1"));
    }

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
        OpenGate3GResponse r = new OpenGate3GResponse(f, g);
        // Each status shows its message (the screen then resets the status to 0).
        OpenGateRes res = new OpenGateRes();
        res.setGroupViolation(true);
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("3g_group_violation"), snackText());

        // The server refuses output 2 of a one-output gate in the body: the failure message.
        DormeTorDevice second = gate("3G0001001");
        second.setDeviceId("3G0001001:2");
        new GatesItemListener(f).openGate3G(second);
        waitFor(() -> f.mTranslationManager.getTranslationString("open_device_fail").equals(snackText()));
        assertEquals(f.mTranslationManager.getTranslationString("open_device_fail"), snackText());

        res.setGroupViolation(false);
        res.setTimerEvent(true);
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("timer_event_enabled"), snackText());
        res.setTimerEvent(false);
        r.onResponse(res);
        assertEquals(f.mTranslationManager.getTranslationString("open_device_fail"), snackText());
    }

    private static String snackText() {
        ShadowLooper.idleMainLooper();
        return ((TextView) com.dormetor.app.utils.SnackBarUtils.getSnackbar().getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void latchWithWarningThenServerLatched() throws Exception {
        GatesFragment f = start();
        new GatesItemListener(f).latchOnGate(gate("3G0001001"), true);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> Boolean.TRUE.equals(gate("3G0001001").isOutput1LatchStatus()));
        assertEquals(Integer.valueOf(7), openStatus(f));
        assertEquals(1, serverLogCount("3G0001001", "latch1"));

        // Unlatch the same way (the 1 s tap lock released first).
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        new GatesItemListener(f).latchOnGate(gate("3G0001001"), false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Boolean.FALSE.equals(gate("3G0001001").isOutput1LatchStatus()));
        assertEquals(Boolean.FALSE, gate("3G0001001").isOutput1LatchStatus());
    }

    @Test
    public void lprGuestApproved() throws Exception {
        GatesFragment f = start();
        new GatesItemListener(f).setGuestEntrance(gate("park_1001"));
        waitFor(() -> f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment") != null);
        LprInviteUserFragment lpr = (LprInviteUserFragment) f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment");
        assertNotNull(lpr);
        ShadowLooper.idleMainLooper();
        TextView plate = lpr.getView().findViewById(R.id.licensePlateNumber);
        assertFalse(plate.getText().toString().isEmpty());
        f.mActivity.findViewById(R.id.rightButtonTv).performClick();
        waitFor(() -> f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment") == null);
        assertNull(f.mActivity.getSupportFragmentManager().findFragmentByTag("LprInviteUserFragment"));
        assertEquals(1, serverLogCount("park_1001", "guest"));
    }

    @Test
    public void profileNameFromDrawerHeader() throws Exception {
        GatesFragment f = start();
        NavigationView nav = f.mActivity.findViewById(R.id.navigation);
        Chip chip = nav.getHeaderView(0).findViewById(R.id.sideMenuEditUserNameChip);
        chip.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editDeviceNameInput)).setText("Dana Cohen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Dana Cohen".equals(chip.getText().toString()));
        assertEquals("Dana Cohen", Preferences.from(context).getString("userName"));
        VerifyCodeRes me = (VerifyCodeRes) call(response -> ConnectionManager.getInstance().sVerifyToken("5EED0000000000000000972500000001", response));
        assertEquals("Dana", me.getUser().getFirstname());
        assertEquals("Cohen", me.getUser().getLastname());
        java.util.HashMap<String, Object> seed = new java.util.HashMap<>();
        seed.put("firstname", "Seed");
        seed.put("lastname", "Owner");
        call(response -> ConnectionManager.getInstance().userUpdateUserDetails(context, seed, response));
    }

    @Test
    public void drawerAboutAndLegend() throws Exception {
        GatesFragment f = start();
        NavigationView nav = f.mActivity.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(R.id.settings_about_us, 0);
        Intent next = shadowOf(f.mActivity).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());

        // Language: the picked language is stored and the menu is re-titled from it.
        String title = nav.getMenu().findItem(R.id.settings_about_us).getTitle().toString();
        nav.getMenu().performIdentifierAction(R.id.settings_change_language, 0);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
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
        assertEquals(android.view.View.VISIBLE, f.getView().findViewById(R.id.logsView).getVisibility());
        f.mActivity.findViewById(R.id.main_fab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, f.getView().findViewById(R.id.logsView).getVisibility());

        // Refresh: the DB is recreated and the app restarts through the splash screen.
        nav.getMenu().performIdentifierAction(R.id.settings_refresh, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(SplashActivity.class.getName(), shadowOf(f.mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, DataBaseManager.getInstance().getAllGates().getCount());
    }

    @Test
    public void pushTokenAndDeviceInfoUploadedOnce() throws Exception {
        Preferences.from(context).setPlayServicesInstalled(true);
        Preferences.from(context).setString("googleAppToken", "fcm-token-1");
        start();
        waitFor(() -> Preferences.from(context).getBoolean("googleAppTokenUploaded"));
        assertTrue(Preferences.from(context).getBoolean("googleAppTokenUploaded"));
        assertFalse(new com.dormetor.app.utils.UploadUserInfoManager(context).userParamsDidChange());
    }

    @Test
    public void sessionTokenCheck401LogsOut() throws Exception {
        Preferences.from(context).setString(Preferences.K_S_T, "00000000000000000000000000000000");
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.from(context).isUserRegistered());
        assertEquals("", Preferences.from(context).getString(Preferences.K_S_T));
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
