/*
 * Stand-in for SquiDB's com.yahoo.squidb.json.JSONPropertySupport (SquiDB is not served by any
 * Maven registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.json;

import android.util.Log;

import com.yahoo.squidb.data.AbstractModel;

import java.lang.reflect.Type;

/** Reads and writes JSON properties of a model with the mapper set by setJSONMapper. */
public class JSONPropertySupport {

    private static final String TAG = "squidb-json";

    private static JSONMapper mapper;

    public static void setJSONMapper(JSONMapper jsonMapper) {
        mapper = jsonMapper;
    }

    /** The property's value parsed as javaType; null when it holds no value or can't be parsed. */
    public static <T> T getValueFromJSON(AbstractModel model, JSONProperty<T> property, Type javaType) {
        String json;
        try {
            json = model.get(property);
        } catch (UnsupportedOperationException notRead) {
            return null;
        }
        if (json == null) {
            return null;
        }
        try {
            return mapper().fromJSON(json, javaType);
        } catch (Exception e) {
            Log.w(TAG, "Error deserializing JSON string: " + json, e);
            return null;
        }
    }

    /** Stores the value as JSON text (null as SQL NULL); false when it can't be serialized. */
    public static <T> boolean setValueAsJSON(AbstractModel model, JSONProperty<T> property, T data, Type javaType) {
        try {
            model.set(property, data == null ? null : mapper().toJSON(data, javaType));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Error serializing object to JSON string: " + data, e);
            return false;
        }
    }

    private static JSONMapper mapper() {
        if (mapper == null) {
            throw new IllegalStateException("JSONPropertySupport needs a JSONMapper: call setJSONMapper first");
        }
        return mapper;
    }
}
