/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Table (SquiDB is not served by any Maven registry),
 * written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

import com.yahoo.squidb.data.TableModel;

/** A table of one model class. The properties array is kept, not copied: models fill it later. */
public class Table extends SqlTable<TableModel> {

    private final Class<? extends TableModel> modelClass;
    private final Property<?>[] properties;
    private Property.LongProperty rowIdProperty;

    public Table(Class<? extends TableModel> modelClass, Property<?>[] properties, String name,
            String databaseName) {
        super(name);
        this.modelClass = modelClass;
        this.properties = properties;
    }

    public Class<? extends TableModel> getModelClass() {
        return modelClass;
    }

    public Property<?>[] getProperties() {
        return properties;
    }

    public Property.LongProperty getRowIdProperty() {
        return rowIdProperty;
    }

    public void setRowIdProperty(Property.LongProperty rowIdProperty) {
        if (this.rowIdProperty != null) {
            throw new UnsupportedOperationException("Can't call setRowIdProperty on a Table more than once");
        }
        this.rowIdProperty = rowIdProperty;
    }
}
