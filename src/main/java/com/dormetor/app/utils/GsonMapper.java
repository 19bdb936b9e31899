package com.dormetor.app.utils;

import ca.j_2;
import ca.k_2;

import com.google.gson.JsonIOException;

import he.JsonMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;

/**
 * JsonMapper backed by one statically built instance, shared by every call.
 */
public class GsonMapper implements JsonMapper {

    private static final j_2 GSON;

    static {
        k_2 builder = new k_2();
        builder.g = true;
        GSON = builder.a();
    }

    @Override
    public String toJSON(Object src, Type typeOfSrc) {
        StringWriter writer = new StringWriter();
        try {
            GSON.g(src, typeOfSrc, GSON.e(writer));
        } catch (IOException e) {
            // The writer's IOException is rethrown unchecked, so callers need no checked handling.
            throw new JsonIOException(e);
        }
        return writer.toString();
    }

    @Override
    public <T> T fromJSON(String json, Type typeOfT) {
        return GSON.b(json, typeOfT);
    }

}
