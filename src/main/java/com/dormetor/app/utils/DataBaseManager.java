/*
 * Stores gate devices as rows of a single SQLite table through SquiDB and keeps those rows in step
 * with the widget ids and index values kept in SharedPreferences. Server Device objects come in
 * through addGates or gateUpdater, which either add a row (with a position index kept under the
 * "PersistentDeviceIndex" preferences) or overwrite the stored row through updateGate;
 * convertDormeTorDeviceToDevice maps a row back to a Device. A device whose second output is
 * enabled gets a second row whose id ends in ":2", and many methods use
 * Utils.isInSecondRelaySetting on the id to pick the first- or second-output column (widget id,
 * icon, color, geofence, name). Most lookups are select-all queries filtered by LIKE patterns on
 * DEVICE_ID, and convertGate turns their cursors into models with a display name filled in.
 * Deleting a device removes its row, widget and index entries and then renumbers every remaining
 * index as 0, 1, 2 and so on.
 */
package com.dormetor.app.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dormetor.app.MainApplication;
import com.dormetor.app.data.types.BGScanItem;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.app.implementations.PalSpNumOfVpDevices;
import com.dormetor.app.widget.PalWidget;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.GeoFence;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.squidb.data.ISQLiteDatabase;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.json.JSONPropertySupport;

import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Field;
import com.yahoo.squidb.sql.Order;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.sql.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import androidx.core.util.Pair;

/**
 * Singleton reached through getInstance; the private constructor keeps other code from opening a
 * second handle on the same database file.
 */
public class DataBaseManager extends SquidDatabase {
    /**
     * Schema version handed to SquidDatabase; when an installed database has a lower number,
     * onUpgrade is called with that old number.
     */
    final static private int VERSION = 20;
    /**
     * Set to true whenever onUpgrade rebuilds the database and exposed through isDbRecreated;
     * nothing in this class sets it back to false, so a caller has to reset it through
     * setIsDbRecreated.
     */
    static private boolean isRecreated = false;
    /**
     * Attached as the "user" custom key to each exception this class records to Crashlytics; it
     * stays "" until setUserIdForNonFatalLogs is called.
     */
    static private String userIdForNonFatalLogs = "";
    /**
     * The lazily created instance; convertGate also uses it directly to fetch full rows.
     */
    static private DataBaseManager mDbManager;

    private DataBaseManager() {

    }

    /**
     * The outer null test skips locking once the instance exists, and the inner one stops two
     * threads that both passed the outer test from building two instances. The Gson JSON mapper is
     * installed once, at creation, before the instance is handed out, so JSON-backed properties
     * are mapped from the first query on.
     */
    public static DataBaseManager getInstance() {
        if (mDbManager == null) {
            synchronized (DataBaseManager.class) {
                if (mDbManager == null) {
                    mDbManager = new DataBaseManager();
                    JSONPropertySupport.setJSONMapper(new GsonMapper());
                }
            }
        }
        return mDbManager;
    }

    public boolean isDbRecreated() {
        return isRecreated;
    }

    public void setIsDbRecreated(boolean recreated) {
        isRecreated = recreated;
    }

    public static String getUserIdForNonFatalLogs() {
        return userIdForNonFatalLogs;
    }

    public static void setUserIdForNonFatalLogs(String userIdForNonFatalLogs) {
        DataBaseManager.userIdForNonFatalLogs = userIdForNonFatalLogs;
    }

