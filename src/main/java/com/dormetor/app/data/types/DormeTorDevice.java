/*
 * Describes rows of the "bgdevice" table as 40 column constants: one row-id column and 39 value
 * columns, each built against TABLE_MODEL_NAME. Every getter and setter passes the matching
 * constant to the inherited get or set, and every setter returns this so calls can be chained.
 * Java runs static initialisers in textual order, and that order matters here. PROPERTIES is
 * allocated empty and handed to TABLE, ID is set into TABLE.m, the column constants are created,
 * and the last static block then fills PROPERTIES and builds defaultValues.
 */
package com.dormetor.app.data.types;

import java.util.Map;

import v9.h_2;
import v9.j_2;
import v9.k_2;

import w9.p_2;
import w9.w_2;
import w9.x_2;

/**
 * A generated class, extension of {@link j_2}.
 */
public class DormeTorDevice extends j_2
{
	/**
	 * Sized to the number of entries in the array built in the later static block; 40 now. If more
	 * entries are added there without growing this, the arraycopy throws
	 * ArrayIndexOutOfBoundsException while the class loads. If fewer are added, trailing slots
	 * stay null.
	 */
	public static final p_2[] PROPERTIES = new p_2[40];

	/**
	 * Receives the PROPERTIES array while all its slots are still null; the later static block
	 * fills that same array object.
	 */
	public static final w_2 TABLE =
		new w_2(DormeTorDevice.class, PROPERTIES, "bgdevice", null);

	public static final x_2 TABLE_MODEL_NAME = new x_2(DormeTorDevice.class, TABLE.j());

	/**
	 * The only column built as a p_2.c_2, with a "PRIMARY KEY AUTOINCREMENT" definition. The next
	 * static block stores it in TABLE.m, and getRowIdProperty returns it.
	 */
	public static final p_2.c_2 ID
		= new p_2.c_2(TABLE_MODEL_NAME, "_id", "PRIMARY KEY AUTOINCREMENT");

	static
	{
		// Throws instead of overwriting TABLE.m if it already holds a value. Within this class the
		// block assigns it once, right after ID is created.
		if (TABLE.m != null)
			throw new UnsupportedOperationException("Can't call setRowIdProperty on a Table more than once");

		TABLE.m = ID;
	}

	/**
	 * Columns created without a definition string, such as this one, get no entry in
	 * defaultValues.
	 */
	public static final p_2.a_2 IS_IN_RANGE = new p_2.a_2(TABLE_MODEL_NAME, "isInRange");

	public static final p_2.f_2 ADDRESS = new p_2.f_2(TABLE_MODEL_NAME, "address");

	public static final p_2.a_2 ADMIN = new p_2.a_2(TABLE_MODEL_NAME, "admin");

	/**
	 * Each column whose definition is "DEFAULT ''" gets a matching empty-string entry in
	 * defaultValues, and each "DEFAULT 0" column gets a false entry.
	 */
	public static final p_2.f_2 DEVICE_ID = new p_2.f_2(TABLE_MODEL_NAME, "deviceId", "DEFAULT ''");

	public static final p_2.f_2 KEY = new p_2.f_2(TABLE_MODEL_NAME, "key");

	public static final p_2.f_2 MAC_ADDRESS = new p_2.f_2(TABLE_MODEL_NAME, "macAddress");

	public static final p_2.f_2 MODEL = new p_2.f_2(TABLE_MODEL_NAME, "model", "DEFAULT ''");

	public static final p_2.f_2 NAME_1 = new p_2.f_2(TABLE_MODEL_NAME, "name1", "DEFAULT ''");

	public static final p_2.f_2 NAME_2 = new p_2.f_2(TABLE_MODEL_NAME, "name2", "DEFAULT ''");

	public static final p_2.f_2 CUSTOM_NAME_1 = new p_2.f_2(TABLE_MODEL_NAME, "customName1", "DEFAULT ''");

	public static final p_2.f_2 CUSTOM_NAME_2 = new p_2.f_2(TABLE_MODEL_NAME, "customName2", "DEFAULT ''");

	public static final p_2.a_2 OUTPUT_1 = new p_2.a_2(TABLE_MODEL_NAME, "output1");

