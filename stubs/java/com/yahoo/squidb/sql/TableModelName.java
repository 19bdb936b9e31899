/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.TableModelName (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

import com.yahoo.squidb.data.AbstractModel;

/** The model class and table name that a model's properties belong to. */
public class TableModelName {

    private final Class<? extends AbstractModel> modelClass;
    private final String tableName;

    public TableModelName(Class<? extends AbstractModel> modelClass, String tableName) {
        this.modelClass = modelClass;
        this.tableName = tableName;
    }
}