    @Override
    public String getName() {
        // Name of the database file; changing it would open a new, empty database instead of the
        // existing one.
        return "blugate.db";
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public void onError(String sql, Throwable error) {
        super.onError(sql, error);
    }

    @Override
    public boolean onUpgrade(ISQLiteDatabase dl, int oldVersion, int newVersion) {
        try {
            // From version 12 on, each step falls through to the later migrations
            switch (oldVersion) {
                // Databases older than 12 are not migrated column by column: recreate() discards
                // and rebuilds them at once.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    recreate();
                    isRecreated = true;
                    return true;
                // For example, an old version of 15 adds the three Google Assistant columns and
                // recreates, then runs the 16 and 17 steps, and returns at the shared 18/19 case.
                case 12:
                    tryAddColumn(DormeTorDevice.VALID_UNTIL);
                    isRecreated = true;
                    recreate();
                case 13:
                    isRecreated = true;
                    recreate();
                case 14:
                    tryAddColumn(DormeTorDevice.CALL_ORDER);
                    tryAddColumn(DormeTorDevice.CALL_GROUP_ID);
                    isRecreated = true;
                    recreate();
                case 15:
                    tryAddColumn(DormeTorDevice.GOOGLE_ASSISTANT_ACTIVE);
                    tryAddColumn(DormeTorDevice.OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE);
                    tryAddColumn(DormeTorDevice.OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE);
                    isRecreated = true;
                    recreate();
                case 16:
                    tryAddColumn(DormeTorDevice.GROUP_ID);
                    tryAddColumn(DormeTorDevice.LOCAL_ONLY);
                    tryAddColumn(DormeTorDevice.SIM_STATUS);
                    isRecreated = true;
                    recreate();
                case 17:
                    tryAddColumn(DormeTorDevice.ADDRESS_COORDINATION);
                    tryAddColumn(DormeTorDevice.GEO_FENCE_1);
                    tryAddColumn(DormeTorDevice.GEO_FENCE_2);
                    isRecreated = true;
                    recreate();
                case 18:
                case 19:
                    isRecreated = true;
                    recreate();
                    return true;
                default:
                    return true;
            }
        } catch (Exception e) {
            // Reached when a migration step throws; after logging, control leaves the switch and
            // the rebuild below runs.
            FirebaseCrashlytics.getInstance().setCustomKey("user", userIdForNonFatalLogs);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        recreate();
        isRecreated = true;
        return true;
    }

    @Override
    public Table[] getTables() {
        // The single table SquiDB creates and rebuilds; a new model table has to be added here to
        // exist in the database.
        return new Table[]{DormeTorDevice.TABLE};
    }

    @Override
    public ISQLiteOpenHelper createOpenHelper(java.lang.String name, SquidDatabase.OpenHelperDelegate databaseSchema, int version) {
        // The SQLite open helper is chosen by OpenHelperCreator instead of being built here.
        return OpenHelperCreator.getCreator().createOpenHelper(name, databaseSchema, version);
    }

    /**
     * Each row yields only its ID, and the full model is loaded by that ID through fetch.
     * displayName is set from the custom name of the row's output when it is non-empty, otherwise
     * from the device's own name. For example, a row "X:2" with customName2 "" and name2 "Back"
     * gets "Back". The cursor is not closed here.
     */
    private ArrayList<DormeTorDevice> convertGate(SquidCursor<DormeTorDevice> cursor) {
        ArrayList<DormeTorDevice> gates = new ArrayList<>();
        while (cursor.moveToNext()) {
            DormeTorDevice cur = mDbManager.fetch(DormeTorDevice.class, cursor.get(DormeTorDevice.ID));

            // length() is called on the custom names directly; updateGate stores "" instead of
            // null for them.
            if (Utils.isInSecondRelaySetting(cur.getDeviceId()))
                cur.setDisplayName(cur.getCustomName2().length() > 0 ? cur.getCustomName2() : cur.getName2());
            else
                cur.setDisplayName(cur.getCustomName1().length() > 0 ? cur.getCustomName1() : cur.getName1());

            gates.add(cur);
        }
        return gates;
    }

    /**
     * One server device can become up to two rows. The first-output row is added under the
     * device's own id when output1 is true or the id starts with "park". A second row, with ":2"
     * appended to the id, is added when output2 is true. The id is changed on the caller's Device
     * object itself, so the order of the two calls matters and the object keeps the ":2" id
     * afterwards. For example, "ABC" with both outputs on gives rows "ABC" and "ABC:2".
     */
    public void addGates(DeviceRes gates, Context context) {
        for (Device gate : gates.getDevices()) {
            if ((gate.getOutput1() != null && gate.getOutput1()) || gate.getId().startsWith("park")) {
                addGate(gate, context);
            }
            if (gate.getOutput2() != null && gate.getOutput2()) {
                gate.setId(gate.getId() + ":" + "2");
                addGate(gate, context);
            }
        }
    }

    /**
     * Builds a blank row with cleared UI fields, gives it a persistent index and the widget ids
     * stored in preferences, inserts it, and then lets updateGate copy the server fields onto the
     * same object.
     */
    private void addGate(Device gate, Context context) {
        if (gate != null) {
            DormeTorDevice newGate = new DormeTorDevice();
            SharedPreferences sharedPreferences = context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE);
            // -1 is the "no index stored" value. An index saved here is kept in preferences rather
            // than in the table, so the same id gets the same position again after the database is
            // rebuilt.
            Integer gateIndex = sharedPreferences.getInt(gate.getId(), -1);
            if (gateIndex == -1) {
                gateIndex = getNewDeviceIndex();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(gate.getId(), gateIndex);
                editor.apply();
            }
            newGate.setGateIndex(gateIndex);
            newGate.setOutput1Color("");
            newGate.setOutput2Color("");
            newGate.setOutput1Icon("");
            newGate.setOutput2Icon("");
            newGate.setDisplayName("");
            newGate.setDeviceId(gate.getId());
            newGate.setIsAutoOpen(false);
            newGate.setIsInRange(false);
            newGate.setLastOpen("");
            newGate.setLastOpen2("");

            // Each added row that passes these tests bumps the shared device counters by one.
            if (Utils.deviceSupportsBt(gate) || Utils.is4gBtDevice(gate)) {
                PalSpNumOfBluetoothDevices numOfBluetoothDevices = new PalSpNumOfBluetoothDevices(context);
                numOfBluetoothDevices.increase();
            }

            if (gate.getId() != null && Utils.isVpBySerial(gate.getId())) {
                PalSpNumOfVpDevices numOfVpDevices = new PalSpNumOfVpDevices(context);
                numOfVpDevices.increase();
            }

            // Widget ids are read back from preferences under the id and under the id with ":2"
            // appended, so a widget that existed before the row was re-added is linked to it
            // again.
            newGate.setWidgetId(Utils.getGateWidgetFromSp(context, gate.getId()));
            newGate.setWidgetId2(Utils.getGateWidgetFromSp(context, gate.getId().concat(":2")));

            newGate.getDeviceId();
            newGate.getGateIndex();
            // The row has to exist before updateGate, because updateGate writes with an update
            // matched on DEVICE_ID, which would match nothing without this insert.
            persist(newGate);
            updateGate(gate, newGate, context);
        }
    }

    /**
     * Takes the highest GATE_INDEX in the table and adds one; an empty table gives 0. For example,
     * stored indexes 0, 1 and 4 give 5. If the query throws, 0 is returned without the increment.
     */
    private Integer getNewDeviceIndex() {
        Integer index = 0;
        boolean empty = false;
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.from(DormeTorDevice.TABLE);
        Field<?> field = DormeTorDevice.GATE_INDEX;
        query.orderBy(Order.desc(field));
        try {
            // Runs on the singleton, which is this same object once the class has been
            // constructed.
            DataBaseManager db = DataBaseManager.getInstance();
            SquidCursor<DormeTorDevice> cursor = db.query(DormeTorDevice.class, query);
            if (cursor != null && cursor.moveToFirst()) {
                int ind = cursor.getColumnIndexOrThrow(field.getName());
                index = cursor.isNull(ind) ? null : cursor.getInt(ind);
                cursor.close();
            } else {
                empty = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", userIdForNonFatalLogs);
            FirebaseCrashlytics.getInstance().recordException(e);
            return index;
        }
        if (!empty) {
            index = index + 1;
        }
        return index;
    }

    /**
     * Rows come back sorted by device id, so "X" comes right before "X:2". The caller owns the
     * cursor and has to close it.
     */
    public SquidCursor<DormeTorDevice> getAllGates() {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.from(DormeTorDevice.TABLE);
        query.orderBy(Order.asc(DormeTorDevice.DEVICE_ID));
        return query(DormeTorDevice.class, query);

    }

    /**
     * In LIKE, each "_" matches exactly one character, so this matches ids containing "4G", then
     * any three characters, then "2". The same pattern marks this group in the toggle, offline,
     * sort and auto-open methods below.
     */
    public List<DormeTorDevice> getAll4gBtDevices() {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.DEVICE_ID.like("%4G___2%"));

        return convertGate(query(DormeTorDevice.class, query));
    }

    /**
     * Only ids starting with "VP" match, and rows ending in ":2" are excluded, so each such device
     * appears once.
     */
    public List<DormeTorDevice> getAllVpDevices() {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.DEVICE_ID.like("VP%").and(Criterion.not(DormeTorDevice.DEVICE_ID.like("%:2"))));

        return convertGate(query(DormeTorDevice.class, query));
    }