	public static final p_2.a_2 OUTPUT_2 = new p_2.a_2(TABLE_MODEL_NAME, "output2");

	public static final p_2.f_2 RELAY_1 = new p_2.f_2(TABLE_MODEL_NAME, "relay1", "DEFAULT ''");

	public static final p_2.f_2 RELAY_2 = new p_2.f_2(TABLE_MODEL_NAME, "relay2", "DEFAULT ''");

	public static final p_2.f_2 LAST_OPEN = new p_2.f_2(TABLE_MODEL_NAME, "lastOpen", "DEFAULT ''");

	public static final p_2.f_2 LAST_OPEN_2 = new p_2.f_2(TABLE_MODEL_NAME, "lastOpen2", "DEFAULT ''");

	/**
	 * Each p_2.b_2 constant is read through an Integer accessor, each p_2.a_2 through a Boolean
	 * one and each p_2.f_2 through a String one.
	 */
	public static final p_2.b_2 WIDGET_ID = new p_2.b_2(TABLE_MODEL_NAME, "widgetId");

	public static final p_2.b_2 WIDGET_ID_2 = new p_2.b_2(TABLE_MODEL_NAME, "widgetId2");

	public static final p_2.a_2 OUTPUT_1_LATCH_STATUS = new p_2.a_2(TABLE_MODEL_NAME, "output1LatchStatus", "DEFAULT 0");

	public static final p_2.a_2 OUTPUT_2_LATCH_STATUS = new p_2.a_2(TABLE_MODEL_NAME, "output2LatchStatus", "DEFAULT 0");

	public static final p_2.a_2 OUTPUT_1_LATCH = new p_2.a_2(TABLE_MODEL_NAME, "output1Latch", "DEFAULT 0");

	public static final p_2.a_2 OUTPUT_2_LATCH = new p_2.a_2(TABLE_MODEL_NAME, "output2Latch", "DEFAULT 0");

	public static final p_2.a_2 OUTPUT_1_DISABLED = new p_2.a_2(TABLE_MODEL_NAME, "output1Disabled", "DEFAULT 0");

	public static final p_2.a_2 OUTPUT_2_DISABLED = new p_2.a_2(TABLE_MODEL_NAME, "output2Disabled", "DEFAULT 0");

	public static final p_2.f_2 OUTPUT_1_ICON = new p_2.f_2(TABLE_MODEL_NAME, "output1Icon", "DEFAULT ''");

	public static final p_2.f_2 OUTPUT_1_COLOR = new p_2.f_2(TABLE_MODEL_NAME, "output1Color", "DEFAULT ''");

	public static final p_2.f_2 OUTPUT_2_ICON = new p_2.f_2(TABLE_MODEL_NAME, "output2Icon", "DEFAULT ''");

	public static final p_2.f_2 OUTPUT_2_COLOR = new p_2.f_2(TABLE_MODEL_NAME, "output2Color", "DEFAULT ''");

	public static final p_2.b_2 GATE_INDEX = new p_2.b_2(TABLE_MODEL_NAME, "gateIndex");

	public static final p_2.f_2 VALID_UNTIL = new p_2.f_2(TABLE_MODEL_NAME, "validUntil", "DEFAULT ''");

	public static final p_2.a_2 NOTIFICATIONS = new p_2.a_2(TABLE_MODEL_NAME, "notifications");

	public static final p_2.f_2 DISPLAY_NAME = new p_2.f_2(TABLE_MODEL_NAME, "displayName", "DEFAULT ''");

	public static final p_2.f_2 CALL_GROUP_ID = new p_2.f_2(TABLE_MODEL_NAME, "callGroupId", "DEFAULT ''");

	public static final p_2.b_2 CALL_ORDER = new p_2.b_2(TABLE_MODEL_NAME, "callOrder");

	public static final p_2.a_2 GOOGLE_ASSISTANT_ACTIVE = new p_2.a_2(TABLE_MODEL_NAME, "googleAssistantActive");

	public static final p_2.f_2 OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE = new p_2.f_2(TABLE_MODEL_NAME, "output1GoogleAssistantChallenge", "DEFAULT ''");

