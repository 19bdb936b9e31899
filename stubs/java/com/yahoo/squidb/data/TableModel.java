/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.TableModel (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.data;

import com.yahoo.squidb.sql.Property;

/** A model stored in a table with a row id; row id 0 means not saved yet. */
public abstract class TableModel extends AbstractModel {

    static final long NO_ID = 0;

    public abstract Property.LongProperty getRowIdProperty();

    public long getRowId() {
        String name = getRowIdProperty().getName();
        Object id = null;
        if (setValues != null && setValues.values.containsKey(name)) {
            id = setValues.values.get(name);
        } else if (values != null && values.values.containsKey(name)) {
            id = values.values.get(name);
        }
        return id == null ? NO_ID : (Long) id;
    }

    public TableModel setRowId(long rowId) {
        if (rowId == NO_ID) {
            if (setValues != null) {
                setValues.values.remove(getRowIdProperty().getName());
            }
            if (values != null) {
                values.values.remove(getRowIdProperty().getName());
            }
        } else {
            set(getRowIdProperty(), rowId);
        }
        return this;
    }

    public long getId() {
        return getRowId();
    }

    public TableModel setId(long id) {
        return setRowId(id);
    }
}