    /**
     * Looks through both geofences of every row, whatever output the row stands for, and returns
     * the first row holding the key, or null when none does.
     */
    public DormeTorDevice get4gBtByGeoFenceKey(String geoFenceKey) {
        List<DormeTorDevice> gates = getAll4gBtDevices();

        for (DormeTorDevice g : gates) {
            GeoFence gf1 = g.getGeoFence1();
            GeoFence gf2 = g.getGeoFence2();

            if (gf1 != null && gf1.getKey() != null && gf1.getKey().equals(geoFenceKey))
                return g;

            if (gf2 != null && gf2.getKey() != null && gf2.getKey().equals(geoFenceKey))
                return g;
        }

        return null;
    }

    /**
     * True when at least one stored row has the admin flag set.
     */
    public boolean isAdminInGates() {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.ADMIN.isTrue());
        SquidCursor<DormeTorDevice> cursor = query(DormeTorDevice.class, query);
        boolean res = cursor.getCount() != 0;
        cursor.close();
        return res;
    }

    /**
     * Prefix match, so an id "ABC" returns both "ABC" and "ABC:2", and also any other id that
     * begins with "ABC".
     */
    public ArrayList<DormeTorDevice> getDevice(Device item) {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.DEVICE_ID.like(item.getId() + "%"));
        return convertGate(query(DormeTorDevice.class, query));
    }

    public List<DormeTorDevice> getDeviceBySerial(String serialNumber) {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.DEVICE_ID.eq(serialNumber));
        return convertGate(query(DormeTorDevice.class, query));
    }

    /**
     * The first-output widget column is searched first, and the second-output column only when it
     * has no match. A widget id found in neither gives an empty list.
     */
    public ArrayList<DormeTorDevice> gateByWidgetId(int widgetId) {
        ArrayList<DormeTorDevice> gate = new ArrayList<>();
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.where(DormeTorDevice.WIDGET_ID.eq(widgetId));
        SquidCursor<DormeTorDevice> cursor = query(DormeTorDevice.class, query);
        if (cursor != null && cursor.getCount() > 0) {
            gate = convertGate(cursor);
            cursor.close();
        } else {
            Field<?>[] args2 = new Field<?>[0];
            Query query2 = Query.select(args2);
            query2.where(DormeTorDevice.WIDGET_ID_2.eq(widgetId));
            cursor = query(DormeTorDevice.class, query2);
            if (cursor != null && cursor.getCount() > 0) {
                gate = convertGate(cursor);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return gate;
    }

    /**
     * Maps the display name of the row to the widget id of the output selected by the id. Rows
     * whose widget id is -1 are excluded, so a gate with no widget gives an empty map, and only
     * the first matching row is read.
     */
    public HashMap<String, Integer> gateNamesByDeviceId(String deviceId) {
        HashMap<String, Integer> widgetIds = new HashMap<>();
        SquidCursor<DormeTorDevice> cursor;
        if (!Utils.isInSecondRelaySetting(deviceId)) {
            Field<?>[] args = new Field<?>[0];
            Query query = Query.select(args);
            query.where(DormeTorDevice.DEVICE_ID.eq(deviceId).and(DormeTorDevice.WIDGET_ID.neq(-1)));
            cursor = query(DormeTorDevice.class, query);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String name = cursor.get(DormeTorDevice.DISPLAY_NAME);
                Field<?> field = DormeTorDevice.WIDGET_ID;
                int ind = cursor.getColumnIndexOrThrow(field.getName());
                Integer widget = cursor.isNull(ind) ? null : cursor.getInt(ind);
                widgetIds.put(name, widget);
            }
        } else {
            Field<?>[] args = new Field<?>[0];
            Query query = Query.select(args);
            query.where(DormeTorDevice.DEVICE_ID.eq(deviceId).and(DormeTorDevice.WIDGET_ID_2.neq(-1)));
            cursor = query(DormeTorDevice.class, query);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String name = cursor.get(DormeTorDevice.DISPLAY_NAME);
                Field<?> field = DormeTorDevice.WIDGET_ID_2;
                int ind = cursor.getColumnIndexOrThrow(field.getName());
                Integer widget = cursor.isNull(ind) ? null : cursor.getInt(ind);
                widgetIds.put(name, widget);
            }
        }
        cursor.close();

        return widgetIds;
    }

    /**
     * Returns the widget id of the output selected by the id, or an empty list when none is set.
     * deleteDevice calls it before the row is removed.
     */
    private ArrayList<Integer> getGateWidgetIds(String gateId) {
        ArrayList<Integer> widgetIds = new ArrayList<>();
        if (Utils.isInSecondRelaySetting(gateId)) {
            Field<?>[] args = new Field<?>[0];
            Query query = Query.select(args);
            query.where(DormeTorDevice.DEVICE_ID.eq(gateId).and(DormeTorDevice.WIDGET_ID_2.neq(-1)));
            SquidCursor<DormeTorDevice> cursor = query(DormeTorDevice.class, query);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Field<?> field = DormeTorDevice.WIDGET_ID_2;
                int ind = cursor.getColumnIndexOrThrow(field.getName());
                Integer widget = cursor.isNull(ind) ? null : cursor.getInt(ind);
                widgetIds.add(widget);
            }
            cursor.close();
        } else {
            Field<?>[] args = new Field<?>[0];
            Query query = Query.select(args);
            query.where(DormeTorDevice.DEVICE_ID.eq(gateId).and(DormeTorDevice.WIDGET_ID.neq(-1)));
            SquidCursor<DormeTorDevice> cursor = query(DormeTorDevice.class, query);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Field<?> field = DormeTorDevice.WIDGET_ID;
                int ind = cursor.getColumnIndexOrThrow(field.getName());
                Integer widget = cursor.isNull(ind) ? null : cursor.getInt(ind);
                widgetIds.add(widget);
            }
            cursor.close();
        }
        return widgetIds;
    }

    /**
     * Writes only when exactly one row has the id. The template model carries only the one color
     * it is given, so the update changes that column and leaves the others as they are.
     */
    public void saveGateImageColor(String gateId, String color) {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.eq(gateId));
        SquidCursor<DormeTorDevice> gateCursor = query(DormeTorDevice.class, query1);
        gateCursor.moveToFirst();
        if (gateCursor.getCount() == 1) {
            DormeTorDevice gate = new DormeTorDevice();
            if (Utils.isInSecondRelaySetting(gateId)) {
                gate.setOutput2Color(color);
            } else {
                gate.setOutput1Color(color);
            }
            update(DormeTorDevice.DEVICE_ID.eq(gateId), gate);
        }
        gateCursor.close();
    }

    /**
     * Same pattern as saveGateImageColor, for the icon of the output selected by the id.
     */
    public void saveGateImageIcon(String gateId, String icon) {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.eq(gateId));
        SquidCursor<DormeTorDevice> gateCursor = query(DormeTorDevice.class, query1);
        gateCursor.moveToFirst();
        if (gateCursor.getCount() == 1) {
            DormeTorDevice gate = new DormeTorDevice();
            if (Utils.isInSecondRelaySetting(gateId)) {
                gate.setOutput2Icon(icon);
            } else {
                gate.setOutput1Icon(icon);
            }
            update(DormeTorDevice.DEVICE_ID.eq(gateId), gate);
        }
        gateCursor.close();
    }

    /**
     * The widget id goes both into the row and into preferences under gateId, so addGate can
     * restore the link after the row is re-created.
     */
    public void saveWidgetIdToGate(Context context, String gateId, String gateDeviceId, int widgetId) {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.eq(gateId));
        SquidCursor<DormeTorDevice> gateCursor = query(DormeTorDevice.class, query1);
        gateCursor.moveToFirst();
        if (gateCursor.getCount() == 1) {
            DormeTorDevice gate = new DormeTorDevice();
            if (Utils.isInSecondRelaySetting(gateId)) {
                gate.setWidgetId2(widgetId);
                Utils.setGateWidgetToSp(context, gateId, widgetId);
            } else {
                gate.setWidgetId(widgetId);
                Utils.setGateWidgetToSp(context, gateId, widgetId);
            }
            update(DormeTorDevice.DEVICE_ID.eq(gateId), gate);
        }
        gateCursor.close();
    }

    /**
     * -1 is the "no widget" value that the widget queries filter out with neq(-1). The preference
     * entry for the id is removed as well.
     */
    public void deleteWidgetFromGate(Context context, String id, int widgetId) {
        SquidCursor<DormeTorDevice> gate = gateById(id);

        if (gate != null && gate.getCount() == 1) {
            DormeTorDevice tmp = new DormeTorDevice();
            if (Utils.isInSecondRelaySetting(id)) {
                tmp.setWidgetId2(-1);
                Utils.deleteGateWidgetFromSp(context, id);
            } else {
                tmp.setWidgetId(-1);
                Utils.deleteGateWidgetFromSp(context, id);
            }
            update(DormeTorDevice.DEVICE_ID.eq(id), tmp);
        }

        if (gate != null) {
            gate.close();
        }
    }

    /**
     * Exact match on the id. Returns a cursor already moved to the first matching row, or null
     * when the id is null or nothing matches; a returned cursor has to be closed by the caller.
     */
    public SquidCursor<DormeTorDevice> gateById(String id) {
        if (id != null) {
            Field<?>[] args1 = new Field<?>[0];
            Query query1 = Query.select(args1);
            query1.where(DormeTorDevice.DEVICE_ID.eq(id));
            SquidCursor<DormeTorDevice> gate = query(DormeTorDevice.class, query1);
            if (gate != null && gate.moveToNext()) {
                return gate;
            } else if (gate != null) {
                gate.close();
            }
        }
        return null;
    }

    /**
     * Prefix-match version of gateById, so one call covers "X" and "X:2". It uses the same cursor
     * rules.
     */
    public SquidCursor<DormeTorDevice> gatesById(String id) {
        if (id != null) {
            Field<?>[] args1 = new Field<?>[0];
            Query query1 = Query.select(args1);
            query1.where(DormeTorDevice.DEVICE_ID.like(id + "%"));
            SquidCursor<DormeTorDevice> gates = query(DormeTorDevice.class, query1);
            if (gates != null && gates.moveToNext()) {
                return gates;
            } else if (gates != null) {
                gates.close();
            }
        }
        return null;
    }

    /**
     * Builds "normalizedId:extra," for each row whose normalized id is not yet in the string, so
     * rows that normalize to the same id count once. It then drops the trailing comma and returns
     * the CRC32 of the string's bytes as hex. An empty table returns "".
     */
    public String getGatesHash() {
        SquidCursor<DormeTorDevice> cursor = getAllGates();

        if (cursor.getCount() == 0) {
            return "";
        }
        String existingGateIds = "";
        for (DormeTorDevice g : convertGate(cursor)) {
            if (!existingGateIds.contains(Utils.deviceIdNormalizer(g.getDeviceId()))) {
                Integer extra = Utils.getDeviceHashExtraInfo(g.isOutput1Disabled(), g.isOutput2Disabled(), g.isOutput1LatchStatus(), g.isOutput2LatchStatus());
                existingGateIds += Utils.deviceIdNormalizer(g.getDeviceId()) + ":" + extra + ",";
            }
        }
        existingGateIds.substring(0, existingGateIds.length() - 1);
        // Guards the length() - 1 cut below against an empty string.
        if (existingGateIds.length() == 0) {
            return "";
        }
        CRC32 crc = new CRC32();
        crc.update(existingGateIds.substring(0, existingGateIds.length() - 1).getBytes());
        return Long.toHexString(crc.getValue());
    }

    /**
     * Finds, among the rows matched by the 4G pattern, the enabled geofence of each row's own
     * output that lies closest to currentLocation. Location.distanceTo gives metres; for example,
     * fences at 120 m and 40 m return the second row together with 40.
     */
    public Pair<DormeTorDevice, Float> getAutoOpenMinValue(Location currentLocation) {
        // -1 means no enabled fence was found. In that case the empty DormeTorDevice below is
        // returned with it.
        Float res = -1f;
        List<DormeTorDevice> devices = getAll4gBtDevices();
        // A single Location object is reused, and its coordinates are set to each fence in turn;
        // the provider string is only a label.
        Location tmp = new Location("PalLocation");
        DormeTorDevice min = new DormeTorDevice();
        tmp.setLatitude(0);
        tmp.setLongitude(0);

        for (DormeTorDevice d : devices) {
            GeoFence gf;
            if (Utils.isInSecondRelaySetting(d.getDeviceId()))
                gf = d.getGeoFence2();
            else
                gf = d.getGeoFence1();

            if (gf != null && gf.getEnabled()) {
                tmp.setLatitude(gf.getLatitude());
                tmp.setLongitude(gf.getLongitude());

                Float distance = currentLocation.distanceTo(tmp);
                // res == -1 makes the first enabled fence the starting minimum.
                if (res == -1 || distance < res) {
                    res = distance;
                    min = d;
                }
            }
        }
        return new Pair<>(min, res);
    }

    /**
     * True when some row matched by the 4G pattern has the same id as bgDevice, ignoring case, and
     * the geofence for that row's output is enabled.
     */
    public Boolean isAutoOpenEnabled(DormeTorDevice bgDevice) {
        List<DormeTorDevice> devices = getAll4gBtDevices();

        for (DormeTorDevice d : devices) {
            GeoFence gf;

            if (Utils.isInSecondRelaySetting(d.getDeviceId()))
                gf = d.getGeoFence2();
            else
                gf = d.getGeoFence1();


            if (bgDevice.getDeviceId().equalsIgnoreCase(d.getDeviceId()))
                if (gf != null && gf.getEnabled() != null && gf.getEnabled())
                    return true;
        }

        return false;
    }

    /**
     * True when any row matched by the 4G pattern has the geofence of its own output enabled.
     */
    public Boolean isAutoOpenEnabled() {
        List<DormeTorDevice> devices = getAll4gBtDevices();

        for (DormeTorDevice d : devices) {
            GeoFence gf;
            if (Utils.isInSecondRelaySetting(d.getDeviceId()))
                gf = d.getGeoFence2();
            else
                gf = d.getGeoFence1();

            if (gf != null && gf.getEnabled() != null && gf.getEnabled())
                return true;
        }

        return false;
    }

    /**
     * The candidates are ids starting with "bt" or matching the 4G pattern. Among them, rows that
     * are bluetooth by serial, or 4G-bluetooth by serial and local-only, get IS_IN_RANGE set to
     * false one by one, matched on the id read from the cursor.
     */
    public void turnBluetoothGatesOffline() {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.like("bt%").or(DormeTorDevice.DEVICE_ID.like("%4G___2%")));
        SquidCursor<DormeTorDevice> gates = query(DormeTorDevice.class, query1);

        while (gates.moveToNext()) {
            String gateId = gates.get(DormeTorDevice.DEVICE_ID);
            if (gateId != null) {
                if ((SharedUtils.is4gBtBySerial(gateId) && gates.get(DormeTorDevice.LOCAL_ONLY)) || Utils.isBtBySerial(gateId)) {
                    DormeTorDevice tmp = new DormeTorDevice();
                    Property.StringProperty field = DormeTorDevice.DEVICE_ID;
                    tmp.setIsInRange(false);
                    int ind = gates.getColumnIndexOrThrow(field.getName());
                    String id = gates.isNull(ind) ? null : gates.getString(ind);
                    update(DormeTorDevice.DEVICE_ID.eq(id), tmp);
                }
            }
        }
        gates.close();
    }

    /**
     * Sets IS_IN_RANGE to the given value for every row whose id starts with "3G" or contains
     * "4G", three characters and "1".
     */
    public void toggle3gGates(boolean isInRange) {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.like("3G%").or(DormeTorDevice.DEVICE_ID.like("%4G___1%")));
        SquidCursor<DormeTorDevice> gates = query(DormeTorDevice.class, query1);

        while (gates.moveToNext()) {
            Property.StringProperty field = DormeTorDevice.DEVICE_ID;
            gates.get(field);
            DormeTorDevice tmp = new DormeTorDevice();
            tmp.setIsInRange(isInRange);
            int ind = gates.getColumnIndexOrThrow(field.getName());
            String id = gates.isNull(ind) ? null : gates.getString(ind);
            update(field.eq(id), tmp);
        }
        gates.close();
    }

    /**
     * For rows matched by the 4G pattern that are not local-only, a row is in range when the app
     * is online, or when bluetooth is reachable and the BLE scan results contain the row's
     * normalized id. For example, offline, reachable and discovered gives true; offline and
     * undiscovered gives false. Local-only rows are skipped.
     */
    public void toggle4gBtGates(boolean isOnline, boolean isBtReachable) {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        query1.where(DormeTorDevice.DEVICE_ID.like("%4G___2%"));
        SquidCursor<DormeTorDevice> gates = query(DormeTorDevice.class, query1);

        while (gates.moveToNext()) {
            DormeTorDevice tmp = new DormeTorDevice();
            boolean localOnly = gates.get(DormeTorDevice.LOCAL_ONLY);
            if (!localOnly) {
                BLEManager bleManager = BLEManager.getInstance(MainApplication.applicationContext);
                ConcurrentHashMap<String, BGScanItem> scanResults = bleManager.getScanResults();

                boolean isDeviceDiscovered = false;
                if (scanResults != null && scanResults.containsKey(Utils.deviceIdNormalizer(gates.get(DormeTorDevice.DEVICE_ID))))
                    isDeviceDiscovered = true;

                tmp.setIsInRange(isOnline || (isBtReachable && isDeviceDiscovered));
                Property.StringProperty field = DormeTorDevice.DEVICE_ID;
                update(field.eq(gates.get(field)), tmp);
            }
        }
        gates.close();
    }


    /**
     * Cursor over all rows in display order (ascending GATE_INDEX); the caller closes it.
     */
    public SquidCursor<DormeTorDevice> getGatesCursorOrderedByIndex() {
        Field<?>[] args = new Field<?>[0];
        Query query = Query.select(args);
        query.from(DormeTorDevice.TABLE);
        query.orderBy(Order.asc(DormeTorDevice.GATE_INDEX));
        return query(DormeTorDevice.class, query);
    }

    /**
     * A non-null, non-empty list is returned unchanged. Otherwise rows are loaded in GATE_INDEX
     * order and filtered by sortCriteria 0 to 5. Any other value, such as the -1 that
     * reassignIndexes passes, adds no filter and returns every row. If the query throws, the
     * passed list comes back as it was.
     */
    public ArrayList<DormeTorDevice> getDevicesOrderedByIndex(ArrayList<DormeTorDevice> sortedGates, int sortCriteria) {
        if (sortedGates == null || sortedGates.isEmpty()) {
            Field<?>[] args = new Field<?>[0];
            Query query = Query.select(args);
            query.from(DormeTorDevice.TABLE);

            switch (sortCriteria) {
                case 0:
                    query.where(DormeTorDevice.IS_IN_RANGE.isTrue());
                    break;
                case 1:
                    // As written, the AND sits inside the OR's argument: ids starting with "3G",
                    // or ids starting with "4G" that do not match the 4G pattern.
                    query.where(DormeTorDevice.DEVICE_ID.like("3G%").or(DormeTorDevice.DEVICE_ID.like("4G%").and(DormeTorDevice.DEVICE_ID.notLike("%4G___2%"))));
                    break;
                case 2:
                    query.where(DormeTorDevice.DEVICE_ID.like("%4G___2%"));
                    break;
                case 3:
                    query.where(DormeTorDevice.DEVICE_ID.like("PARK%"));
                    break;
                case 4:
                    query.where(DormeTorDevice.DEVICE_ID.like("VP%"));
                    break;
                case 5:
                    query.where(DormeTorDevice.DEVICE_ID.like("%4G___2%").and(DormeTorDevice.AUTO_OPEN.isTrue()));
                    break;
            }

            query.orderBy(Order.asc(DormeTorDevice.GATE_INDEX));
            try {
                DataBaseManager dataBaseManager = DataBaseManager.getInstance();
                SquidCursor<DormeTorDevice> cursor = dataBaseManager.query(DormeTorDevice.class, query);
                sortedGates = convertGate(cursor);
                cursor.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("user", userIdForNonFatalLogs);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return sortedGates;
    }

    /**
     * True when more than one row id begins with the normalized id, for example "A" and "A:2".
     */
    public Boolean twoOutputsPresent(String deviceId) {
        if (deviceId != null) {
            deviceId = Utils.deviceIdNormalizer(deviceId);
            Field<?>[] args1 = new Field<?>[0];
            Query query1 = Query.select(args1);
            query1.where(DormeTorDevice.DEVICE_ID.like(deviceId + "%"));
            SquidCursor<DormeTorDevice> gate = query(DormeTorDevice.class, query1);
            if (gate != null)
                return gate.getCount() > 1;
        }
        return false;
    }

    public ArrayList<DormeTorDevice> getAvailableGatesForWidget() {
        Field<?>[] args1 = new Field<?>[0];
        Query query1 = Query.select(args1);
        Property.BooleanProperty out1 = DormeTorDevice.OUTPUT_1;
        Property.BooleanProperty out2 = DormeTorDevice.OUTPUT_2;
        Criterion vpDevices = DormeTorDevice.DEVICE_ID.notLike("VP%");
        // Exclude VP devices
        // Rows that have at least one output enabled and are not VP devices.
        query1.where(out1.isTrue().or(out2.isTrue()).and(vpDevices));
        // convertGate reloads each matched row and sets its display name before the cursor is
        // closed.
        SquidCursor<DormeTorDevice> cursor = query(DormeTorDevice.class, query1);
        ArrayList<DormeTorDevice> outGates = convertGate(cursor);
        cursor.close();
        return outGates;
    }

    /**
     * Copies the server fields onto bgDevice, or onto a blank model when it is null. Null strings
     * become "", null booleans become false, the group id defaults to "0", the SIM status to
     * "activated", and empty icons or colors to the Utils defaults for the device. If the output
     * this row stands for has been turned off and has a widget, the widget is unlinked and
     * refreshed. The write is the last step, so an exception anywhere is swallowed without logging
     * and nothing is stored.
     */
    public void updateGate(Device gate, DormeTorDevice bgDevice, Context context) {
        try {
            if (bgDevice == null) {
                bgDevice = new DormeTorDevice();
            }

            bgDevice.setAddress(gate.getAddress());
            bgDevice.setMacAddress(gate.getMacAddress());
            bgDevice.setKey(gate.getKey());
            bgDevice.setModel((gate.getModel() == null ? "" : gate.getModel()));
            bgDevice.setIsAdmin(gate.getAdmin() != null && gate.getAdmin());
            bgDevice.setName1((gate.getName1() == null ? "" : gate.getName1()));
            bgDevice.setName2((gate.getName2() == null ? "" : gate.getName2()));
            bgDevice.setCustomName1((gate.getCustomName1() == null ? "" : gate.getCustomName1()));
            bgDevice.setCustomName2((gate.getCustomName2() == null ? "" : gate.getCustomName2()));
            bgDevice.setRelay1((gate.getRelay1() == null ? "" : gate.getRelay1()));
            bgDevice.setRelay2(gate.getRelay2() == null ? "" : gate.getRelay2());
            bgDevice.setIsOutput1(gate.getOutput1() != null && gate.getOutput1());
            bgDevice.setIsOutput2(gate.getOutput2() != null && gate.getOutput2());
            bgDevice.setIsOutput1Latch(gate.getOutput1Latch() != null && gate.getOutput1Latch());
            bgDevice.setIsOutput2Latch(gate.getOutput2Latch() != null && gate.getOutput2Latch());
            bgDevice.setIsOutput1LatchStatus(gate.getOutput1LatchStatus() != null && gate.getOutput1LatchStatus());
            bgDevice.setIsOutput2LatchStatus(gate.getOutput2LatchStatus() != null && gate.getOutput2LatchStatus());
            bgDevice.setIsOutput1Disabled(gate.getOutput1Disabled() != null && gate.getOutput1Disabled());
            bgDevice.setIsOutput2Disabled(gate.getOutput2Disabled() != null && gate.getOutput2Disabled());
            bgDevice.setGroupId((gate.getGroupId() == null ? "0" : gate.getGroupId()));
            bgDevice.setIsLocalOnly(gate.getLocalOnly() != null && gate.getLocalOnly());
            bgDevice.setSimStatus(gate.getSimStatus() == null ? "activated" : gate.getSimStatus());
            Pair<String,String> defIconAndColor = Utils.getDefaultIconAndColor(gate);
            bgDevice.setOutput1Icon(gate.getOutput1Icon() == null || gate.getOutput1Icon().equals("") ? defIconAndColor.first : gate.getOutput1Icon());
            bgDevice.setOutput2Icon(gate.getOutput2Icon() == null || gate.getOutput2Icon().equals("") ? defIconAndColor.first : gate.getOutput2Icon());
            bgDevice.setOutput1Color(gate.getOutput1Color() == null || gate.getOutput1Color().equals("") ? defIconAndColor.second : gate.getOutput1Color());
            bgDevice.setOutput2Color(gate.getOutput2Color() == null || gate.getOutput2Color().equals("") ? defIconAndColor.second : gate.getOutput2Color());
            bgDevice.setValidUntil(gate.getValidUntil() == null ? "" : gate.getValidUntil());
            bgDevice.setIsNotifications(gate.getNotifications() != null && gate.getNotifications());
            bgDevice.setCallGroupId((gate.getCallGroupId() == null ? "" : gate.getCallGroupId()));
            // A call order of 0 is stored as 1; for example, 3 stays 3.
            // convertDormeTorDeviceToDevice maps a null call order back to 0.
            bgDevice.setCallOrder(gate.getCallOrder() == 0 ? 1 : gate.getCallOrder());
            bgDevice.setIsGoogleAssistantActive(gate.isGoogleAssistantActive() != null && gate.isGoogleAssistantActive());
            bgDevice.setOutput1GoogleAssistantChallenge(gate.getOutput1GoogleAssistantChallenge() == null ? "" : gate.getOutput1GoogleAssistantChallenge());
            bgDevice.setOutput2GoogleAssistantChallenge(gate.getOutput2GoogleAssistantChallenge() == null ? "" : gate.getOutput2GoogleAssistantChallenge());

            if (Utils.isInSecondRelaySetting(gate.getId()))
                bgDevice.setDisplayName(bgDevice.getCustomName2().length() > 0 ? bgDevice.getCustomName2() : gate.getName2());
            else
                bgDevice.setDisplayName(bgDevice.getCustomName1().length() > 0 ? bgDevice.getCustomName1() : gate.getName1());

            bgDevice.setGeoFence1(gate.getGeoFence1() != null ? gate.getGeoFence1() : new GeoFence());
            bgDevice.setGeoFence2(gate.getGeoFence2() != null ? gate.getGeoFence2() : new GeoFence());
            bgDevice.setAddressCoordination(gate.getAddressCoordination() != null ? gate.getAddressCoordination() : new ArrayList<>());

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ArrayList<Integer> widgetsToDelete = new ArrayList<>();

            // Only the widget of the output this row stands for is checked. Output flags that are
            // null leave the widget in place.
            if (Utils.isInSecondRelaySetting(gate.getId())) {
                if (gate.getOutput2() != null && gate.getOutput2() == false && bgDevice.getWidgetId2() != -1) {
                    widgetsToDelete.add(bgDevice.getWidgetId2());
                    bgDevice.setWidgetId2(-1);
                    Utils.setGateWidgetToSp(context, gate.getId().concat(":2"), -1);
                }
            } else {
                if (gate.getOutput1() != null && gate.getOutput1() == false && bgDevice.getWidgetId() != -1) {
                    widgetsToDelete.add(bgDevice.getWidgetId());
                    bgDevice.setWidgetId(-1);
                    Utils.setGateWidgetToSp(context, gate.getId(), bgDevice.getWidgetId());
                }
            }


            // The widgets are refreshed after their ids are cleared so they show that they are no
            // longer linked to a gate.
            if (widgetsToDelete.size() > 0) {
                for (int i : widgetsToDelete)
                    PalWidget.updateAppWidget(context, appWidgetManager, i);
            }

            // Matched on the server id, so addGate's insert or an existing row has to be there for
            // anything to change.
            update(DormeTorDevice.DEVICE_ID.eq(gate.getId()), bgDevice);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Exactly one stored row with the id means update, and anything else means add. The update
     * starts from a blank model, so columns that updateGate does not set, such as the index and
     * the range flag, keep their stored values.
     */
    public void gateUpdater(Device gate, Context context) {
        SquidCursor<DormeTorDevice> gates = gateById(gate.getId());

        if (gates != null && gates.getCount() == 1) {
            gate.getId();
            updateGate(gate, null, context);
        } else {
            gate.getId();
            addGate(gate, context);
        }
    }

    /**
     * Loads every row in GATE_INDEX order and rewrites each index that differs from its position,
     * both in the row and in preferences. For example, after index 1 is deleted from 0, 1, 2, the
     * row holding 2 becomes 1.
     */
    private void reassignIndexes(Context context) {
        int index = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        ArrayList<DormeTorDevice> orderedDevices = getDevicesOrderedByIndex(new ArrayList<>(), -1);

        if (orderedDevices == null || orderedDevices.isEmpty())
            return;

        for (DormeTorDevice device : orderedDevices) {
            if (index != device.getGateIndex()) {
                device.getDeviceId();
                device.getGateIndex();
                device.setGateIndex(index);
                device.getDeviceId();
                editor.putInt(device.getDeviceId(), index);
                editor.apply();
                update(DormeTorDevice.DEVICE_ID.eq(device.getDeviceId()), device);
            }
            index++;
        }
    }

    /**
     * Reverse of updateGate with the same null defaults, except that a null call order becomes 0.
     * A null input gives a blank Device, and an exception returns the partly filled Device.
     */
    public Device convertDormeTorDeviceToDevice(DormeTorDevice bgDevice) {
        Device device = new Device();
        try {
            if (bgDevice != null) {
                device.setId(bgDevice.getDeviceId() == null ? "" : bgDevice.getDeviceId());
                device.setAddress(bgDevice.getAddress() == null ? "" : bgDevice.getAddress());
                device.setMacAddress(bgDevice.getMacAddress() == null ? "" : bgDevice.getMacAddress());
                device.setKey(bgDevice.getKey() == null ? "" : bgDevice.getKey());
                device.setModel(bgDevice.getModel() == null ? "" : bgDevice.getModel());
                device.setAdmin(bgDevice.isAdmin() != null && bgDevice.isAdmin());
                device.setName1(bgDevice.getName1() == null ? "" : bgDevice.getName1());
                device.setName2(bgDevice.getName2() == null ? "" : bgDevice.getName2());
                device.setCustomName1(bgDevice.getCustomName1() == null ? "" : bgDevice.getCustomName1());
                device.setCustomName2(bgDevice.getCustomName2() == null ? "" : bgDevice.getCustomName2());
                device.setRelay1(bgDevice.getRelay1() == null ? "" : bgDevice.getRelay1());
                device.setRelay2(bgDevice.getRelay2() == null ? "" : bgDevice.getRelay2());
                device.setOutput1(bgDevice.isOutput1() != null && bgDevice.isOutput1());
                device.setOutput2(bgDevice.isOutput2() != null && bgDevice.isOutput2());
                device.setOutput1Latch(bgDevice.isOutput1Latch() != null && bgDevice.isOutput1Latch());
                device.setOutput2Latch(bgDevice.isOutput2Latch() != null && bgDevice.isOutput2Latch());
                device.setOutput1LatchStatus(bgDevice.isOutput1LatchStatus() != null && bgDevice.isOutput1LatchStatus());
                device.setOutput2LatchStatus(bgDevice.isOutput2LatchStatus() != null && bgDevice.isOutput2LatchStatus());
                device.setOutput1Disabled(bgDevice.isOutput1Disabled() != null && bgDevice.isOutput1Disabled());
                device.setOutput2Disabled(bgDevice.isOutput2Disabled() != null && bgDevice.isOutput2Disabled());
                device.setGroupId(bgDevice.getGroupId() == null ? "0" : bgDevice.getGroupId());
                device.setLocalOnly(bgDevice.isLocalOnly() != null && bgDevice.isLocalOnly());
                device.setSimStatus(bgDevice.getSimStatus() == null ? "activated" : bgDevice.getSimStatus());
                // Runs after the id, model and output fields are set, because the defaults are
                // derived from the Device being built.
                Pair<String,String> defIconAndColor = Utils.getDefaultIconAndColor(device);
                device.setOutput1Icon(bgDevice.getOutput1Icon() == null || bgDevice.getOutput1Icon().equals("") ? defIconAndColor.first : bgDevice.getOutput1Icon());
                device.setOutput2Icon(bgDevice.getOutput2Icon() == null || bgDevice.getOutput2Icon().equals("") ? defIconAndColor.first : bgDevice.getOutput2Icon());
                device.setOutput1Color(bgDevice.getOutput1Color() == null || bgDevice.getOutput1Color().equals("") ? defIconAndColor.second : bgDevice.getOutput1Color());
                device.setOutput2Color(bgDevice.getOutput2Color() == null || bgDevice.getOutput2Color().equals("") ? defIconAndColor.second : bgDevice.getOutput2Color());
                device.setValidUntil(bgDevice.getValidUntil() == null ? "" : bgDevice.getValidUntil());
                device.setNotifications(bgDevice.isNotifications() != null && bgDevice.isNotifications());
                device.setCallGroupId((bgDevice.getCallGroupId() == null ? "" : bgDevice.getCallGroupId()));
                device.setCallOrder(bgDevice.getCallOrder() == null ? 0 : bgDevice.getCallOrder());
                device.setGoogleAssistantActive(bgDevice.isGoogleAssistantActive() != null && bgDevice.isGoogleAssistantActive());
                device.setOutput1GoogleAssistantChallenge(bgDevice.getOutput1GoogleAssistantChallenge() == null ? "" : bgDevice.getOutput1GoogleAssistantChallenge());
                device.setOutput2GoogleAssistantChallenge(bgDevice.getOutput2GoogleAssistantChallenge() == null ? "" : bgDevice.getOutput2GoogleAssistantChallenge());

                if (Utils.isInSecondRelaySetting(device.getId()))
                    device.setDisplayName(bgDevice.getCustomName2().length() > 0 ? bgDevice.getCustomName2() : bgDevice.getName2());
                else
                    device.setDisplayName(bgDevice.getCustomName1().length() > 0 ? bgDevice.getCustomName1() : bgDevice.getName1());

                device.setGeoFence1(bgDevice.getGeoFence1() != null ? bgDevice.getGeoFence1() : new GeoFence());
                device.setGeoFence2(bgDevice.getGeoFence2() != null ? bgDevice.getGeoFence2() : new GeoFence());

                // The coordinates are copied only when exactly two values are stored; any other
                // size leaves an empty list.
                ArrayList<Double> addressCoordination = new ArrayList<>();
                if (bgDevice.getAddressCoordination() != null && bgDevice.getAddressCoordination().size() == 2) {
                    addressCoordination = new ArrayList<>();
                    addressCoordination.add(bgDevice.getAddressCoordination().get(0));
                    addressCoordination.add(bgDevice.getAddressCoordination().get(1));
                }

                device.setAddressCoordination(addressCoordination);

                device.setGateIndex(bgDevice.getGateIndex() == null ? 0 : bgDevice.getGateIndex());

            }

        } catch (Exception e) {
            e.getMessage();
        }
        return device;
    }

    /**
     * When exactly one row matches, its widget ids are read before the row is deleted, because
     * afterwards they can no longer be queried, and the widgets are refreshed once the row is
     * gone. The stored index entry is removed and indexes are renumbered even when no row matched.
     */
    public void deleteDevice(Context context, String gateId) {
        SquidCursor<DormeTorDevice> gates = gateById(gateId);

        if (gates != null && gates.getCount() == 1) {
            ArrayList<Integer> gateWidgetIds = getGateWidgetIds(gateId);
            Utils.deleteGateWidgetFromSp(context, gateId);
            deleteWhere(DormeTorDevice.class, DormeTorDevice.DEVICE_ID.eq(gateId));
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (Integer i : gateWidgetIds)
                PalWidget.updateAppWidget(context, appWidgetManager, i);

            ArrayList<DormeTorDevice> allGates = convertGate(gates);
            if (!allGates.isEmpty()) {
                Device device = convertDormeTorDeviceToDevice(allGates.get(0));
                if (device != null && (Utils.deviceSupportsBt(device) || Utils.is4gBtDevice(device))) {
                    PalSpNumOfBluetoothDevices numOfBluetoothDevices = new PalSpNumOfBluetoothDevices(context);
                    numOfBluetoothDevices.decrease();
                }

                if (Utils.isVpBySerial(gateId)) {
                    PalSpNumOfVpDevices numOfDevices = new PalSpNumOfVpDevices(context);
                    numOfDevices.decrease();
                }
            }
        }
        if (gates != null)
            gates.close();

        SharedPreferences sharedPreferences = context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(gateId);
        editor.apply();
        reassignIndexes(context);
    }

    /**
     * Removes both rows of a device starting from either one: "A:2" also deletes "A", and "A" also
     * deletes "A:2". Each deleteDevice call renumbers the indexes on its own.
     */
    public void deleteDeviceAllOutputs(Context context, String deviceId) {
        deleteDevice(context, deviceId);
        if (Utils.isInSecondRelaySetting(deviceId)) {
            String[] firstHalf = deviceId.split(":");
            String firstHalfFirstPart = firstHalf[0];
            deleteDevice(context, firstHalfFirstPart);
        } else {
            deleteDevice(context, deviceId + ":" + "2");
        }
    }
}