	public static final p_2.f_2 OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE = new p_2.f_2(TABLE_MODEL_NAME, "output2GoogleAssistantChallenge", "DEFAULT ''");

	public static final p_2.a_2 AUTO_OPEN = new p_2.a_2(TABLE_MODEL_NAME, "autoOpen");

	/**
	 * Null until the final statements of the next static block assign it, so getDefaultValues
	 * returns null if called before the class finishes initialising.
	 */
	public static final k_2 defaultValues;

	static
	{
		// Starts with ID, then lists each column in declaration order. The order here is the order
		// of PROPERTIES, which the Map constructor uses when no property list is given.
		p_2[] all = {
			ID,
			IS_IN_RANGE,
			ADDRESS,
			ADMIN,
			DEVICE_ID,
			KEY,
			MAC_ADDRESS,
			MODEL,
			NAME_1,
			NAME_2,
			CUSTOM_NAME_1,
			CUSTOM_NAME_2,
			OUTPUT_1,
			OUTPUT_2,
			RELAY_1,
			RELAY_2,
			LAST_OPEN,
			LAST_OPEN_2,
			WIDGET_ID,
			WIDGET_ID_2,
			OUTPUT_1_LATCH_STATUS,
			OUTPUT_2_LATCH_STATUS,
			OUTPUT_1_LATCH,
			OUTPUT_2_LATCH,
			OUTPUT_1_DISABLED,
			OUTPUT_2_DISABLED,
			OUTPUT_1_ICON,
			OUTPUT_1_COLOR,
			OUTPUT_2_ICON,
			OUTPUT_2_COLOR,
			GATE_INDEX,
			VALID_UNTIL,
			NOTIFICATIONS,
			DISPLAY_NAME,
			CALL_GROUP_ID,
			CALL_ORDER,
			GOOGLE_ASSISTANT_ACTIVE,
			OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE,
			OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE,
			AUTO_OPEN,
		};

		// Copies into the array object TABLE already holds, rather than assigning a new array, so
		// TABLE sees the filled list.
		System.arraycopy(all, 0, PROPERTIES, 0, all.length);

		// Builds a throwaway instance only to obtain an empty storage object. This happens while
		// the class is still initialising, which Java allows on the same thread.
		defaultValues = new DormeTorDevice().newValuesStorage();

		// From here the entries mirror the column definitions one for one. There are 19 "DEFAULT
		// ''" columns, each given "" through k, and 6 "DEFAULT 0" columns, each given false
		// through c.
		defaultValues.k(DEVICE_ID.j(), "");
		defaultValues.k(MODEL.j(), "");
		defaultValues.k(NAME_1.j(), "");
		defaultValues.k(NAME_2.j(), "");
		defaultValues.k(CUSTOM_NAME_1.j(), "");
		defaultValues.k(CUSTOM_NAME_2.j(), "");
		defaultValues.k(RELAY_1.j(), "");
		defaultValues.k(RELAY_2.j(), "");
		defaultValues.k(LAST_OPEN.j(), "");
		defaultValues.k(LAST_OPEN_2.j(), "");
		defaultValues.c(OUTPUT_1_LATCH_STATUS.j(), false);
		defaultValues.c(OUTPUT_2_LATCH_STATUS.j(), false);
		defaultValues.c(OUTPUT_1_LATCH.j(), false);
		defaultValues.c(OUTPUT_2_LATCH.j(), false);
		defaultValues.c(OUTPUT_1_DISABLED.j(), false);
		defaultValues.c(OUTPUT_2_DISABLED.j(), false);
		defaultValues.k(OUTPUT_1_ICON.j(), "");
		defaultValues.k(OUTPUT_1_COLOR.j(), "");
		defaultValues.k(OUTPUT_2_ICON.j(), "");
		defaultValues.k(OUTPUT_2_COLOR.j(), "");
		defaultValues.k(VALID_UNTIL.j(), "");
		defaultValues.k(DISPLAY_NAME.j(), "");
		defaultValues.k(CALL_GROUP_ID.j(), "");
		defaultValues.k(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE.j(), "");
		defaultValues.k(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE.j(), "");
	}

