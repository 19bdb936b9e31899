/*
 * Adapts SquiDB's JSONMapper to one shared Gson instance configured to serialize nulls, so SquiDB
 * converts JSON values through Gson.
 */
package com.dormetor.app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.JsonIOException;

import com.yahoo.squidb.json.JSONMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;

public class GsonMapper implements JSONMapper {

    private static final Gson GSON;

    static {
        GsonBuilder builder = new GsonBuilder();
        // Null fields are written as explicit JSON nulls instead of being omitted.
        builder.serializeNulls();
        GSON = builder.create();
    }

    @Override
    public String toJSON(Object src, Type typeOfSrc) {
        StringWriter writer = new StringWriter();
        try {
            GSON.toJson(src, typeOfSrc, GSON.newJsonWriter(writer));
        } catch (IOException e) {
            // The interface method cannot throw IOException, so writer failures surface as Gson's
            // unchecked JsonIOException.
            throw new JsonIOException(e);
        }
        return writer.toString();
    }

    @Override
    public <T> T fromJSON(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }

}
