/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Order (SquiDB is not served by any Maven registry),
 * written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

/** One ORDER BY term. */
public class Order {

    final String sql;

    private Order(String sql) {
        this.sql = sql;
    }

    public static Order asc(Field<?> field) {
        return new Order(field.getName() + " ASC");
    }

    public static Order desc(Field<?> field) {
        return new Order(field.getName() + " DESC");
    }
}
