package com.dormetor.app.data.types;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.data.ValuesStorage;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Property.BooleanProperty;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Table;
import com.yahoo.squidb.sql.TableModelName;

import java.util.Map;

/**
 * Database model for the "bguser" table. Each row holds one user id with its device id, flags,
 * name and image.
 */
public class DormeTorUser extends TableModel {

/**
 * The list of Properties for this model class, filled in once all properties exist.
 */
	@SuppressWarnings("hiding")
	public static final Property<?>[] PROPERTIES = new Property<?>[11];

/**
 * The table definition.
 */
	@SuppressWarnings("hiding")
public static final Table TABLE = new Table(DormeTorUser.class, PROPERTIES, "bguser", null);

/**
 * The table model name
 */
	@SuppressWarnings("hiding")
	public static final TableModelName TABLE_MODEL_NAME = new TableModelName(DormeTorUser.class, TABLE.getName());

/**
 * _id property
 */
	@SuppressWarnings("hiding")
	public static final LongProperty ID = new LongProperty(TABLE_MODEL_NAME, "_id", "PRIMARY KEY AUTOINCREMENT");

/**
 * deviceId property
 */
	@SuppressWarnings("hiding")
	public static final StringProperty DEVICE_ID = new StringProperty(TABLE_MODEL_NAME, "deviceId");

/**
 * admin property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty ADMIN = new BooleanProperty(TABLE_MODEL_NAME, "admin");

/**
 * userId property
 */
	@SuppressWarnings("hiding")
	public static final StringProperty USER_ID = new StringProperty(TABLE_MODEL_NAME, "userId");

/**
 * output1 property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty OUTPUT_1 = new BooleanProperty(TABLE_MODEL_NAME, "output1");

/**
 * output2 property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty OUTPUT_2 = new BooleanProperty(TABLE_MODEL_NAME, "output2");

/**
 * name property
 */
	@SuppressWarnings("hiding")
	public static final StringProperty NAME = new StringProperty(TABLE_MODEL_NAME, "name");

/**
 * image property
 */
	@SuppressWarnings("hiding")
	public static final StringProperty IMAGE = new StringProperty(TABLE_MODEL_NAME, "image");

/**
 * dialToOpen property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty DIAL_TO_OPEN = new BooleanProperty(TABLE_MODEL_NAME, "dialToOpen");

/**
 * output1Latch property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty OUTPUT_1_LATCH = new BooleanProperty(TABLE_MODEL_NAME, "output1Latch", "DEFAULT 0");

/**
 * output2Latch property
 */
	@SuppressWarnings("hiding")
	public static final BooleanProperty OUTPUT_2_LATCH = new BooleanProperty(TABLE_MODEL_NAME, "output2Latch", "DEFAULT 0");

static {
	// PROPERTIES is created empty and TABLE keeps a reference to it, so this block fills it in
	// place. The array size of 11 must match the number of columns assigned here.
	TABLE.setRowIdProperty(ID);
	PROPERTIES[0] = ID;
	PROPERTIES[1] = DEVICE_ID;
	PROPERTIES[2] = ADMIN;
	PROPERTIES[3] = USER_ID;
	PROPERTIES[4] = OUTPUT_1;
	PROPERTIES[5] = OUTPUT_2;
	PROPERTIES[6] = NAME;
	PROPERTIES[7] = IMAGE;
	PROPERTIES[8] = DIAL_TO_OPEN;
	PROPERTIES[9] = OUTPUT_1_LATCH;
	PROPERTIES[10] = OUTPUT_2_LATCH;
}

/**
 * Returns the {@link #ID} property.
 */
@Override
public LongProperty getRowIdProperty() {
	// ID is the row id column, so getId and setId below go through getRowId and setRowId.
	return ID;
}

/**
 * Default constructor.  Creates an empty DormeTorUser instance.
 *
 * @see TableModel#TableModel()
 */
public DormeTorUser() {
	super();
}

/**
 * Constructor that reads values from the provided cursor.  Assumes the cursor is pointing to a valid row.
 *
 * @param cursor a cursor whose row contains values for DormeTorUser.
 */
public DormeTorUser(SquidCursor<DormeTorUser> cursor) {
	this();
	readPropertiesFromCursor(cursor);
}

/**
 * Constructor that copies all properties from the provided map.
 *
 * @param values a map of values
 *
 */
public DormeTorUser(Map<String, Object> values) {
	// Same as the two-argument form with every column in PROPERTIES.
	this(values, PROPERTIES);
}

/**
 * Constructor that copies values from the provided map.
 *
 * @param values a map of values
 * @param properties properties to copy values from the map.
 */
public DormeTorUser(Map<String, Object> values, Property<?>... properties) {
	this();
	// Only the listed properties are copied from the map.
	readPropertiesFromMap(values, properties);
}

/**
 * Returns a copy of this instance.
 *
 * @see Object#clone()
 */
@Override
public DormeTorUser clone() {
	// Copy made through TableModel.clone, cast back to DormeTorUser.
	return (DormeTorUser) super.clone();
}

/**
 * Convenience getter for getting the value from the ID property
 *
 * @see #getRowId()
 */
public long getId() {
	return getRowId();
}

/**
 * Convenience setter for the rowId.
 *
 * @see #setRowId(long)
 */
public DormeTorUser setId(long id) {
	return setRowId(id);
}

/**
 * Convenience getter for getting the value from the DEVICE_ID property
 *
 */
public String getDeviceId() {
	return get(DEVICE_ID);
}

/**
 * Convenience setter for the deviceId property
 *
 */
public DormeTorUser setDeviceId(String deviceId) {
	set(DEVICE_ID, deviceId);
	// Each setter returns this so calls can be chained.
	return this;
}

/**
 * Convenience getter for getting the value from the ADMIN property
 *
 */
public Boolean isAdmin() {
	// Unlike the latch flags, this column has no default value, so the Boolean may be null.
	// Callers such as the adapter check for that.
	return get(ADMIN);
}

/**
 * Convenience setter for the admin property
 *
 */
public DormeTorUser setIsAdmin(Boolean isAdmin) {
	set(ADMIN, isAdmin);
	return this;
}

/**
 * Convenience getter for getting the value from the USER_ID property
 *
 */
public String getUserId() {
	return get(USER_ID);
}

/**
 * Convenience setter for the userId property
 *
 */
public DormeTorUser setUserId(String userId) {
	set(USER_ID, userId);
	return this;
}

/**
 * Convenience getter for getting the value from the OUTPUT_1 property
 *
 */
public Boolean isOutput1() {
	return get(OUTPUT_1);
}

/**
 * Convenience setter for the output1 property
 *
 */
public DormeTorUser setIsOutput1(Boolean isOutput1) {
	set(OUTPUT_1, isOutput1);
	return this;
}

/**
 * Convenience getter for getting the value from the OUTPUT_2 property
 *
 */
public Boolean isOutput2() {
	return get(OUTPUT_2);
}

/**
 * Convenience setter for the output2 property
 *
 */
public DormeTorUser setIsOutput2(Boolean isOutput2) {
	set(OUTPUT_2, isOutput2);
	return this;
}

/**
 * Convenience getter for getting the value from the NAME property
 *
 */
public String getName() {
	return get(NAME);
}

/**
 * Convenience setter for the name property
 *
 */
public DormeTorUser setName(String name) {
	set(NAME, name);
	return this;
}

/**
 * Convenience getter for getting the value from the IMAGE property
 *
 */
public String getImage() {
	return get(IMAGE);
}

/**
 * Convenience setter for the image property
 *
 */
public DormeTorUser setImage(String image) {
	set(IMAGE, image);
	return this;
}

/**
 * Convenience getter for getting the value from the DIAL_TO_OPEN property
 *
 */
public Boolean isDialToOpen() {
	return get(DIAL_TO_OPEN);
}

/**
 * Convenience setter for the dialToOpen property
 *
 */
public DormeTorUser setIsDialToOpen(Boolean isDialToOpen) {
	set(DIAL_TO_OPEN, isDialToOpen);
	return this;
}

/**
 * Convenience getter for getting the value from the OUTPUT_1_LATCH property
 *
 */
public Boolean isOutput1Latch() {
	return get(OUTPUT_1_LATCH);
}

/**
 * Convenience setter for the output1Latch property
 *
 */
public DormeTorUser setIsOutput1Latch(Boolean isOutput1Latch) {
	set(OUTPUT_1_LATCH, isOutput1Latch);
	return this;
}

/**
 * Convenience getter for getting the value from the OUTPUT_2_LATCH property
 *
 */
public Boolean isOutput2Latch() {
	return get(OUTPUT_2_LATCH);
}

/**
 * Convenience setter for the output2Latch property
 *
 */
public DormeTorUser setIsOutput2Latch(Boolean isOutput2Latch) {
	set(OUTPUT_2_LATCH, isOutput2Latch);
	return this;
}

/**
 * Convenience setter for the row id.
 *
 * @see #ID
 */
public DormeTorUser setRowId(long rowId) {
	// Overridden only to return DormeTorUser so the setter chains with the others.
	super.setRowId(rowId);
	return this;
}

/**
 * One storage shared by all instances, filled once in the static block below.
 */
protected static final ValuesStorage defaultValues;
/**
 * Consulted for values not set on or read into an instance. Only the two latch flags have entries.
 */
@Override
public ValuesStorage getDefaultValues() {
	return defaultValues;
}
static {
	// set up defaults for this table model only
	defaultValues = new DormeTorUser().newValuesStorage();

	// Matches the columns' "DEFAULT 0", so an instance that never set a latch reads false, as a
	// stored row would.
	defaultValues.put(OUTPUT_1_LATCH.getName(), false);

	defaultValues.put(OUTPUT_2_LATCH.getName(), false);
}


}