	/**
	 * Construct an Object that represents a row in the "bgdevice" database table.
	 */
	public DormeTorDevice() { }

	/**
	 * Creates a new Object that can represent the data from the resulting row.
	 */
	public DormeTorDevice(h_2<DormeTorDevice> cursor)
	{
		// Runs the no-argument constructor first, then loads column values from the cursor row
		// into this object.
		this();
		readPropertiesFromCursor(cursor);
	}

	/**
	 * Constructor, calls {@link #DormeTorDevice(Map, p_2...)}
	 */
	public DormeTorDevice(Map<String, Object> values)
	{
		// Passes all 40 entries of PROPERTIES, so every column is looked up in the map.
		this(values, PROPERTIES);
	}

	/**
	 * This constructor attempts to load field values from the given map, looking for keys that equal the given property's
	 * {@link p_2#j() getColumnName}.
	 *
	 * @param values the value map
	 * @param properties the properties to extract
	 */
	public DormeTorDevice(Map values, p_2... properties)
	{
		this();

		// Only the listed properties are read from the map; columns left out of the list are not
		// loaded from it.
		readPropertiesFromMap(values, properties);
	}

	/**
	 * Returns the inherited row id, the value held for the ID column.
	 */
	@Override
	public long getId()
	{
		return super.getRowId();
	}

	/**
	 * Does the same as setRowId. Both return this typed as DormeTorDevice, so setter chains keep
	 * the concrete type.
	 */
	@Override
	public DormeTorDevice setId(long rowId)
	{
		super.setRowId(rowId);
		return this;
	}

	@Override
	public DormeTorDevice setRowId(long rowId)
	{
		super.setRowId(rowId);
		return this;
	}

	/**
	 * Returns a wrapper Boolean. Unboxing it into a boolean throws NullPointerException if the
	 * stored value is null.
	 */
	public Boolean isInRange()
	{
		return get(IS_IN_RANGE);
	}

	public DormeTorDevice setIsInRange(Boolean isInRange)
	{
		set(IS_IN_RANGE, isInRange);
		return this;
	}

	public String getAddress()
	{
		return get(ADDRESS);
	}

	public DormeTorDevice setAddress(String address)
	{
		set(ADDRESS, address);
		return this;
	}

	public Boolean isAdmin()
	{
		return get(ADMIN);
	}

	public DormeTorDevice setIsAdmin(Boolean isAdmin)
	{
		set(ADMIN, isAdmin);
		return this;
	}

	public String getDeviceId()
	{
		return get(DEVICE_ID);
	}

	public DormeTorDevice setDeviceId(String deviceId)
	{
		set(DEVICE_ID, deviceId);
		return this;
	}

	public String getKey()
	{
		return get(KEY);
	}

	public DormeTorDevice setKey(String key)
	{
		set(KEY, key);
		return this;
	}

	public String getMacAddress()
	{
		return get(MAC_ADDRESS);
	}

	public DormeTorDevice setMacAddress(String macAddress)
	{
		set(MAC_ADDRESS, macAddress);
		return this;
	}

	public String getModel()
	{
		return get(MODEL);
	}

	public DormeTorDevice setModel(String model)
	{
		set(MODEL, model);
		return this;
	}

	public String getName1()
	{
		return get(NAME_1);
	}

	public DormeTorDevice setName1(String name1)
	{
		set(NAME_1, name1);
		return this;
	}

	public String getName2()
	{
		return get(NAME_2);
	}

	public DormeTorDevice setName2(String name2)
	{
		set(NAME_2, name2);
		return this;
	}

	public String getCustomName1()
	{
		return get(CUSTOM_NAME_1);
	}

	public DormeTorDevice setCustomName1(String customName1)
	{
		set(CUSTOM_NAME_1, customName1);
		return this;
	}

	public String getCustomName2()
	{
		return get(CUSTOM_NAME_2);
	}

	public DormeTorDevice setCustomName2(String customName2)
	{
		set(CUSTOM_NAME_2, customName2);
		return this;
	}

	public Boolean isOutput1()
	{
		return get(OUTPUT_1);
	}

	public DormeTorDevice setIsOutput1(Boolean isOutput1)
	{
		set(OUTPUT_1, isOutput1);
		return this;
	}

