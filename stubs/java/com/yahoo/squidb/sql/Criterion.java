/*
 * Stand-in for SquiDB's com.yahoo.squidb.sql.Criterion (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A WHERE condition: SQL text with "?" placeholders and the values bound to them, in order. */
public class Criterion {

    private final String sql;
    private final List<Object> args;

    Criterion(String sql, List<Object> args) {
        this.sql = sql;
        this.args = args;
    }

    public static Criterion not(Criterion criterion) {
        return new Criterion("NOT (" + criterion.sql + ")", criterion.args);
    }

    public Criterion and(Criterion other) {
        return join(" AND ", other);
    }

    public Criterion or(Criterion other) {
        return join(" OR ", other);
    }

    private Criterion join(String operator, Criterion other) {
        List<Object> joined = new ArrayList<>(args);
        joined.addAll(other.args);
        return new Criterion("(" + sql + operator + other.sql + ")", Collections.unmodifiableList(joined));
    }

    /** Used by the stand-in's SquidDatabase: returns the SQL text and adds its values to argsOut. */
    public String compile(List<Object> argsOut) {
        argsOut.addAll(args);
        return sql;
    }
}
