/*
 * Stand-in for SquiDB's com.yahoo.squidb.json.ParameterizedTypeBuilder (SquiDB is not served by
 * any Maven registry), written from the app's callers: only build(), as used for List<Double>.
 */
package com.yahoo.squidb.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/** Builds the reflective type of a generic class with its type arguments, e.g. List<Double>. */
public class ParameterizedTypeBuilder {

    public static ParameterizedType build(Class<?> rawType, Type... typeArgs) {
        Type[] args = typeArgs.clone();
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return args.clone();
            }

            @Override
            public Type getRawType() {
                return rawType;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public String toString() {
                return rawType.getName() + Arrays.toString(args).replace('[', '<').replace(']', '>');
            }
        };
    }
}
