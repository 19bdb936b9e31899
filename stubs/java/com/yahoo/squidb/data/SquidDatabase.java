/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.SquidDatabase (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls, doing the work on
 * android.database.sqlite. Every value goes into the SQL as a bound parameter.
 */
package com.yahoo.squidb.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.sql.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database of model tables. Subclasses name it, give its version and tables, migrate it in
 * onUpgrade and supply the open helper. It is opened on first use. recreate() called from
 * onUpgrade ends the migration, and the database file is then deleted and created again.
 */
public abstract class SquidDatabase {

    private static final String TAG = "squidb";

    private ISQLiteOpenHelper openHelper;
    private SQLiteDatabase database;
    private boolean isInMigration;
    private Map<Class<?>, Table> tableMap;
    private final List<SimpleDataChangedNotifier> notifiers = new ArrayList<>();
    private boolean dataChangedNotificationsEnabled = true;

    public abstract String getName();

    public abstract int getVersion();

    protected abstract Table[] getTables();

    protected abstract boolean onUpgrade(ISQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract ISQLiteOpenHelper createOpenHelper(String databaseName,
            OpenHelperDelegate delegate, int version);

    protected void onError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    /** What the open helper calls back when it creates or upgrades the database file. */
    public final class OpenHelperDelegate {

        private OpenHelperDelegate() {
        }

        /**
         * Only the tables from getTables() are created here; SquiDB's own onCreate also creates
         * the views and indexes the database declares.
         */
        public void onCreate(ISQLiteDatabase db) {
            SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) db.getWrappedObject();
            for (Table table : getTables()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getName()).append(" (");
                Property<?>[] properties = table.getProperties();
                for (int i = 0; i < properties.length; i++) {
                    sql.append(i == 0 ? "" : ", ").append(columnSql(properties[i]));
                }
                sqLiteDatabase.execSQL(sql.append(')').toString());
            }
        }

        public void onUpgrade(ISQLiteDatabase db, int oldVersion, int newVersion) {
            boolean success;
            // The subclass's migration (tryAddColumn, ...) runs on the database being upgraded.
            database = (SQLiteDatabase) db.getWrappedObject();
            isInMigration = true;
            try {
                success = SquidDatabase.this.onUpgrade(db, oldVersion, newVersion);
            } finally {
                isInMigration = false;
                database = null;
            }
            if (!success) {
                throw new IllegalStateException("Failed to upgrade database from version " + oldVersion
                        + " to " + newVersion);
            }
        }
    }

    /** Thrown by recreate() during a migration; getDatabase() then recreates the file. */
    private static class RecreateDuringMigrationException extends RuntimeException {
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            if (openHelper == null) {
                openHelper = createOpenHelper(getName(), new OpenHelperDelegate(), getVersion());
            }
            try {
                database = (SQLiteDatabase) openHelper.openForWriting().getWrappedObject();
            } catch (RecreateDuringMigrationException recreate) {
                recreateLocked();
            }
        }
        return database;
    }

    public synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    public synchronized void close() {
        if (openHelper != null) {
            openHelper.close();
        }
        openHelper = null;
        database = null;
    }

    /** Deletes the database file and opens it again, empty, at the current version. */
    public synchronized void recreate() {
        if (isInMigration) {
            throw new RecreateDuringMigrationException();
        }
        recreateLocked();
    }

    private void recreateLocked() {
        ISQLiteOpenHelper helper = openHelper != null ? openHelper
                : createOpenHelper(getName(), new OpenHelperDelegate(), getVersion());
        helper.close();
        openHelper = null;
        database = null;
        helper.deleteDatabase();
        getDatabase();
    }

    /** ALTER TABLE ... ADD COLUMN for the property; false (and onError) when that fails. */
    protected synchronized boolean tryAddColumn(Property<?> property) {
        String sql = "ALTER TABLE " + tableOf(property).getName() + " ADD COLUMN " + columnSql(property);
        try {
            getDatabase().execSQL(sql);
            return true;
        } catch (SQLException e) {
            onError("Failed to add column: " + sql, e);
            return false;
        }
    }

    public synchronized <TYPE extends AbstractModel> SquidCursor<TYPE> query(Class<TYPE> modelClass, Query query) {
        Table table = getTable(modelClass);
        List<Object> args = new ArrayList<>();
        String sql = query.compile(table, args);
        Cursor cursor = getDatabase().rawQueryWithFactory((db, driver, editTable, sqLiteQuery) -> {
            bind(sqLiteQuery, args);
            return new SQLiteCursor(driver, editTable, sqLiteQuery);
        }, sql, null, null);
        return new SquidCursor<>(cursor, table.getProperties());
    }

    /** The row with this row id, or null. */
    public synchronized <TYPE extends TableModel> TYPE fetch(Class<TYPE> modelClass, long id) {
        SquidCursor<TYPE> cursor = query(modelClass, Query.select().where(getTable(modelClass).getRowIdProperty().eq(id)));
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            TYPE model = modelClass.getDeclaredConstructor().newInstance();
            model.readPropertiesFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + modelClass, e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a model without a row id (defaults, then its values) and gives it the new row id;
     * writes the changed values of a model with a row id to that row.
     */
    public synchronized boolean persist(TableModel item) {
        Table table = getTable(item.getClass());
        long rowId = item.getRowId();
        if (rowId == TableModel.NO_ID) {
            Map<String, Object> row = new LinkedHashMap<>(item.getDefaultValues().values);
            if (item.values != null) {
                row.putAll(item.values.values);
            }
            if (item.setValues != null) {
                row.putAll(item.setValues.values);
            }
            List<Object> args = new ArrayList<>(row.values());
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getName());
            if (row.isEmpty()) {
                sql.append(" DEFAULT VALUES");
            } else {
                sql.append(" (").append(String.join(", ", row.keySet())).append(") VALUES (");
                for (int i = 0; i < row.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                }
                sql.append(')');
            }
            SQLiteStatement statement = getDatabase().compileStatement(sql.toString());
            try {
                bind(statement, args);
                rowId = statement.executeInsert();
            } finally {
                statement.close();
            }
            if (rowId == -1) {
                return false;
            }
            item.setRowId(rowId);
        } else if (item.setValues == null || item.setValues.values.isEmpty()) {
            return true;
        } else if (updateRows(table, table.getRowIdProperty().eq(rowId), item.setValues) == 0) {
            return false;
        }
        item.markSaved();
        notifyDataChanged(table);
        return true;
    }

    /** Writes the template's set values to every row matching where; returns the row count. */
    public synchronized int update(Criterion where, TableModel template) {
        if (template.setValues == null || template.setValues.values.isEmpty()) {
            throw new IllegalArgumentException("Template has no values set to use for update");
        }
        Table table = getTable(template.getClass());
        int rows = updateRows(table, where, template.setValues);
        if (rows > 0) {
            notifyDataChanged(table);
        }
        return rows;
    }

    public synchronized int deleteWhere(Class<? extends TableModel> type, Criterion where) {
        Table table = getTable(type);
        List<Object> args = new ArrayList<>();
        int rows = executeUpdateDelete("DELETE FROM " + table.getName() + " WHERE " + where.compile(args), args);
        if (rows > 0) {
            notifyDataChanged(table);
        }
        return rows;
    }

    public synchronized void registerDataChangedNotifier(SimpleDataChangedNotifier notifier) {
        if (!notifiers.contains(notifier)) {
            notifiers.add(notifier);
        }
    }

    public synchronized void unregisterAllDataChangedNotifiers() {
        notifiers.clear();
    }

    public synchronized void setDataChangedNotificationsEnabled(boolean enabled) {
        dataChangedNotificationsEnabled = enabled;
    }

    private void notifyDataChanged(Table table) {
        if (!dataChangedNotificationsEnabled) {
            return;
        }
        for (SimpleDataChangedNotifier notifier : new ArrayList<>(notifiers)) {
            if (notifier.tables.isEmpty() || notifier.tables.contains(table)) {
                notifier.onDataChanged();
            }
        }
    }

    private int updateRows(Table table, Criterion where, ValuesStorage values) {
        List<Object> args = new ArrayList<>(values.values.values());
        StringBuilder sql = new StringBuilder("UPDATE ").append(table.getName()).append(" SET ");
        int i = 0;
        for (String column : values.values.keySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(column).append(" = ?");
        }
        sql.append(" WHERE ").append(where.compile(args));
        return executeUpdateDelete(sql.toString(), args);
    }

    private int executeUpdateDelete(String sql, List<Object> args) {
        SQLiteStatement statement = getDatabase().compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }

    /**
     * Column types here are only INTEGER (for boolean, integer and long properties) or TEXT (for
     * every other property); SquiDB itself declares double properties as REAL and blob properties
     * as BLOB.
     */
    private static String columnSql(Property<?> property) {
        boolean integer = property instanceof Property.BooleanProperty
                || property instanceof Property.IntegerProperty
                || property instanceof Property.LongProperty;
        String definition = property.getColumnDefinition();
        return property.getName() + (integer ? " INTEGER" : " TEXT") + (definition == null ? "" : " " + definition);
    }

    private synchronized Table getTable(Class<?> modelClass) {
        if (tableMap == null) {
            tableMap = new HashMap<>();
            for (Table table : getTables()) {
                tableMap.put(table.getModelClass(), table);
            }
        }
        Table table = tableMap.get(modelClass);
        if (table == null) {
            throw new IllegalArgumentException("No table for " + modelClass + " in " + getName());
        }
        return table;
    }

    private Table tableOf(Property<?> property) {
        for (Table table : getTables()) {
            for (Property<?> candidate : table.getProperties()) {
                if (candidate == property) {
                    return table;
                }
            }
        }
        throw new IllegalArgumentException("No table has the property " + property.getName());
    }
}
