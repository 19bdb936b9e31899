/*
 * Robolectric tests that walk the app from its start to a gate's users screen as a registered
 * admin phone, and check user listing, search, adding, editing, moving between call groups and
 * removal against the server's data. Each test opens the screens with `openUsers`, then steps
 * through fragments found by tag with `top`, waiting after every click because each next view is
 * looked up from the fragment now on top. `serverUser` and `addThroughServer` read and seed the
 * server directly, so assertions check what was stored and not only what the screen shows. One
 * test drives `UserDataSource` alone to check its page keys.
 */
package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dormetor.app.AppDriver.call;
import static com.dormetor.app.AppDriver.find;
import static com.dormetor.app.AppDriver.top;
import static com.dormetor.app.AppDriver.withText;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import com.dormetor.app.adapters.UsersAdapterV2;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.responses.IntercomSingleCallGroupRes;
import com.google.android.material.textfield.TextInputLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import androidx.work.Configuration;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.PageKeyedDataSource;
import com.dormetor.app.adapters.UserDataSource;
import java.util.List;
import androidx.work.WorkManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.AppDriver;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.data.types.User;
import com.dormetor.shared.data.types.responses.DeviceUsersV2Res;


import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The users and call groups of a device, reached from the app's start for the seeded admin phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class UsersAndCallGroupsTest {

    /**
     * Serial of the device reached as "Lobby door"; tests use it for server-side reads and seeding
     * on that gate.
     */
    private static final String VP = "VP0001005";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts registered with the same user id, the needed
     * permissions granted and WorkManager usable.
     */
    @Before
    public void registeredSeedPhone() {
        // What registration writes (VerifyPhoneFragment, VerifyTokenCallback, RegistrationActivity).
        Preferences prefs = Preferences.from(app);
        prefs.setBoolean("userRegistered", true);
        prefs.setBoolean("didUpdateToken", true);
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        prefs.setString(Preferences.USER_NAME, "Seed Owner");
        // The phone number also goes into the raw "Dormetor" shared preferences, apart from the
        // `Preferences` keys written above.
        app.getSharedPreferences("Dormetor", 0).edit().putString("phoneNumber", "972500000001").commit();
        // `getInstance` throws `IllegalStateException` when WorkManager was never initialised;
        // that signal drives the fallback, and a later test finds it already set up.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notStarted) {
            // The host's startup provider would have done this (Robolectric runs no providers).
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        // Granted up front so no runtime permission prompt interrupts the flows, including the
        // contacts picker test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
    }

    // ----- helpers -----

    private static void waitFor(String what, BooleanSupplier done) {
        // Turns a false result from `AppDriver.until` into a failure that names what was awaited,
        // so a timeout reports which step stalled.
        if (!AppDriver.until(done)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Idles the main looper in 20 ms slices until the wall-clock time is up, with real sleeps
     * between slices so work on other threads can finish; `settle(100)` gives about five rounds.
     */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Splash → gates screen → the gate's settings → manager options → users of the gate. */
    private DeviceScanActivity openUsers(String name1) {
        // `gateSettings` returns the activity with the named gate's settings opened; the following
        // clicks each wait for the next fragment, since its view cannot be looked up earlier.
        DeviceScanActivity a = AppDriver.gateSettings(name1);
        waitFor("gate options", () -> top(a, "GateOptionsFragment") != null);
        top(a, "GateOptionsFragment").getView().findViewById(R.id.gateOptionsManagerTv).performClick();
        waitFor("manager options", () -> top(a, "ManagerOptionsFragment") != null);
        top(a, "ManagerOptionsFragment").getView().findViewById(R.id.users).performClick();
        waitFor("users", () -> top(a, "UsersFragment") != null);
        return a;
    }

    private static RecyclerView usersList(DeviceScanActivity a) {
        // Throws a `NullPointerException` if the users fragment is not on top, so callers first
        // wait for it.
        return top(a, "UsersFragment").getView().findViewById(R.id.userRecyclerView);
    }

    private User serverUser(String deviceId, String id) {
        // Fetches the first 100 users of the device with the id as the last query argument. It
        // returns the entry whose id matches exactly, or null when none does; tests rely on null
        // to show a removal.
        Object[] r = call(res -> ConnectionManager.getInstance().deviceGetAuthUsersForDevice(app, deviceId, 0, 100, id, res));
        for (User u : ((DeviceUsersV2Res) r[0]).getUsers()) {
            if (id.equals(u.getId())) {
                return u;
            }
        }
        return null;
    }

    // ----- jobs -----

    @Test
    public void listAndSearchUsersWithCallGroupHeaders() {
        // The "Lobby door" device is expected to hold at least three users in two call groups.
        DeviceScanActivity a = openUsers("Lobby door");
        RecyclerView list = usersList(a);
        TextView count = top(a, "UsersFragment").getView().findViewById(R.id.usersCountTv);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        // The count label ends in ": N", where N is the adapter's item count, header rows included
        // or not as the adapter counts them.
        assertTrue(count.getText().toString().endsWith(": " + list.getAdapter().getItemCount()));
        // Headers: one per call group, the first user of each.
        assertNotNull(withText(list, "Apartment 1"));
        assertNotNull(withText(list, "Apartment 2"));
        assertNotNull(withText(list, "Omer Katz"));

        // The search runs after the debounce, reloading the list with the filter.
        ((TextView) top(a, "UsersFragment").getView().findViewById(R.id.usersFilter)).setText("Omer");
        // The debounce delays the reload, so the wait covers both the adapter shrinking to one
        // entry and the label following it.
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() == 1 && count.getText().toString().endsWith(": 1"));
        // A short settle lets the filtered row bind before its text is searched for.
        settle(100);
        assertNotNull(withText(list, "Omer Katz"));
        assertEquals(View.VISIBLE, top(a, "UsersFragment").getView().findViewById(R.id.resetSearch).getVisibility());
    }

    /** The host's contacts provider: one phone entry, as the picker's chosen row. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every call answers with one row, whatever the URI or selection, and the projection
            // must not be null. The phone number column gets a number and every other column gets
            // the display name.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "050-111-2233" : "Noa Cohen";
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Insert, delete and update do nothing; the picker flow only queries.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Throws a `NullPointerException` when no fragment with that tag is on top.
     */
    private static View view(DeviceScanActivity a, String tag, int id) {
        return top(a, tag).getView().findViewById(id);
    }

    private static AlertDialog dialog() {
        // Casts the latest shown dialog, so a dialog that is not an AppCompat `AlertDialog` fails
        // here with a `ClassCastException`.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void save(DeviceScanActivity a) {
        // The toolbar's right icon belongs to the activity, so it is looked up there and not in a
        // fragment.
        a.findViewById(R.id.rightToolbarImageView).performClick();
    }

    private static void pickCallGroup(DeviceScanActivity a, String tag, String name) {
        // The add screen opens the chooser from `callGroupTv`, the edit screen from
        // `callGroupDummyView`.
        view(a, tag, tag.equals("ManagerAddUserFragment") ? R.id.callGroupTv : R.id.callGroupDummyView).performClick();
        RecyclerView groups = (RecyclerView) view(a, tag, R.id.callGroupsRecyclerView);
        View[] row = new View[1];
        waitFor("the call groups", () -> {
            // A `RecyclerView` creates no child views without a measure and layout pass, so each
            // poll lays it out at 1080 by up to 1920 pixels before searching the rows.
            groups.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            groups.layout(0, 0, 1080, groups.getMeasuredHeight());
            row[0] = find(groups, v -> v instanceof TextView && name.contentEquals(((TextView) v).getText()));
            return row[0] != null;
        });
        // Climbs from the matching text to the direct child of the `RecyclerView`, the item view
        // that carries the row's click.
        while (!(row[0].getParent() instanceof RecyclerView)) {
            row[0] = (View) row[0].getParent();
        }
        row[0].performClick();
        // Gives the chosen group time to reach the screen's field before callers read it.
        settle(50);
    }

    @Test
    public void addUserFromContactsWithPrefixRightsAndCallGroupThenInvite() {
        // Registers `Contacts` under the contacts authority, so the app's query of the picked data
        // URI is answered by it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        DeviceScanActivity a = openUsers("Lobby door");
        // The same FAB first opens the add screen from the users list, then, on the add screen,
        // starts the contact picker.
        a.findViewById(R.id.main_fab).performClick();
        waitFor("the add screen", () -> top(a, "ManagerAddUserFragment") != null);
        String tag = "ManagerAddUserFragment";

        // Contact picked: the picker is the host's; its result is the chosen phone row.
        a.findViewById(R.id.main_fab).performClick();
        settle(50);
        // `ACTION_PICK` is launched for a result; the test answers it by hand with a data URI,
        // whose row the provider above returns whatever its id.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        settle(50);
        assertEquals("050-111-2233", ((TextView) view(a, tag, R.id.userPhoneNumber)).getText().toString());
        assertEquals("Noa Cohen", ((TextView) view(a, tag, R.id.userFullName)).getText().toString());

        // Country prefix: the list's custom entry takes a typed prefix.
        view(a, tag, R.id.userPrefix).performClick();
        waitFor("the country list", () -> top(a, "CountryListFragment") != null);
        ListView countries = (ListView) view(a, "CountryListFragment", R.id.lv);
        shadowOf(countries).populateItems();
        // The country list's last entry is the custom one that asks for a typed prefix in a
        // dialog.
        shadowOf(countries).performItemClick(countries.getCount() - 1);
        AlertDialog prefix = dialog();
        EditText code = (EditText) find(prefix.getWindow().getDecorView(), v -> v instanceof EditText);
        code.setText("97");
        code.setText("972");
        prefix.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the add screen again", () -> top(a, tag) != null);
        assertEquals("+972", ((TextView) view(a, tag, R.id.userPrefix)).getText().toString());

        // Rights: latching output 1 asks first.
        view(a, tag, R.id.outputOneLatchToggle).performClick();
        // Toggling the latch raises a confirmation first; only the positive answer leaves it
        // checked.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((Checkable) view(a, tag, R.id.outputOneLatchToggle)).isChecked());

        pickCallGroup(a, tag, "Apartment 2");
        assertEquals("Apartment 2", ((TextView) view(a, tag, R.id.callGroupTv)).getText().toString());

        save(a);
        // The prefix dialog is still the latest dialog until the invite question shows, so the
        // wait also requires a different dialog.
        waitFor("the invite question", () -> ShadowDialog.getLatestDialog() != prefix && dialog() != null && dialog().isShowing()
                && dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null);
        // The expected id is the picked 050-111-2233 without its dashes and leading 0, behind
        // prefix 972: 972501112233.
        User added = serverUser(VP, "972501112233");
        assertNotNull(added);
        // "Apartment 2" is stored on the server as call group `cg2`.
        assertEquals("cg2", added.getCallGroupId());
        assertTrue(added.getOutput1Latch());
        assertFalse(added.getAdmin());

        // The server asked for an invite: the SMS composer gets the number and the text.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        ShadowActivity.IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        assertEquals("smsto:972501112233", sms.intent.getDataString());
        assertTrue(sms.intent.getStringExtra("sms_body").contains("Lobby door"));
        shadowOf(a).receiveResult(sms.intent, Activity.RESULT_OK, null);
        // Once the SMS result comes back, the add screen leaves and the users list is on top
        // again.
        waitFor("the users list again", () -> top(a, tag) == null && top(a, "UsersFragment") != null);
        // Shown again, the list and its count come from the server: the new user is on it.
        RecyclerView list = usersList(a);
        TextView count = (TextView) view(a, "UsersFragment", R.id.usersCountTv);
        // The wait also requires the count label to match the item count, so a stale label fails.
        waitFor("the new user listed and counted", () -> withText(list, "Noa Cohen") != null
                && count.getText().toString().endsWith(": " + list.getAdapter().getItemCount()));

        // A number already on the device opens its edit screen instead of adding it again.
        a.findViewById(R.id.main_fab).performClick();
        waitFor("the add screen", () -> top(a, tag) != null);
        ((TextView) view(a, tag, R.id.userPhoneNumber)).setText("+972500000003");
        ((TextView) view(a, tag, R.id.userFullName)).setText("Omer K");
        // 972500000003 is already a user of this device, so saving leads to the edit screen with
        // the typed name instead of adding a second entry.
        pickCallGroup(a, tag, "Apartment 1");
        save(a);
        waitFor("the edit screen", () -> top(a, "ManagerEditUserFragment") != null);
        // The edit screen shows the id without the plus sign.
        assertEquals("972500000003", ((TextView) view(a, "ManagerEditUserFragment", R.id.editUserId)).getText().toString());
        assertEquals("Omer K", ((TextView) view(a, "ManagerEditUserFragment", R.id.managerEditUserName)).getText().toString());
    }

    private static void clickUser(DeviceScanActivity a, String name) {
        RecyclerView list = usersList(a);
        View[] cell = new View[1];
        // Polled because the row may not be bound yet. From the matching text it climbs parents
        // until the view with id `usersCell`, or stops at null when a parent is not a view.
        waitFor("the row of " + name, () -> {
            View v = withText(list, name);
            while (v != null && v.getId() != R.id.usersCell) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return (cell[0] = v) != null;
        });
        cell[0].performClick();
        waitFor("the edit screen", () -> top(a, "ManagerEditUserFragment") != null);
    }

    private void addThroughServer(String deviceId, String id, String firstname, String callGroupId) {
        Map<String, Object> user = new HashMap<>();
        // The user is shown in lists as firstname plus "Test"; `output1` is set, and the call
        // group only when one is given.
        user.put("id", id);
        user.put("firstname", firstname);
        user.put("lastname", "Test");
        user.put("output1", true);
        if (callGroupId != null) {
            user.put("callGroupId", callGroupId);
        }
        // A null response fails the test at once, before any screen depends on the seeded user.
        assertNotNull(call(res -> ConnectionManager.getInstance().deviceAddAuthUserForDevice(app, deviceId, user, res))[0]);
    }

    @Test
    public void editRightsMoveToAnotherCallGroupAndRemove() {
        // Seeded on two devices: the "Main gate" device (3G0001001) without a group, and "Lobby
        // door" in `cg1`.
        addThroughServer("3G0001001", "972501115566", "Gil", null);
        addThroughServer(VP, "972501114455", "Tal", "cg1");
        DeviceScanActivity a = openUsers("Main gate");
        String tag = "ManagerEditUserFragment";

        // Rights: latch output 1 (after its warning), saved with one update.
        clickUser(a, "Gil Test");
        view(a, tag, R.id.outputOneLatchToggle).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One save sends the latch change; the server read after the list returns confirms it.
        save(a);
        waitFor("the users list again", () -> top(a, tag) == null && top(a, "UsersFragment") != null);
        assertTrue(serverUser("3G0001001", "972501115566").getOutput1Latch());

        // Remove, after the confirmation.
        clickUser(a, "Gil Test");
        view(a, tag, R.id.deleteUser).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the users list again", () -> top(a, tag) == null && top(a, "UsersFragment") != null);
        // After removal the exact-id lookup finds nobody and returns null.
        assertEquals(null, serverUser("3G0001001", "972501115566"));

        // Another call group: removed from the old one, then added to the new one.
        DeviceScanActivity vp = openUsers("Lobby door");
        clickUser(vp, "Tal Test");
        pickCallGroup(vp, tag, "Apartment 2");
        assertEquals("Apartment 2", ((TextView) view(vp, tag, R.id.callGroupTv)).getText().toString());
        save(vp);
        waitFor("the users list again", () -> top(vp, tag) == null && top(vp, "UsersFragment") != null);
        User moved = serverUser(VP, "972501114455");
        assertEquals("cg2", moved.getCallGroupId());
        // The first name is checked too, so moving groups must keep the user's other fields.
        assertEquals("Tal", moved.getFirstname());
        RecyclerView list = usersList(vp);
        // The moved user must be bound after the "Apartment 2" header; both positions are -1 until
        // their rows exist.
        waitFor("Tal listed under Apartment 2", () -> position(list, "Apartment 2") >= 0
                && position(list, "Tal Test") > position(list, "Apartment 2"));
    }

    private static int position(RecyclerView list, String text) {
        View v = withText(list, text);
        // Gives -1 when the text is not bound; otherwise the adapter position of the item view
        // that holds the text.
        return v == null ? -1 : list.getChildAdapterPosition(list.findContainingItemView(v));
    }

    @Test
    public void newCallGroupIsValidatedThenEditedFromTheUsersList() {
        DeviceScanActivity a = openUsers("Lobby door");
        String tag = "ManagerAddUserFragment";
        a.findViewById(R.id.main_fab).performClick();
        waitFor("the add screen", () -> top(a, tag) != null);
        ((TextView) view(a, tag, R.id.userPhoneNumber)).setText("+972501116677");
        ((TextView) view(a, tag, R.id.userFullName)).setText("Rina Adler");

        // In the chooser the FAB makes a new group; each field is checked in turn, the dialog stays.
        view(a, tag, R.id.callGroupTv).performClick();
        a.findViewById(R.id.main_fab).performClick();
        AlertDialog d = dialog();
        TextInputLayout nameTf = d.findViewById(R.id.callGroupNameTf);
        TextInputLayout codeTf = d.findViewById(R.id.callGroupCodeTf);
        TextInputLayout numberTf = d.findViewById(R.id.callGroupNumberTf);
        // An empty name is refused first, and the dialog stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(nameTf.getError());
        ((EditText) d.findViewById(R.id.callGroupNameInput)).setText("Apartment 3");
        ((EditText) d.findViewById(R.id.callGroupCodeInput)).setText("333");
        // With a name the name error is cleared, yet the three-digit code "333" is refused; "3333"
        // then passes.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(nameTf.isErrorEnabled());
        assertNotNull(codeTf.getError());
        ((EditText) d.findViewById(R.id.callGroupCodeInput)).setText("3333");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With name and code valid, the empty number field is refused and the dialog is still
        // showing.
        assertNotNull(numberTf.getError());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.callGroupNumberInput)).setText("3");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // Once every field passes, the dialog closes and the new group's name fills the call group
        // field before anything is saved.
        assertEquals("Apartment 3", ((TextView) view(a, tag, R.id.callGroupTv)).getText().toString());

        // Saved with the user: the server makes the group. No SMS this time.
        save(a);
        // The invite question is the next dialog after the group dialog; its negative answer skips
        // the SMS composer.
        waitFor("the invite question", () -> dialog() != d && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the users list again", () -> top(a, tag) == null && top(a, "UsersFragment") != null);
        User rina = serverUser(VP, "972501116677");
        // The group "Apartment 3" exists on the server only because the user was saved with it.
        assertEquals("Apartment 3", rina.getCallGroupName());

        // Edit the group from its header in the users list (found by a search).
        ((TextView) view(a, "UsersFragment", R.id.usersFilter)).setText("Rina");
        RecyclerView list = usersList(a);
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() == 1 && withText(list, "Apartment 3") != null);
        // The header's more icon is clicked, but the menu item is dispatched by hand below.
        View more = find(list, v -> v.getId() == R.id.callGroupMoreIv);
        more.performClick();
        MenuBuilder menu = new MenuBuilder(a);
        new MenuInflater(a).inflate(R.menu.call_group_sub_menu, menu);
        // Calls the adapter's static menu handler with the edit item of a menu inflated from the
        // same resource, and the first entry of the filtered list, which is the group's header
        // row.
        UsersAdapterV2.onPopupMenuItemClick((UsersAdapterV2) list.getAdapter(), ((UsersAdapterV2) list.getAdapter()).getCurrentList().get(0),
                menu.findItem(R.id.editCallGroup));
        // The dialog is accepted only once it is shown and filled with the group's current name.
        waitFor("the group dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.callGroupNameInput) != null
                && "Apartment 3".contentEquals(((EditText) dialog().findViewById(R.id.callGroupNameInput)).getText()));
        AlertDialog edit = dialog();
        assertEquals("3333", ((EditText) edit.findViewById(R.id.callGroupCodeInput)).getText().toString());
        ((EditText) edit.findViewById(R.id.callGroupNameInput)).setText("Apartment 3B");
        ((EditText) edit.findViewById(R.id.callGroupCodeInput)).setText("4444");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the server's copy of the group until both the new name and the new code are
        // stored.
        waitFor("the group saved", () -> {
            Object[] r = call(res -> ConnectionManager.getInstance().deviceGetCallGroupForDevice(app, VP, rina.getCallGroupId(), res));
            CallGroup g = ((IntercomSingleCallGroupRes) r[0]).getCallGroup();
            return "Apartment 3B".equals(g.getName()) && "4444".equals(g.getCode());
        });
    }

    @Test
    public void usersArePagedByOffsetsOfAHundred() {
        MutableLiveData<Integer> count = new MutableLiveData<>();
        // A data source for the "Lobby door" device alone, outside any screen; its count goes into
        // the given `MutableLiveData`.
        UserDataSource source = new UserDataSource(VP, count, null, new MutableLiveData<>());
        Object[] first = new Object[3];
        // Asks for 300 users, but the page keys below show the source moves in steps of 100.
        source.loadInitial(new PageKeyedDataSource.LoadInitialParams<>(300, false), new PageKeyedDataSource.LoadInitialCallback<Integer, User>() {
            @Override
            public void onResult(List<User> data, int position, int totalCount, Integer previousPageKey, Integer nextPageKey) {
            }

            @Override
            public void onResult(List<User> data, Integer previousPageKey, Integer nextPageKey) {
                first[0] = data;
                first[1] = previousPageKey;
                first[2] = nextPageKey;
            }
        });
        waitFor("the first page", () -> first[0] != null);
        // The whole list (other tests add to it) fits the first page of 100.
        assertEquals(count.getValue().intValue(), ((List<?>) first[0]).size());
        // The total stays below 100 even with what other tests add, so one page holds everything.
        assertTrue(count.getValue() >= 3 && count.getValue() < 100);
        assertEquals(null, first[1]);
        // First page: no previous key, next key 100, the offset of the second page.
        assertEquals(100, first[2]);
        Object[] after = new Object[2];
        source.loadAfter(new PageKeyedDataSource.LoadParams<>(100, 100), new PageKeyedDataSource.LoadCallback<Integer, User>() {
            @Override
            public void onResult(List<User> data, Integer adjacentPageKey) {
                after[0] = data;
                // A null next key is stored as "end", so an unset slot and a last page can be told
                // apart.
                after[1] = adjacentPageKey == null ? "end" : adjacentPageKey;
            }
        });
        waitFor("the page after", () -> after[0] != null);
        assertTrue(((List<?>) after[0]).isEmpty());
        // Loading from offset 100 gives an empty page and no further key, which ends the paging.
        assertEquals("end", after[1]);
    }

    @Test
    public void addScreenRefusesNoOutputAndAdminLocksBothOutputs() {
        // The "Entrance" device shows a second output and a dial-to-open option on the add screen.
        DeviceScanActivity a = openUsers("Entrance");
        String tag = "ManagerAddUserFragment";
        a.findViewById(R.id.main_fab).performClick();
        waitFor("the add screen", () -> top(a, tag) != null);
        Checkable out1 = (Checkable) view(a, tag, R.id.outputOneToggle);
        Checkable out2 = (Checkable) view(a, tag, R.id.gateSecondToggle);
        assertEquals(View.VISIBLE, view(a, tag, R.id.outputTwoCl).getVisibility());
        assertEquals(View.VISIBLE, view(a, tag, R.id.dialToOpenToggle).getVisibility());

        // Admin takes both outputs and locks them; off again gives back what was chosen.
        view(a, tag, R.id.adminToggle).performClick();
        assertTrue(out1.isChecked() && out2.isChecked());
        assertFalse(view(a, tag, R.id.outputOneToggle).isEnabled() || view(a, tag, R.id.gateSecondToggle).isEnabled());
        view(a, tag, R.id.adminToggle).performClick();
        assertTrue(out1.isChecked());
        assertFalse(out2.isChecked());
        assertTrue(view(a, tag, R.id.outputOneToggle).isEnabled());

        // No output at all: refused before anything is sent.
        out1.setChecked(false);
        ((TextView) view(a, tag, R.id.userPhoneNumber)).setText("+972501118899");
        ((TextView) view(a, tag, R.id.userFullName)).setText("Nobody Here");
        // With no output checked, saving must keep the add screen open.
        save(a);
        // The fixed settle gives any request time to arrive before the absence check on device
        // 3G0002004.
        settle(300);
        assertNotNull(top(a, tag));
        assertEquals(null, serverUser("3G0002004", "972501118899"));
    }
}
