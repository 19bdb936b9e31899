/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.ValuesStorage (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.data;

import java.util.HashMap;
import java.util.Map;

/** Column name to value; a key may map to null. */
public class ValuesStorage {

    final Map<String, Object> values = new HashMap<>();

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
