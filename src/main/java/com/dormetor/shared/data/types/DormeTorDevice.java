/*
 * Maps one row of the table named bgdevice to a SquiDB TableModel, with one static Property per
 * column and typed getters and setters over the model's get and set. Static initialization runs
 * top to bottom: the PROPERTIES array is allocated and handed to TABLE while still empty, ID is
 * registered as the row id, the other column properties are created, and a later static block
 * fills PROPERTIES slot by slot and builds the shared defaultValues storage. An instance starts
 * empty, from the current row of a cursor, or from a map. Three columns hold JSON text that
 * JSONPropertySupport turns into GeoFence objects or a List of Double and back.
 */
package com.dormetor.shared.data.types;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.data.ValuesStorage;

import com.yahoo.squidb.json.JSONProperty;
import com.yahoo.squidb.json.JSONPropertySupport;
import com.yahoo.squidb.json.ParameterizedTypeBuilder;

import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Table;
import com.yahoo.squidb.sql.TableModelName;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class DormeTorDevice extends TableModel {
    /**
     * Holds 46 slots, all null until the second static block assigns indexes 0 to 45. The length
     * must equal the number of columns: adding a column means raising this size and adding an
     * assignment there, or the assignment goes out of bounds or a slot stays null.
     */
    public static final Property<?>[] PROPERTIES = new Property<?>[46];
    /**
     * Receives the PROPERTIES array before any slot is filled, so the column list it is given
     * depends on that same array being populated by the later static block.
     */
    public static final Table TABLE = new Table(DormeTorDevice.class, PROPERTIES, "bgdevice", null);
    /**
     * Every Property below is built with this name, which ties each column to this model class and
     * to the table's name.
     */
    public static final TableModelName TABLE_MODEL_NAME = new TableModelName(DormeTorDevice.class, TABLE.getName());
    /**
     * Declared before the first static block because that block registers it as the row id, and
     * getRowIdProperty, getId and setId all lead back to this _id column.
     */
    public static final Property.LongProperty ID = new Property.LongProperty(TABLE_MODEL_NAME, "_id", "PRIMARY KEY AUTOINCREMENT");

    static {
        // The table's row id property may only be set once
        if (TABLE.getRowIdProperty() != null) {
            throw new UnsupportedOperationException("Can't call setRowIdProperty on a Table more than once");
        }
        // Runs once per class initialization, after the guard above, and makes ID the row id
        // property that getRowIdProperty later returns.
        TABLE.setRowIdProperty(ID);
    }

    /**
     * Like ID, this one takes its column name from the app copy (app/data/types/DormeTorDevice),
     * and it has no entry in defaultValues.
     */
    public static final Property.BooleanProperty IS_IN_RANGE = new Property.BooleanProperty(TABLE_MODEL_NAME, "isInRange");
    /**
     * ADDRESS has no SQL DEFAULT and no entry in defaultValues, so a new unsaved instance has no
     * fallback value for it.
     */
    public static final Property.StringProperty ADDRESS = new Property.StringProperty(TABLE_MODEL_NAME, "address");
    /**
     * ADMIN has no SQL DEFAULT clause, but defaultValues gives it FALSE, so the fallback exists
     * only on the Java side.
     */
    public static final Property.BooleanProperty ADMIN = new Property.BooleanProperty(TABLE_MODEL_NAME, "admin");
    /**
     * Each column declared with DEFAULT '' gets a matching "" entry in defaultValues, so a new
     * unsaved instance and a row inserted without the column both read as an empty string.
     */
    public static final Property.StringProperty DEVICE_ID = new Property.StringProperty(TABLE_MODEL_NAME, "deviceId", "DEFAULT ''");
    /**
     * Like ADDRESS, KEY and MAC_ADDRESS have neither an SQL default nor a defaultValues entry.
     */
    public static final Property.StringProperty KEY = new Property.StringProperty(TABLE_MODEL_NAME, "key");
    public static final Property.StringProperty MAC_ADDRESS = new Property.StringProperty(TABLE_MODEL_NAME, "macAddress");
    public static final Property.StringProperty MODEL = new Property.StringProperty(TABLE_MODEL_NAME, "model", "DEFAULT ''");
    public static final Property.StringProperty NAME_1 = new Property.StringProperty(TABLE_MODEL_NAME, "name1", "DEFAULT ''");
    public static final Property.StringProperty NAME_2 = new Property.StringProperty(TABLE_MODEL_NAME, "name2", "DEFAULT ''");
    public static final Property.StringProperty CUSTOM_NAME_1 = new Property.StringProperty(TABLE_MODEL_NAME, "customName1", "DEFAULT ''");
    public static final Property.StringProperty CUSTOM_NAME_2 = new Property.StringProperty(TABLE_MODEL_NAME, "customName2", "DEFAULT ''");
    /**
     * The Boolean columns here carry no SQL DEFAULT; their FALSE fallback is set only in
     * defaultValues.
     */
    public static final Property.BooleanProperty OUTPUT_1 = new Property.BooleanProperty(TABLE_MODEL_NAME, "output1");
    public static final Property.BooleanProperty OUTPUT_2 = new Property.BooleanProperty(TABLE_MODEL_NAME, "output2");
    public static final Property.StringProperty RELAY_1 = new Property.StringProperty(TABLE_MODEL_NAME, "relay1", "DEFAULT ''");
    public static final Property.StringProperty RELAY_2 = new Property.StringProperty(TABLE_MODEL_NAME, "relay2", "DEFAULT ''");
    public static final Property.StringProperty LAST_OPEN = new Property.StringProperty(TABLE_MODEL_NAME, "lastOpen", "DEFAULT ''");
    public static final Property.StringProperty LAST_OPEN_2 = new Property.StringProperty(TABLE_MODEL_NAME, "lastOpen2", "DEFAULT ''");
    /**
     * WIDGET_ID, WIDGET_ID_2, GATE_INDEX and CALL_ORDER are Integer columns with no default of
     * either kind, so their getters can return null.
     */
    public static final Property.IntegerProperty WIDGET_ID = new Property.IntegerProperty(TABLE_MODEL_NAME, "widgetId");
    public static final Property.IntegerProperty WIDGET_ID_2 = new Property.IntegerProperty(TABLE_MODEL_NAME, "widgetId2");
    public static final Property.BooleanProperty OUTPUT_1_LATCH_STATUS = new Property.BooleanProperty(TABLE_MODEL_NAME, "output1LatchStatus");
    public static final Property.BooleanProperty OUTPUT_2_LATCH_STATUS = new Property.BooleanProperty(TABLE_MODEL_NAME, "output2LatchStatus");
    public static final Property.BooleanProperty OUTPUT_1_LATCH = new Property.BooleanProperty(TABLE_MODEL_NAME, "output1Latch");
    public static final Property.BooleanProperty OUTPUT_2_LATCH = new Property.BooleanProperty(TABLE_MODEL_NAME, "output2Latch");
    public static final Property.BooleanProperty OUTPUT_1_DISABLED = new Property.BooleanProperty(TABLE_MODEL_NAME, "output1Disabled");
    public static final Property.BooleanProperty OUTPUT_2_DISABLED = new Property.BooleanProperty(TABLE_MODEL_NAME, "output2Disabled");
    public static final Property.StringProperty OUTPUT_1_ICON = new Property.StringProperty(TABLE_MODEL_NAME, "output1Icon", "DEFAULT ''");
    public static final Property.StringProperty OUTPUT_1_COLOR = new Property.StringProperty(TABLE_MODEL_NAME, "output1Color", "DEFAULT ''");
    public static final Property.StringProperty OUTPUT_2_ICON = new Property.StringProperty(TABLE_MODEL_NAME, "output2Icon", "DEFAULT ''");
    public static final Property.StringProperty OUTPUT_2_COLOR = new Property.StringProperty(TABLE_MODEL_NAME, "output2Color", "DEFAULT ''");
    public static final Property.IntegerProperty GATE_INDEX = new Property.IntegerProperty(TABLE_MODEL_NAME, "gateIndex");
    public static final Property.StringProperty VALID_UNTIL = new Property.StringProperty(TABLE_MODEL_NAME, "validUntil", "DEFAULT ''");
    public static final Property.BooleanProperty NOTIFICATIONS = new Property.BooleanProperty(TABLE_MODEL_NAME, "notifications");
    public static final Property.StringProperty DISPLAY_NAME = new Property.StringProperty(TABLE_MODEL_NAME, "displayName", "DEFAULT ''");
    public static final Property.StringProperty CALL_GROUP_ID = new Property.StringProperty(TABLE_MODEL_NAME, "callGroupId", "DEFAULT ''");
    public static final Property.IntegerProperty CALL_ORDER = new Property.IntegerProperty(TABLE_MODEL_NAME, "callOrder");
    public static final Property.BooleanProperty GOOGLE_ASSISTANT_ACTIVE = new Property.BooleanProperty(TABLE_MODEL_NAME, "googleAssistantActive");
    public static final Property.StringProperty OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE = new Property.StringProperty(TABLE_MODEL_NAME, "output1GoogleAssistantChallenge", "DEFAULT ''");
    public static final Property.StringProperty OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE = new Property.StringProperty(TABLE_MODEL_NAME, "output2GoogleAssistantChallenge", "DEFAULT ''");
    public static final Property.StringProperty GROUP_ID = new Property.StringProperty(TABLE_MODEL_NAME, "groupId", "DEFAULT ''");
    public static final Property.BooleanProperty LOCAL_ONLY = new Property.BooleanProperty(TABLE_MODEL_NAME, "localOnly");
    /**
     * The only column whose default is not empty: 'activated' here and "activated" in
     * defaultValues must be changed together, or a new unsaved instance and a freshly inserted row
     * would disagree.
     */
    public static final Property.StringProperty SIM_STATUS = new Property.StringProperty(TABLE_MODEL_NAME, "simStatus", "DEFAULT 'activated'");
    /**
     * ADDRESS_COORDINATION, GEO_FENCE_1 and GEO_FENCE_2 are read and written through JSONPropertySupport rather
     * than get/set. Each accessor pair passes a type argument alongside the property.
     */
    public static final JSONProperty<List<Double>> ADDRESS_COORDINATION = new JSONProperty<>(TABLE_MODEL_NAME, "addressCoordination");
    /**
     * Stored as JSON text in column geoFence1; getGeoFence1 and setGeoFence1 convert using
     * GeoFence.class as the target type.
     */
    public static final JSONProperty<GeoFence> GEO_FENCE_1 = new JSONProperty<>(TABLE_MODEL_NAME, "geoFence1");
    public static final JSONProperty<GeoFence> GEO_FENCE_2 = new JSONProperty<>(TABLE_MODEL_NAME, "geoFence2");
    /**
     * Last column, placed at index 45, the final slot of the 46-element PROPERTIES array.
     */
    public static final Property.BooleanProperty AUTO_OPEN = new Property.BooleanProperty(TABLE_MODEL_NAME, "autoOpen");

    /**
     * One storage shared by every instance through getDefaultValues. The reference is final, but
     * its contents are not, so a put on it changes the fallback for all instances.
     */
    protected static final ValuesStorage defaultValues;

    static {
        // The index order here is the order in which the map constructor passes properties to
        // readPropertiesFromMap; ID takes slot 0.
        PROPERTIES[0] = ID;
        PROPERTIES[1] = IS_IN_RANGE;
        PROPERTIES[2] = ADDRESS;
        PROPERTIES[3] = ADMIN;
        PROPERTIES[4] = DEVICE_ID;
        PROPERTIES[5] = KEY;
        PROPERTIES[6] = MAC_ADDRESS;
        PROPERTIES[7] = MODEL;
        PROPERTIES[8] = NAME_1;
        PROPERTIES[9] = NAME_2;
        PROPERTIES[10] = CUSTOM_NAME_1;
        PROPERTIES[11] = CUSTOM_NAME_2;
        PROPERTIES[12] = OUTPUT_1;
        PROPERTIES[13] = OUTPUT_2;
        PROPERTIES[14] = RELAY_1;
        PROPERTIES[15] = RELAY_2;
        PROPERTIES[16] = LAST_OPEN;
        PROPERTIES[17] = LAST_OPEN_2;
        PROPERTIES[18] = WIDGET_ID;
        PROPERTIES[19] = WIDGET_ID_2;
        PROPERTIES[20] = OUTPUT_1_LATCH_STATUS;
        PROPERTIES[21] = OUTPUT_2_LATCH_STATUS;
        PROPERTIES[22] = OUTPUT_1_LATCH;
        PROPERTIES[23] = OUTPUT_2_LATCH;
        PROPERTIES[24] = OUTPUT_1_DISABLED;
        PROPERTIES[25] = OUTPUT_2_DISABLED;
        PROPERTIES[26] = OUTPUT_1_ICON;
        PROPERTIES[27] = OUTPUT_1_COLOR;
        PROPERTIES[28] = OUTPUT_2_ICON;
        PROPERTIES[29] = OUTPUT_2_COLOR;
        PROPERTIES[30] = GATE_INDEX;
        PROPERTIES[31] = VALID_UNTIL;
        PROPERTIES[32] = NOTIFICATIONS;
        PROPERTIES[33] = DISPLAY_NAME;
        PROPERTIES[34] = CALL_GROUP_ID;
        PROPERTIES[35] = CALL_ORDER;
        PROPERTIES[36] = GOOGLE_ASSISTANT_ACTIVE;
        PROPERTIES[37] = OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE;
        PROPERTIES[38] = OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE;
        PROPERTIES[39] = GROUP_ID;
        PROPERTIES[40] = LOCAL_ONLY;
        PROPERTIES[41] = SIM_STATUS;
        // Slots 42 to 44 hold the three JSONProperty columns alongside the plain columns, so they
        // are part of the same property list.
        PROPERTIES[42] = ADDRESS_COORDINATION;
        PROPERTIES[43] = GEO_FENCE_1;
        PROPERTIES[44] = GEO_FENCE_2;
        // Index 45 is the array length minus one; any new column needs the next index and a larger
        // array.
        PROPERTIES[45] = AUTO_OPEN;

        // Builds an empty ValuesStorage through a throwaway instance; the no-arg constructor has
        // an empty body.
        defaultValues = new DormeTorDevice().newValuesStorage();
        // Boolean defaults are boxed Boolean.FALSE, matching the Boolean type that the is...
        // getters return.
        defaultValues.put(ADMIN.getName(), Boolean.FALSE);
        // The string defaults from here on mirror the DEFAULT '' clauses on the property
        // declarations.
        defaultValues.put(DEVICE_ID.getName(), "");
        defaultValues.put(MODEL.getName(), "");
        defaultValues.put(NAME_1.getName(), "");
        defaultValues.put(NAME_2.getName(), "");
        defaultValues.put(CUSTOM_NAME_1.getName(), "");
        defaultValues.put(CUSTOM_NAME_2.getName(), "");
        defaultValues.put(OUTPUT_1.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_2.getName(), Boolean.FALSE);
        defaultValues.put(RELAY_1.getName(), "");
        defaultValues.put(RELAY_2.getName(), "");
        defaultValues.put(LAST_OPEN.getName(), "");
        defaultValues.put(LAST_OPEN_2.getName(), "");
        defaultValues.put(OUTPUT_1_LATCH_STATUS.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_2_LATCH_STATUS.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_1_LATCH.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_2_LATCH.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_1_DISABLED.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_2_DISABLED.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_1_ICON.getName(), "");
        defaultValues.put(OUTPUT_1_COLOR.getName(), "");
        defaultValues.put(OUTPUT_2_ICON.getName(), "");
        defaultValues.put(OUTPUT_2_COLOR.getName(), "");
        defaultValues.put(VALID_UNTIL.getName(), "");
        defaultValues.put(NOTIFICATIONS.getName(), Boolean.FALSE);
        defaultValues.put(DISPLAY_NAME.getName(), "");
        defaultValues.put(CALL_GROUP_ID.getName(), "");
        defaultValues.put(GOOGLE_ASSISTANT_ACTIVE.getName(), Boolean.FALSE);
        defaultValues.put(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE.getName(), "");
        defaultValues.put(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE.getName(), "");
        defaultValues.put(GROUP_ID.getName(), "");
        defaultValues.put(LOCAL_ONLY.getName(), Boolean.FALSE);
        // Matches the DEFAULT 'activated' clause on SIM_STATUS, so getSimStatus on a new unsaved
        // instance returns "activated".
        defaultValues.put(SIM_STATUS.getName(), "activated");
        // Columns not given an entry in this block: ID, IS_IN_RANGE, ADDRESS, KEY, MAC_ADDRESS,
        // WIDGET_ID, WIDGET_ID_2, GATE_INDEX, CALL_ORDER and the three JSON columns.
        defaultValues.put(AUTO_OPEN.getName(), Boolean.FALSE);
    }

    /**
     * Starts with no values of its own; reads fall back to defaultValues until set is called or
     * values are read in.
     */
    public DormeTorDevice() {
    }

    /**
     * @param cursor The cursor to read values from
     */
    public DormeTorDevice(SquidCursor<DormeTorDevice> cursor) {
        // Chains to the no-arg constructor before filling values, as the map constructor does too.
        this();
        // Copies values from the row the cursor is currently on into this model.
        readPropertiesFromCursor(cursor);
    }

    @Override
    public Property.LongProperty getRowIdProperty() {
        // Returns the same ID that the first static block registered, so row id and _id column are
        // one and the same.
        return ID;
    }

    @Override
    public DormeTorDevice clone() {
        // Narrows the return type to DormeTorDevice so callers get the model type without casting.
        return (DormeTorDevice) super.clone();
    }

    /**
     * @param values values will be read from the default
     *               <code>PROPERTIES</code>
     */
    public DormeTorDevice(
            Map<String, Object> values) {
        // Uses the full PROPERTIES list, so all 46 columns are candidates to be read from the map.
        this(values, PROPERTIES);
    }

    /**
     * @param values            values will be read from this map
     * @param withProviderKeys  optional TableModelProperties to specify
     *                          different keys for the map
     */
    public DormeTorDevice(
            Map<String, Object> values,
            Property<?>... withProviderKeys) {
        this();
        // withProviderKeys replaces PROPERTIES as the list of properties looked up in the map,
        // letting a caller read only some columns or use other keys.
        readPropertiesFromMap(values, withProviderKeys);
    }

    /**
     * Each getter reads through get, which prefers a value set on this instance, then one read
     * from a cursor or map, then defaultValues; ADDRESS has no default entry.
     */
    public String getAddress() {
        return get(ADDRESS);
    }

    public String getCallGroupId() {
        return get(CALL_GROUP_ID);
    }

    /**
     * Returns a boxed Integer with no default, so unboxing the result needs a null check.
     */
    public Integer getCallOrder() {
        return get(CALL_ORDER);
    }

    public String getCustomName1() {
        return get(CUSTOM_NAME_1);
    }

    public String getCustomName2() {
        return get(CUSTOM_NAME_2);
    }

    @Override
    public ValuesStorage getDefaultValues() {
        // Hands out the shared static storage itself, so every instance reports the same defaults.
        return defaultValues;
    }

    public String getDeviceId() {
        return get(DEVICE_ID);
    }

    public String getDisplayName() {
        return get(DISPLAY_NAME);
    }

    /**
     * No default entry, so on a new unsaved instance there is no fallback value.
     */
    public Integer getGateIndex() {
        return get(GATE_INDEX);
    }

    public GeoFence getGeoFence1() {
        // Parses the JSON text in geoFence1 into a GeoFence, with GeoFence.class telling the
        // parser the type to build.
        return JSONPropertySupport.getValueFromJSON(this, GEO_FENCE_1, GeoFence.class);
    }

    public GeoFence getGeoFence2() {
        // Same conversion as getGeoFence1, but for the geoFence2 column.
        return JSONPropertySupport.getValueFromJSON(this, GEO_FENCE_2, GeoFence.class);
    }


    public String getGroupId() {
        return get(GROUP_ID);
    }

    @Override
    public long getId() {
        // Reads the row id, which is the _id column registered through ID.
        return super.getRowId();
    }

    public String getKey() {
        return get(KEY);
    }

    public String getLastOpen() {
        return get(LAST_OPEN);
    }

    public String getLastOpen2() {
        return get(LAST_OPEN_2);
    }

    public String getMacAddress() {
        return get(MAC_ADDRESS);
    }

    public String getModel() {
        // On a new unsaved instance this returns "" from defaultValues rather than having no
        // value.
        return get(MODEL);
    }

    public String getName1() {
        return get(NAME_1);
    }

    public String getName2() {
        return get(NAME_2);
    }

    public String getOutput1Color() {
        return get(OUTPUT_1_COLOR);
    }

    public String getOutput1GoogleAssistantChallenge() {
        return get(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE);
    }

    public String getOutput1Icon() {
        return get(OUTPUT_1_ICON);
    }

    public String getOutput2Color() {
        return get(OUTPUT_2_COLOR);
    }

    public String getOutput2GoogleAssistantChallenge() {
        return get(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE);
    }

    public String getOutput2Icon() {
        return get(OUTPUT_2_ICON);
    }

    public String getRelay1() {
        return get(RELAY_1);
    }

    public String getRelay2() {
        return get(RELAY_2);
    }

    public String getSimStatus() {
        // Returns "activated" on a new unsaved instance until setSimStatus or a read supplies
        // another value.
        return get(SIM_STATUS);
    }

    public String getValidUntil() {
        return get(VALID_UNTIL);
    }

    public Integer getWidgetId() {
        // WIDGET_ID and WIDGET_ID_2 have no default, so either getter can yield null.
        return get(WIDGET_ID);
    }

    public Integer getWidgetId2() {
        return get(WIDGET_ID_2);
    }

    public Boolean isAdmin() {
        // Returns FALSE on a new unsaved instance through defaultValues, though the column itself
        // has no SQL default.
        return get(ADMIN);
    }

    public Boolean isAutoOpen() {
        return get(AUTO_OPEN);
    }

    public Boolean isGoogleAssistantActive() {
        return get(GOOGLE_ASSISTANT_ACTIVE);
    }

    public Boolean isInRange() {
        return get(IS_IN_RANGE);
    }

    public Boolean isLocalOnly() {
        return get(LOCAL_ONLY);
    }

    public Boolean isNotifications() {
        return get(NOTIFICATIONS);
    }

    /**
     * The output, latch, latch status and disabled flags come in pairs for outputs 1 and 2, each
     * pair with its own column and FALSE default.
     */
    public Boolean isOutput1() {
        return get(OUTPUT_1);
    }

    public Boolean isOutput1Disabled() {
        return get(OUTPUT_1_DISABLED);
    }

    public Boolean isOutput1Latch() {
        return get(OUTPUT_1_LATCH);
    }

    public Boolean isOutput1LatchStatus() {
        return get(OUTPUT_1_LATCH_STATUS);
    }

    public Boolean isOutput2() {
        return get(OUTPUT_2);
    }

    public Boolean isOutput2Disabled() {
        return get(OUTPUT_2_DISABLED);
    }

    public Boolean isOutput2Latch() {
        return get(OUTPUT_2_LATCH);
    }

    public Boolean isOutput2LatchStatus() {
        return get(OUTPUT_2_LATCH_STATUS);
    }

    /**
     * Each setter records the value with set and returns this, so calls chain, for example new
     * DormeTorDevice().setName1("A").setName2("B").
     */
    public DormeTorDevice setAddress(String address) {
        set(ADDRESS, address);
        return this;
    }

    public DormeTorDevice setCallGroupId(String callGroupId) {
        set(CALL_GROUP_ID, callGroupId);
        return this;
    }

    /**
     * Takes a boxed Integer, so passing null records null rather than falling back to a default.
     */
    public DormeTorDevice setCallOrder(Integer callOrder) {
        set(CALL_ORDER, callOrder);
        return this;
    }

    public DormeTorDevice setCustomName1(String customName1) {
        set(CUSTOM_NAME_1, customName1);
        return this;
    }

    public DormeTorDevice setCustomName2(String customName2) {
        set(CUSTOM_NAME_2, customName2);
        return this;
    }

    public DormeTorDevice setDeviceId(String deviceId) {
        set(DEVICE_ID, deviceId);
        return this;
    }

    public DormeTorDevice setDisplayName(String displayName) {
        set(DISPLAY_NAME, displayName);
        return this;
    }

    public DormeTorDevice setGateIndex(Integer gateIndex) {
        set(GATE_INDEX, gateIndex);
        return this;
    }

    public DormeTorDevice setGeoFence1(GeoFence geoFence) {
        // Encodes the GeoFence as JSON text in geoFence1 with GeoFence.class as the declared type,
        // the same type getGeoFence1 decodes with.
        JSONPropertySupport.setValueAsJSON(this, GEO_FENCE_1, geoFence, GeoFence.class);
        return this;
    }

    public DormeTorDevice setGeoFence2(GeoFence geoFence) {
        // Same encoding as setGeoFence1, written to the geoFence2 column instead.
        JSONPropertySupport.setValueAsJSON(this, GEO_FENCE_2, geoFence, GeoFence.class);
        return this;
    }

    public DormeTorDevice setGroupId(String groupId) {
        set(GROUP_ID, groupId);
        return this;
    }

    @Override
    public DormeTorDevice setId(long id) {
        // Writes the same row id as setRowId; both exist so either name can be chained.
        super.setRowId(id);
        return this;
    }

    /**
     * Boolean setters use a setIs prefix: setIsAdmin writes the ADMIN column named admin, not a
     * column named isAdmin.
     */
    public DormeTorDevice setIsAdmin(Boolean admin) {
        set(ADMIN, admin);
        return this;
    }

    public DormeTorDevice setIsAutoOpen(Boolean autoOpen) {
        set(AUTO_OPEN, autoOpen);
        return this;
    }

    public DormeTorDevice setIsGoogleAssistantActive(Boolean googleAssistantActive) {
        set(GOOGLE_ASSISTANT_ACTIVE, googleAssistantActive);
        return this;
    }

    /**
     * Unlike the other Boolean setters, this one writes IS_IN_RANGE, the only Boolean column with
     * no entry in defaultValues.
     */
    public DormeTorDevice setIsInRange(Boolean isInRange) {
        set(IS_IN_RANGE, isInRange);
        return this;
    }

    public DormeTorDevice setIsLocalOnly(Boolean localOnly) {
        set(LOCAL_ONLY, localOnly);
        return this;
    }
    public DormeTorDevice setIsNotifications(Boolean notifications) {
        set(NOTIFICATIONS, notifications);
        return this;
    }

    public DormeTorDevice setIsOutput1(Boolean output1) {
        set(OUTPUT_1, output1);
        return this;
    }

    public DormeTorDevice setIsOutput1Disabled(Boolean output1Disabled) {
        set(OUTPUT_1_DISABLED, output1Disabled);
        return this;
    }

    public DormeTorDevice setIsOutput1Latch(Boolean output1Latch) {
        set(OUTPUT_1_LATCH, output1Latch);
        return this;
    }

    public DormeTorDevice setIsOutput1LatchStatus(Boolean output1LatchStatus) {
        set(OUTPUT_1_LATCH_STATUS, output1LatchStatus);
        return this;
    }

    public DormeTorDevice setIsOutput2(Boolean output2) {
        set(OUTPUT_2, output2);
        return this;
    }

    public DormeTorDevice setIsOutput2Disabled(Boolean output2Disabled) {
        set(OUTPUT_2_DISABLED, output2Disabled);
        return this;
    }

    public DormeTorDevice setIsOutput2Latch(Boolean output2Latch) {
        set(OUTPUT_2_LATCH, output2Latch);
        return this;
    }

    public DormeTorDevice setIsOutput2LatchStatus(Boolean output2LatchStatus) {
        set(OUTPUT_2_LATCH_STATUS, output2LatchStatus);
        return this;
    }

    public DormeTorDevice setKey(String key) {
        set(KEY, key);
        return this;
    }

    public DormeTorDevice setLastOpen(String lastOpen) {
        set(LAST_OPEN, lastOpen);
        return this;
    }

    public DormeTorDevice setLastOpen2(String lastOpen2) {
        set(LAST_OPEN_2, lastOpen2);
        return this;
    }

    public DormeTorDevice setMacAddress(String macAddress) {
        set(MAC_ADDRESS, macAddress);
        return this;
    }

    public DormeTorDevice setModel(String model) {
        set(MODEL, model);
        return this;
    }

    public DormeTorDevice setName1(String name1) {
        set(NAME_1, name1);
        return this;
    }

    public DormeTorDevice setName2(String name2) {
        set(NAME_2, name2);
        return this;
    }

    public DormeTorDevice setOutput1Color(String output1Color) {
        set(OUTPUT_1_COLOR, output1Color);
        return this;
    }

    public DormeTorDevice setOutput1GoogleAssistantChallenge(String output1GoogleAssistantChallenge) {
        set(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE, output1GoogleAssistantChallenge);
        return this;
    }

    public DormeTorDevice setOutput1Icon(String output1Icon) {
        set(OUTPUT_1_ICON, output1Icon);
        return this;
    }

    public DormeTorDevice setOutput2Color(String output2Color) {
        set(OUTPUT_2_COLOR, output2Color);
        return this;
    }

    public DormeTorDevice setOutput2GoogleAssistantChallenge(String output2GoogleAssistantChallenge) {
        set(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE, output2GoogleAssistantChallenge);
        return this;
    }

    public DormeTorDevice setOutput2Icon(String output2Icon) {
        set(OUTPUT_2_ICON, output2Icon);
        return this;
    }

    public DormeTorDevice setRelay1(String relay1) {
        set(RELAY_1, relay1);
        return this;
    }

    public DormeTorDevice setRelay2(String relay2) {
        set(RELAY_2, relay2);
        return this;
    }

    @Override
    public DormeTorDevice setRowId(long rowId) {
        // Overrides only to return DormeTorDevice, so row id calls can start or continue a setter
        // chain.
        super.setRowId(rowId);
        return this;
    }

    public DormeTorDevice setSimStatus(String simStatus) {
        set(SIM_STATUS, simStatus);
        return this;
    }

    public DormeTorDevice setValidUntil(String validUntil) {
        set(VALID_UNTIL, validUntil);
        return this;
    }

    public DormeTorDevice setWidgetId(Integer widgetId) {
        set(WIDGET_ID, widgetId);
        return this;
    }

    public DormeTorDevice setWidgetId2(Integer widgetId2) {
        set(WIDGET_ID_2, widgetId2);
        return this;
    }

    /**
     * List.class alone would lose the Double element type, so ParameterizedTypeBuilder supplies a
     * full List of Double type for the JSON parser.
     */
    @SuppressWarnings("unchecked")
    public List<Double> getAddressCoordination() {
        // A new List<Double> type is built on every call. The setter builds the same
        // shape, and the two must stay matched.
        return JSONPropertySupport.getValueFromJSON(this, ADDRESS_COORDINATION, ParameterizedTypeBuilder.build(List.class, Double.class));
    }

    /**
     * For example, passing a two-element list of 1.5 and 2.5 stores it as one JSON text value in
     * addressCoordination, and getAddressCoordination rebuilds a two-element List of Double from
     * it.
     */
    public DormeTorDevice setAddressCoordination(List<Double> addressCoordination) {
        // Mirrors the ParameterizedTypeBuilder type argument used in getAddressCoordination.
        JSONPropertySupport.setValueAsJSON(this, ADDRESS_COORDINATION, addressCoordination, ParameterizedTypeBuilder.build(List.class, Double.class));
        // Returns this, like the other setters, so it can sit anywhere in a chain.
        return this;
    }

}
