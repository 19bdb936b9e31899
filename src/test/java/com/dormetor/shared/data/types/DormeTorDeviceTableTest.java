/*
 * Builds a real SQLite-backed SquidDatabase holding only the gate table, seeds four gate rows
 * before each test and runs the kinds of queries, updates and deletes the gate code uses. setUp
 * must install the open-helper creator and the JSON mapper before the database is first touched,
 * because GateDb builds its helper through the creator and the GeoFence and coordinate columns go
 * through the mapper. tearDown closes the database and deletes its file, so each test starts from
 * the same four rows. The last test reopens that file at a higher version to run an upgrade that
 * empties the table.
 */
package com.dormetor.shared.data.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormetor.app.utils.GsonMapper;
import com.dormetor.app.utils.OpenHelperCreator;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteDatabase;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SimpleDataChangedNotifier;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.json.JSONPropertySupport;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Order;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.sql.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The gate table (DormeTorDevice, "bgdevice") in a database built the way the app builds its own
 * (DataBaseManager: name, version, the one table, the helper from OpenHelperCreator, GsonMapper
 * for the JSON columns), and the queries the gate code runs on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DormeTorDeviceTableTest {

    /** The shape of DataBaseManager; onUpgrade does what the test gives it. */
    static class GateDb extends SquidDatabase {
        /**
         * The schema version that is reported; a version above the one stored in the file makes
         * SquidDatabase call onUpgrade when the database opens.
         */
        final int version;
        /**
         * Runs in place of the real migration; onUpgrade returns true afterwards, so the upgrade
         * always counts as a success.
         */
        final Runnable upgrade;

        GateDb(int version, Runnable upgrade) {
            this.version = version;
            this.upgrade = upgrade;
        }

        @Override
        public String getName() {
            // A fixed file name, so tearDown can delete the file by name and the upgrade test's
            // second GateDb opens the file that setUp filled.
            return "blugate.db";
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public Table[] getTables() {
            return new Table[]{DormeTorDevice.TABLE};
        }

        @Override
        public boolean onUpgrade(ISQLiteDatabase db, int oldVersion, int newVersion) {
            upgrade.run();
            return true;
        }

        @Override
        public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate delegate, int version) {
            // Uses whatever creator was last given to OpenHelperCreator.setCreator, which is why
            // setUp installs one before the first GateDb.
            return OpenHelperCreator.getCreator().createOpenHelper(name, delegate, version);
        }

        boolean addValidUntil() {
            // Wraps SquidDatabase's protected tryAddColumn so the upgrade lambda can call it; in
            // the upgrade test it returns false because VALID_UNTIL already exists.
            return tryAddColumn(DormeTorDevice.VALID_UNTIL);
        }
    }

    private GateDb db;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        OpenHelperCreator.setCreator(new OpenHelperCreator() {
            @Override
            public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate delegate, int version) {
                // An AndroidOpenHelper on the Robolectric application context, so the database is
                // an on-disk SQLite file that deleteDatabase can remove.
                return new AndroidOpenHelper(context, name, delegate, version);
            }
        });
        JSONPropertySupport.setJSONMapper(new GsonMapper());
        // Version 20 with a no-op upgrade; the first persist below opens and creates the file at
        // that version.
        db = new GateDb(20, () -> { });
        // Gate index sets the order every where() result is listed in: 3G100:2 (0), VP200 (1),
        // 3G100 (2), bt300 (3). Only 3G100 has widget 7, only VP200 is admin, and VP200 never gets
        // an in-range value.
        stored(gate("3G100", 2).setIsInRange(true).setWidgetId(7).setCustomName1("Front"));
        stored(gate("3G100:2", 0).setIsInRange(false).setWidgetId(-1));
        stored(gate("VP200", 1).setIsAdmin(true));
        stored(gate("bt300", 3).setIsInRange(true).setIsLocalOnly(true));
    }

    @After
    public void tearDown() {
        // Closing before deleting releases the file, and deleting it keeps later tests from seeing
        // rows or the version left here.
        db.close();
        RuntimeEnvironment.getApplication().deleteDatabase("blugate.db");
    }

    /**
     * The seeded models in insertion order; persist gives each its row id, so rows.get(0) is 3G100
     * and rows.get(2) is VP200 when fetching by id.
     */
    private final List<DormeTorDevice> rows = new ArrayList<>();

    private static DormeTorDevice gate(String deviceId, int gateIndex) {
        return new DormeTorDevice().setDeviceId(deviceId).setGateIndex(gateIndex);
    }

    private void stored(DormeTorDevice gate) {
        // persist returns false when the write fails, so a broken schema stops the test here.
        assertTrue(db.persist(gate));
        rows.add(gate);
    }

    private List<String> ids(Query query) {
        List<String> ids = new ArrayList<>();
        SquidCursor<DormeTorDevice> cursor = db.query(DormeTorDevice.class, query);
        while (cursor.moveToNext()) {
            ids.add(cursor.get(DormeTorDevice.DEVICE_ID));
        }
        // The cursor is closed after it is read out, so no open cursor stays on the database.
        cursor.close();
        return ids;
    }

    private List<String> where(Criterion criterion) {
        // Sorting by gate index makes the expected lists fixed, whatever order SQLite returns rows
        // in.
        return ids(Query.select().where(criterion).orderBy(Order.asc(DormeTorDevice.GATE_INDEX)));
    }

    @Test
    public void gateRowPersistsAndComesBackWithDefaultsAndJsonColumns() {
        DormeTorDevice gate = gate("4GAB12", 4).setIsInRange(true)
                .setGeoFence1(new GeoFence(true, false, 32.1, 34.8, 150f, "fence-1"))
                .setAddressCoordination(Arrays.asList(32.1, 34.8));
        assertTrue(db.persist(gate));

        DormeTorDevice stored = db.fetch(DormeTorDevice.class, gate.getId());
        assertEquals("4GAB12", stored.getDeviceId());
        assertEquals(Integer.valueOf(4), stored.getGateIndex());
        assertTrue(stored.isInRange());
        // Neither SIM status, admin nor custom name was set, so these values are the column
        // defaults.
        assertEquals("activated", stored.getSimStatus());
        assertFalse(stored.isAdmin());
        assertEquals("", stored.getCustomName1());
        GeoFence fence = stored.getGeoFence1();
        assertEquals("fence-1", fence.getKey());
        assertTrue(fence.getEnabled());
        assertEquals(32.1, fence.getLatitude(), 0);
        assertEquals(150f, fence.getRadius(), 0);
        // The second fence was never set and comes back null, not as an empty GeoFence.
        assertNull(stored.getGeoFence2());
        assertEquals(Arrays.asList(32.1, 34.8), stored.getAddressCoordination());
        // A row id that does not exist gives null rather than an exception.
        assertNull(db.fetch(DormeTorDevice.class, gate.getId() + 100));
    }

    @Test
    public void gateQueriesSelectByIdPatternFlagsAndWidget() {
        // gatesById / twoOutputsPresent: prefix match takes both outputs
        assertEquals(Arrays.asList("3G100:2", "3G100"), where(DormeTorDevice.DEVICE_ID.like("3G100%")));
        // getAllVpDevices-style: second outputs left out with not()
        assertEquals(Arrays.asList("3G100"), where(DormeTorDevice.DEVICE_ID.like("3G%")
                .and(Criterion.not(DormeTorDevice.DEVICE_ID.like("%:2")))));
        // isTrue drops false and never-set (NULL) flags
        assertEquals(Arrays.asList("3G100", "bt300"), where(DormeTorDevice.IS_IN_RANGE.isTrue()));
        // isTrue is an equality test on the flag, so VP200's unset in-range value (NULL) is left
        // out as well.
        assertEquals(Arrays.asList("VP200"), where(DormeTorDevice.ADMIN.isTrue()));
        // turnBluetoothGatesOffline-style or()
        assertEquals(Arrays.asList("VP200", "bt300"), where(DormeTorDevice.DEVICE_ID.like("bt%")
                .or(DormeTorDevice.DEVICE_ID.like("VP%"))));
        // gateNamesByDeviceId: a widget of -1 (or none) means no widget
        assertEquals(Arrays.asList("3G100"), where(DormeTorDevice.DEVICE_ID.eq("3G100").and(DormeTorDevice.WIDGET_ID.neq(-1))));
        // 3G100:2 has widget -1, so the row is excluded and the list is empty.
        assertEquals(Arrays.asList(), where(DormeTorDevice.DEVICE_ID.eq("3G100:2").and(DormeTorDevice.WIDGET_ID.neq(-1))));
        assertEquals(Arrays.asList("3G100"), where(DormeTorDevice.WIDGET_ID.eq(7)));
        // With no filter, all four rows come back in gate-index order.
        assertEquals(Arrays.asList("3G100:2", "VP200", "3G100", "bt300"),
                ids(Query.select().from(DormeTorDevice.TABLE).orderBy(Order.asc(DormeTorDevice.GATE_INDEX))));
        // getNewDeviceIndex reads the first row of the descending order
        SquidCursor<DormeTorDevice> cursor = db.query(DormeTorDevice.class,
                Query.select().from(DormeTorDevice.TABLE).orderBy(Order.desc(DormeTorDevice.GATE_INDEX)));
        // The highest index is bt300's 3, and it is the row stored as local-only.
        assertTrue(cursor.moveToFirst());
        assertEquals(Integer.valueOf(3), cursor.get(DormeTorDevice.GATE_INDEX));
        assertTrue(cursor.get(DormeTorDevice.LOCAL_ONLY));
        cursor.close();
    }

    @Test
    public void updateWritesOnlyTheTemplateFieldsAndDeleteRemovesMatches() {
        // An array, so the anonymous notifier can increment a counter that the test method owns.
        int[] changes = {0};
        db.registerDataChangedNotifier(new SimpleDataChangedNotifier(DormeTorDevice.TABLE) {
            @Override
            protected void onDataChanged() {
                changes[0]++;
            }
        });
        DormeTorDevice template = new DormeTorDevice();
        template.setOutput1Color("#ff0000");
        // 3G100 and 3G100:2 match; only output 1's colour is set on the template, so that is the
        // only column written.
        assertEquals(2, db.update(DormeTorDevice.DEVICE_ID.like("3G%"), template));
        DormeTorDevice first = db.fetch(DormeTorDevice.class, rows.get(0).getId());
        assertEquals("#ff0000", first.getOutput1Color());
        assertEquals(Integer.valueOf(2), first.getGateIndex());
        assertEquals(Integer.valueOf(7), first.getWidgetId());
        assertEquals("Front", first.getCustomName1());
        // VP200 did not match, so it keeps the default empty colour.
        assertEquals("", db.fetch(DormeTorDevice.class, rows.get(2).getId()).getOutput1Color());

        // reassignIndexes: a fetched row written back by its device id changes only that row
        first.setGateIndex(9);
        // All columns of the fetched row are written back, but the device-id match picks only the
        // one row.
        assertEquals(1, db.update(DormeTorDevice.DEVICE_ID.eq(first.getDeviceId()), first));
        assertEquals(Integer.valueOf(9), db.fetch(DormeTorDevice.class, first.getId()).getGateIndex());

        assertEquals(1, db.deleteWhere(DormeTorDevice.class, DormeTorDevice.DEVICE_ID.eq("3G100")));
        assertEquals(Arrays.asList("3G100:2", "VP200", "bt300"), where(DormeTorDevice.DEVICE_ID.like("%")));
        // The two updates and the delete each notify once, so the count is 3.
        assertEquals(3, changes[0]);
        db.setDataChangedNotificationsEnabled(false);
        // With notifications off, this delete leaves the count at 3.
        db.deleteWhere(DormeTorDevice.class, DormeTorDevice.DEVICE_ID.eq("bt300"));
        assertEquals(3, changes[0]);
    }

    @Test
    public void upgradeThatRecreatesLeavesAnEmptyUsableTable() {
        // The version-20 instance is closed first, so the new one opens the file anew and sees
        // stored version 20 against its own 21.
        db.close();
        // Starts true, so assertFalse below shows that the lambda ran and that tryAddColumn
        // returned false.
        boolean[] added = {true};
        // A one-element holder lets the lambda reach the GateDb it is passed to, which is not yet
        // assigned while the constructor runs.
        GateDb[] upgraded = new GateDb[1];
        // DataBaseManager.onUpgrade from 12: tryAddColumn on a column that exists, then recreate()
        upgraded[0] = new GateDb(21, () -> {
            added[0] = upgraded[0].addValidUntil();
            upgraded[0].recreate();
        });
        db = upgraded[0];
        // This first query opens the file and runs the upgrade; recreate drops the four seeded
        // rows.
        assertEquals(Arrays.asList(), where(DormeTorDevice.DEVICE_ID.like("%")));
        assertFalse(added[0]);
        // After recreate the table takes new rows and reads them back.
        stored(gate("bt1", 0));
        assertEquals(Arrays.asList("bt1"), where(DormeTorDevice.DEVICE_ID.like("%")));
    }
}