	public Boolean isOutput2()
	{
		return get(OUTPUT_2);
	}

	public DormeTorDevice setIsOutput2(Boolean isOutput2)
	{
		set(OUTPUT_2, isOutput2);
		return this;
	}

	public String getRelay1()
	{
		return get(RELAY_1);
	}

	public DormeTorDevice setRelay1(String relay1)
	{
		set(RELAY_1, relay1);
		return this;
	}

	public String getRelay2()
	{
		return get(RELAY_2);
	}

	public DormeTorDevice setRelay2(String relay2)
	{
		set(RELAY_2, relay2);
		return this;
	}

	public String getLastOpen()
	{
		return get(LAST_OPEN);
	}

	public DormeTorDevice setLastOpen(String lastOpen)
	{
		set(LAST_OPEN, lastOpen);
		return this;
	}

	public String getLastOpen2()
	{
		return get(LAST_OPEN_2);
	}

	public DormeTorDevice setLastOpen2(String lastOpen2)
	{
		set(LAST_OPEN_2, lastOpen2);
		return this;
	}

	/**
	 * Returns a wrapper Integer. Unboxing a null result into an int throws NullPointerException.
	 */
	public Integer getWidgetId()
	{
		return get(WIDGET_ID);
	}

	public DormeTorDevice setWidgetId(Integer widgetId)
	{
		set(WIDGET_ID, widgetId);
		return this;
	}

	public Integer getWidgetId2()
	{
		return get(WIDGET_ID_2);
	}

	public DormeTorDevice setWidgetId2(Integer widgetId2)
	{
		set(WIDGET_ID_2, widgetId2);
		return this;
	}

	/**
	 * One of six Boolean columns that defaultValues sets to false, matching their "DEFAULT 0"
	 * definitions.
	 */
	public Boolean isOutput1LatchStatus()
	{
		return get(OUTPUT_1_LATCH_STATUS);
	}

	public DormeTorDevice setIsOutput1LatchStatus(Boolean isOutput1LatchStatus)
	{
		set(OUTPUT_1_LATCH_STATUS, isOutput1LatchStatus);
		return this;
	}

	public Boolean isOutput2LatchStatus()
	{
		return get(OUTPUT_2_LATCH_STATUS);
	}

	public DormeTorDevice setIsOutput2LatchStatus(Boolean isOutput2LatchStatus)
	{
		set(OUTPUT_2_LATCH_STATUS, isOutput2LatchStatus);
		return this;
	}

	public Boolean isOutput1Latch()
	{
		return get(OUTPUT_1_LATCH);
	}

	public DormeTorDevice setIsOutput1Latch(Boolean isOutput1Latch)
	{
		set(OUTPUT_1_LATCH, isOutput1Latch);
		return this;
	}

	public Boolean isOutput2Latch()
	{
		return get(OUTPUT_2_LATCH);
	}

	public DormeTorDevice setIsOutput2Latch(Boolean isOutput2Latch)
	{
		set(OUTPUT_2_LATCH, isOutput2Latch);
		return this;
	}

	public Boolean isOutput1Disabled()
	{
		return get(OUTPUT_1_DISABLED);
	}

	public DormeTorDevice setIsOutput1Disabled(Boolean isOutput1Disabled)
	{
		set(OUTPUT_1_DISABLED, isOutput1Disabled);
		return this;
	}

	public Boolean isOutput2Disabled()
	{
		return get(OUTPUT_2_DISABLED);
	}

	public DormeTorDevice setIsOutput2Disabled(Boolean isOutput2Disabled)
	{
		set(OUTPUT_2_DISABLED, isOutput2Disabled);
		return this;
	}

	public String getOutput1Icon()
	{
		return get(OUTPUT_1_ICON);
	}

	public DormeTorDevice setOutput1Icon(String output1Icon)
	{
		set(OUTPUT_1_ICON, output1Icon);
		return this;
	}

	public String getOutput1Color()
	{
		return get(OUTPUT_1_COLOR);
	}

	public DormeTorDevice setOutput1Color(String output1Color)
	{
		set(OUTPUT_1_COLOR, output1Color);
		return this;
	}

