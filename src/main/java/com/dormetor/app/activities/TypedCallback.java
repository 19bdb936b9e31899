/*
 * Callback with seven interfaces whose methods are mostly independent small adapters; kind is read
 * only by b, which parses one JSON object from a JsonReader. Kind 4 builds a z8.g_2 from a
 * filename and Base64 contents and rejects objects missing either, while every other kind fills an
 * o_2.a_2 builder from name, size, uuid and baseAddress. The other methods return a registrar's
 * components, the installer name, a channel or a wrapped mc.a_2, or do nothing.
 */
package com.dormetor.app.activities;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;

import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentRegistrar;

import java.io.IOException;
import java.util.List;

import k9.d_2;

import pe.e_2;
import pe.h_2;

import r8.g_2;

import vd.b_2;

import w9.f;

import z8.f0_2;
import z8.o_2;

public final class TypedCallback implements PalMqttSignaling.ICompletion, t4.j_2, f.a_2, g_2, a9.a_2.a_3, kf.c_2, h_2 {
    public final int kind;

    public TypedCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public List a(ComponentRegistrar source) {
        return source.getComponents();
    }

    /**
     * Errors passed to d are discarded.
     */
    @Override
    public void d(Exception error) {

    }

    @Override
    public void completion(boolean successful) {
        RtcActivity.RtcStateReceiver.doNothing(successful);
    }

    @Override
    public String c(Context base) {
        // A null installer name, meaning none is recorded, yields an empty string instead of a
        // call to FirebaseCommonRegistrar.a.
        final var packageName = base.getPackageManager().getInstallerPackageName(base.getPackageName());
        if (packageName != null) {
            return FirebaseCommonRegistrar.a(packageName);
        }
        return "";
    }

    @Override
    public e_2 newChannel() {
        return (e_2) zc.d_2.b_2.b();
    }

    @Override
    public Object apply(Object in) {
        var param = (b_2) in;
        // The cast to lc.a_2 throws ClassCastException for any other b_2.
        return new mc.a_2((lc.a_2) param);
    }

    @Override
    public Object b(JsonReader source) throws IOException {
        int kind = this.kind;
        switch (kind) {
            case 4: {
                d_2 encoder = a9.a_2.a;
                source.beginObject();
                String filename = null;
                byte[] contents = null;
                // Fields may come in any order; unknown names are skipped, and a repeated name
                // keeps its last value.
                while (source.hasNext()) {
                    String name = source.nextName();
                    if (!name.equals("filename")) {
                        if (!name.equals("contents")) {
                            source.skipValue();
                            continue;
                        }
                        // Flag 2 is Base64.NO_WRAP; malformed Base64 makes decode throw
                        // IllegalArgumentException.
                        contents = Base64.decode(source.nextString(), 2);
                        if (contents == null) {
                            throw new NullPointerException("Null contents");
                        }
                        continue;
                    }
                    filename = source.nextString();
                    if (filename == null) {
                        throw new NullPointerException("Null filename");
                    }
                }
                source.endObject();
                // Builds a list of absent fields: only filename present gives " contents" and the
                // message "Missing required properties: contents"; both absent gives " filename
                // contents".
                String missing;
                if (filename == null) {
                    missing = " filename";
                } else {
                    missing = "";
                }
                if (contents == null) {
                    missing = missing.concat(" contents");
                }
                if (!missing.isEmpty()) {
                    throw new IllegalStateException("Missing required properties:".concat(missing));
                }
                // Reached only when both fields were read.
                return new z8.g_2(filename, contents);
            }
            // Every kind other than 4 parses this second shape, with no required-field check of
            // its own.
            default: {
                d_2 encoder = a9.a_2.a;
                o_2.a_2 builder = new o_2.a_2();
                source.beginObject();
                while (source.hasNext()) {
                    String name = source.nextName();
                    switch (name) {
                        case "name": {
                            String value = source.nextString();
                            if (value == null) {
                                throw new NullPointerException("Null name");
                            }
                            builder.c = value;
                            continue;
                        }
                        case "size":
                            // size and baseAddress are read as longs; a non-numeric value makes
                            // nextLong throw.
                            builder.b = source.nextLong();
                            continue;
                        case "uuid": {
                            // uuid arrives Base64-encoded and is decoded to bytes, then to a
                            // String with charset f0_2.a.
                            byte[] bytes = Base64.decode(source.nextString(), 2);
                            builder.d = new String(bytes, f0_2.a);
                            continue;
                        }
                        case "baseAddress":
                            builder.a = source.nextLong();
                            continue;
                        default:
                            // Unrecognized fields are skipped so extra keys do not break parsing.
                            source.skipValue();
                            continue;
                    }
                }
                source.endObject();
                // builder.a() produces the result from whichever fields were set.
                return builder.a();
            }
        }
    }
}
