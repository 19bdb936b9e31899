/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Query (SquiDB is not served by any Maven registry),
 * written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

import java.util.ArrayList;
import java.util.List;

/** A SELECT on one table. Selecting no fields selects every column. */
public class Query {

    private final Field<?>[] fields;
    private SqlTable<?> table;
    private Criterion where;
    private final List<Order> orders = new ArrayList<>();

    private Query(Field<?>[] fields) {
        this.fields = fields;
    }

    public static Query select(Field<?>... fields) {
        return new Query(fields);
    }

    public Query from(SqlTable<?> table) {
        this.table = table;
        return this;
    }

    /** Further calls are joined to the earlier criterion with AND. */
    public Query where(Criterion criterion) {
        where = where == null ? criterion : where.and(criterion);
        return this;
    }

    public Query orderBy(Order... terms) {
        for (Order term : terms) {
            orders.add(term);
        }
        return this;
    }

    /**
     * Used by the stand-in's SquidDatabase: the SELECT text, reading from defaultTable when no
     * from() was given; the values to bind are added to argsOut.
     */
    public String compile(SqlTable<?> defaultTable, List<Object> argsOut) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (fields.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < fields.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(fields[i].getName());
            }
        }
        sql.append(" FROM ").append((table != null ? table : defaultTable).getName());
        if (where != null) {
            sql.append(" WHERE ").append(where.compile(argsOut));
        }
        for (int i = 0; i < orders.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(orders.get(i).sql);
        }
        return sql.toString();
    }
}
