/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.AbstractModel (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.data;

import com.yahoo.squidb.sql.Property;

import java.util.Map;

/**
 * A row's values in three layers, read in this order: values set since the last save, values read
 * from or saved to the database, and the model's defaults.
 */
public abstract class AbstractModel implements Cloneable {

    ValuesStorage setValues;
    ValuesStorage values;

    public abstract ValuesStorage getDefaultValues();

    protected ValuesStorage newValuesStorage() {
        return new ValuesStorage();
    }

    /** @throws UnsupportedOperationException when no layer holds the property */
    @SuppressWarnings("unchecked")
    public <TYPE> TYPE get(Property<TYPE> property) {
        String name = property.getName();
        if (setValues != null && setValues.values.containsKey(name)) {
            return (TYPE) setValues.values.get(name);
        } else if (values != null && values.values.containsKey(name)) {
            return (TYPE) values.values.get(name);
        } else if (getDefaultValues().values.containsKey(name)) {
            return (TYPE) getDefaultValues().values.get(name);
        }
        throw new UnsupportedOperationException(name + " not read from database.");
    }

    /**
     * A value equal to the one read from the database is not recorded as a change, unless the
     * property was already changed since the last save.
     */
    public <TYPE> void set(Property<TYPE> property, TYPE value) {
        String name = property.getName();
        if (setValues == null) {
            setValues = newValuesStorage();
        }
        if (!setValues.values.containsKey(name) && values != null && values.values.containsKey(name)) {
            Object current = values.values.get(name);
            if (current == null ? value == null : current.equals(value)) {
                return;
            }
        }
        setValues.values.put(name, value);
    }

    protected void readPropertiesFromCursor(SquidCursor<?> cursor) {
        values = newValuesStorage();
        setValues = null;
        for (Property<?> property : cursor.fields) {
            if (cursor.getColumnIndex(property.getName()) >= 0) {
                values.values.put(property.getName(), cursor.get(property));
            }
        }
    }

    protected void readPropertiesFromMap(Map<String, Object> map, Property<?>... properties) {
        if (map == null) {
            return;
        }
        values = newValuesStorage();
        setValues = null;
        for (Property<?> property : properties) {
            if (map.containsKey(property.getName())) {
                values.values.put(property.getName(), map.get(property.getName()));
            }
        }
    }

    /** The values set since the last save move to the saved layer. */
    void markSaved() {
        if (values == null) {
            values = newValuesStorage();
        }
        if (setValues != null) {
            values.values.putAll(setValues.values);
            setValues = null;
        }
    }

    @Override
    public AbstractModel clone() {
        try {
            AbstractModel copy = (AbstractModel) super.clone();
            copy.setValues = copyOf(setValues);
            copy.values = copyOf(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private ValuesStorage copyOf(ValuesStorage storage) {
        if (storage == null) {
            return null;
        }
        ValuesStorage copy = newValuesStorage();
        copy.values.putAll(storage.values);
        return copy;
    }
}
