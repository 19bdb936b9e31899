/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.SimpleDataChangedNotifier (SquiDB is not served by
 * any Maven registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.data;

import com.yahoo.squidb.sql.SqlTable;

import java.util.Arrays;
import java.util.List;

/**
 * Told once after each write that changed rows of one of its tables (of any table when built
 * with none), once registered with SquidDatabase.registerDataChangedNotifier.
 */
public abstract class SimpleDataChangedNotifier {

    final List<SqlTable<?>> tables;

    public SimpleDataChangedNotifier(SqlTable<?>... tables) {
        this.tables = Arrays.asList(tables);
    }

    protected abstract void onDataChanged();
}
