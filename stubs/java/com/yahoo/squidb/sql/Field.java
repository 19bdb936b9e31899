/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Field (SquiDB is not served by any Maven registry),
 * written from the app's callers: only the members the app calls. Values are always bound as
 * statement parameters.
 */
package com.yahoo.squidb.sql;

import java.util.Collections;

/** A named column that criteria are built on. */
public class Field<TYPE> {

    private final String name;

    protected Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** {@code name = value}; a null value gives {@code name IS NULL}. */
    public Criterion eq(Object value) {
        if (value == null) {
            return new Criterion(name + " IS NULL", Collections.emptyList());
        }
        return new Criterion(name + " = ?", Collections.singletonList(value));
    }

    /** {@code name <> value}; a null value gives {@code name IS NOT NULL}. */
    public Criterion neq(Object value) {
        if (value == null) {
            return new Criterion(name + " IS NOT NULL", Collections.emptyList());
        }
        return new Criterion(name + " <> ?", Collections.singletonList(value));
    }

    public Criterion like(Object pattern) {
        return new Criterion(name + " LIKE ?", Collections.singletonList(pattern));
    }

    public Criterion notLike(Object pattern) {
        return new Criterion(name + " NOT LIKE ?", Collections.singletonList(pattern));
    }
}