	public String getOutput2Icon()
	{
		return get(OUTPUT_2_ICON);
	}

	public DormeTorDevice setOutput2Icon(String output2Icon)
	{
		set(OUTPUT_2_ICON, output2Icon);
		return this;
	}

	public String getOutput2Color()
	{
		return get(OUTPUT_2_COLOR);
	}

	public DormeTorDevice setOutput2Color(String output2Color)
	{
		set(OUTPUT_2_COLOR, output2Color);
		return this;
	}

	/**
	 * GATE_INDEX has no definition string, so defaultValues holds no entry for it.
	 */
	public Integer getGateIndex()
	{
		return get(GATE_INDEX);
	}

	public DormeTorDevice setGateIndex(Integer gateIndex)
	{
		set(GATE_INDEX, gateIndex);
		return this;
	}

	public String getValidUntil()
	{
		return get(VALID_UNTIL);
	}

	public DormeTorDevice setValidUntil(String validUntil)
	{
		set(VALID_UNTIL, validUntil);
		return this;
	}

	public Boolean isNotifications()
	{
		return get(NOTIFICATIONS);
	}

	public DormeTorDevice setIsNotifications(Boolean isNotifications)
	{
		set(NOTIFICATIONS, isNotifications);
		return this;
	}

	public String getDisplayName()
	{
		return get(DISPLAY_NAME);
	}

	public DormeTorDevice setDisplayName(String displayName)
	{
		set(DISPLAY_NAME, displayName);
		return this;
	}

	public String getCallGroupId()
	{
		return get(CALL_GROUP_ID);
	}

	public DormeTorDevice setCallGroupId(String callGroupId)
	{
		set(CALL_GROUP_ID, callGroupId);
		return this;
	}

	/**
	 * CALL_ORDER, like GATE_INDEX and the two widget ids, has no DEFAULT clause and no
	 * defaultValues entry.
	 */
	public Integer getCallOrder()
	{
		return get(CALL_ORDER);
	}

	public DormeTorDevice setCallOrder(Integer callOrder)
	{
		set(CALL_ORDER, callOrder);
		return this;
	}

	public Boolean isGoogleAssistantActive()
	{
		return get(GOOGLE_ASSISTANT_ACTIVE);
	}

	public DormeTorDevice setIsGoogleAssistantActive(Boolean isGoogleAssistantActive)
	{
		set(GOOGLE_ASSISTANT_ACTIVE, isGoogleAssistantActive);
		return this;
	}

	public String getOutput1GoogleAssistantChallenge()
	{
		return get(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE);
	}

	public DormeTorDevice setOutput1GoogleAssistantChallenge(String output1GoogleAssistantChallenge)
	{
		set(OUTPUT_1_GOOGLE_ASSISTANT_CHALLENGE, output1GoogleAssistantChallenge);
		return this;
	}

	public String getOutput2GoogleAssistantChallenge()
	{
		return get(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE);
	}

	public DormeTorDevice setOutput2GoogleAssistantChallenge(String output2GoogleAssistantChallenge)
	{
		set(OUTPUT_2_GOOGLE_ASSISTANT_CHALLENGE, output2GoogleAssistantChallenge);
		return this;
	}

	/**
	 * AUTO_OPEN is the last entry in PROPERTIES.
	 */
	public Boolean isAutoOpen()
	{
		return get(AUTO_OPEN);
	}

	public DormeTorDevice setIsAutoOpen(Boolean isAutoOpen)
	{
		set(AUTO_OPEN, isAutoOpen);
		return this;
	}

	/**
	 * Narrows the inherited clone result with a cast so callers get a DormeTorDevice back.
	 */
	@Override
	public DormeTorDevice clone()
	{
		return (DormeTorDevice) super.clone();
	}

	/**
	 * Returns the same ID constant that the first static block stored in TABLE.m.
	 */
	@Override
	public p_2.c_2 getRowIdProperty()
	{
		return ID;
	}

	/**
	 * Returns the shared static storage built once at class load, not a copy. A change made
	 * through the returned reference is seen by every later caller.
	 */
	@Override
	public k_2 getDefaultValues()
	{
		return defaultValues;
	}
}
