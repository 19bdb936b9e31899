/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Property (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

/**
 * A column of a model's table. The column definition is the SQL text after the column's type,
 * e.g. "PRIMARY KEY AUTOINCREMENT" or "DEFAULT ''".
 */
public abstract class Property<TYPE> extends Field<TYPE> {

    private final String columnDefinition;

    protected Property(TableModelName tableModelName, String name, String columnDefinition) {
        super(name);
        this.columnDefinition = columnDefinition;
    }

    /** Used by the stand-in's SquidDatabase to create and alter the table. */
    public String getColumnDefinition() {
        return columnDefinition;
    }

    /** Stored as INTEGER 0 or 1. */
    public static class BooleanProperty extends Property<Boolean> {

        public BooleanProperty(TableModelName tableModelName, String name) {
            super(tableModelName, name, null);
        }

        /** {@code name <> 0}: a NULL value does not match. */
        public Criterion isTrue() {
            return neq(0);
        }
    }

    public static class IntegerProperty extends Property<Integer> {

        public IntegerProperty(TableModelName tableModelName, String name) {
            super(tableModelName, name, null);
        }
    }

    public static class LongProperty extends Property<Long> {

        public LongProperty(TableModelName tableModelName, String name, String columnDefinition) {
            super(tableModelName, name, columnDefinition);
        }
    }

    public static class StringProperty extends Property<String> {

        public StringProperty(TableModelName tableModelName, String name) {
            this(tableModelName, name, null);
        }

        public StringProperty(TableModelName tableModelName, String name, String columnDefinition) {
            super(tableModelName, name, columnDefinition);
        }
    }
}
