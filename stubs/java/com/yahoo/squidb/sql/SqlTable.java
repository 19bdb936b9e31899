/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.SqlTable (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

import com.yahoo.squidb.data.AbstractModel;

/** Something rows are read from; data-change notifiers are registered per table. */
public abstract class SqlTable<T extends AbstractModel> {

    private final String name;

    protected SqlTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
