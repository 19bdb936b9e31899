/*
 * Stand-in for SquiDB's com.yahoo.squidb.json.JSONMapper (SquiDB is not served by any Maven
 * registry), written from the app's callers: the interface the app's GsonMapper implements.
 */
package com.yahoo.squidb.json;

import java.lang.reflect.Type;

/** Turns JSON property values into text and back. */
public interface JSONMapper {

    String toJSON(Object toSerialize, Type inputType) throws Exception;

    <T> T fromJSON(String jsonString, Type outputType) throws Exception;
}
