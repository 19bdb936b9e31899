/*
 * Stand-in for SquiDB's com.yahoo.squidb.json.JSONProperty (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the constructor the app calls.
 */
package com.yahoo.squidb.json;

import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.TableModelName;

/** A TEXT column holding a value of type T as JSON; read and written through JSONPropertySupport. */
public class JSONProperty<T> extends Property<String> {

    public JSONProperty(TableModelName tableModelName, String name) {
        super(tableModelName, name, null);
    }
}
