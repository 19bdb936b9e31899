/*
 * One object that serves several callback interfaces. Only apply depends on kind. accept sends a
 * Throwable to MainApplication.reportRxError, and h passes an Exception to
 * DeviceScanActivity.logFcmTokenFailure. b parses JSON through a9.a_2.g, and c returns the target
 * SDK as text.
 */
package com.dormetor.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;

import com.dormetor.app.activities.DeviceScanActivity;
import com.google.android.material.textfield.TextInputLayout;

import d5.q_2;

import app.functions.ValueConsumer;

import java.io.IOException;
import java.util.ArrayList;

import w4.j_2;
import w4.s_2;

import w9.f;

import x6.d_2;

/**
 * Implements several callback interfaces in one class; {@link #kind} selects what {@link #apply} does.
 */
public final class CallbackAdapter implements ValueConsumer, d_2, q_2.a_2, TextInputLayout.f, f.a_2, a9.a_2.a_3 {
    public final int kind;

    public CallbackAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object o) { MainApplication.reportRxError((Throwable) o); }

    @Override
    public final Object b(JsonReader jsonReader) throws IOException { return a9.a_2.g(jsonReader); }

    @Override
    public final String c(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A null ApplicationInfo gives an empty string instead of a number.
        return info != null ? String.valueOf(info.targetSdkVersion) : "";
    }

    @Override
    public final void h(Exception exception) { DeviceScanActivity.logFcmTokenFailure(exception); }

    @Override
    public final Object apply(Object cursor) {
        // With kind 2, every remaining cursor row is turned into a built object and the list is
        // returned. Any other kind moves the cursor by one row and returns whether a row was
        // there.
        switch (this.kind) {
            case 2:
                Cursor cursor2 = (Cursor) cursor;
                ArrayList arrayList = new ArrayList();
                while (cursor2.moveToNext()) {
                    j_2.a_2 builder = s_2.a();
                    builder.b(cursor2.getString(1));
                    builder.c(g5.a_2.b(cursor2.getInt(2)));
                    String string = cursor2.getString(3);
                    // Column 3 holds Base64 text, decoded with default flags (0). A null column
                    // stays null instead of being decoded.
                    builder.b = string == null ? null : Base64.decode(string, 0);
                    arrayList.add(builder.a());
                }
                return arrayList;
            default:
                return ((Cursor) cursor).moveToNext();
        }
    }
}
