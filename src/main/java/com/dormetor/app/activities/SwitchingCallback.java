/*
 * Stateless callback implementing four interfaces; only completion reads kind, sending the flag to
 * DeviceScanActivity.onNoOpResult for 0 and to PalMqttSignaling.ignoreArrivedResult otherwise.
 * apply writes its input into a byte stream with t_2.a and returns the bytes, a turns a
 * CharSequence into a String, and b hands JSON reading to a9.a_2.a.
 */
package com.dormetor.app.activities;

import android.util.JsonReader;

import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.google.firebase.messaging.t_2;

import gj.d_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import l9.h_2;

import t4.g_2;

import v9.b_2;

public final class SwitchingCallback implements PalMqttSignaling.ICompletion, d_2, a9.a_2.a_3, g_2 {
    public final int kind;

    public SwitchingCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void completion(boolean successful) {
        switch (kind) {
            case 0: {
                DeviceScanActivity.onNoOpResult(successful);
                break;
            }
            default: {
                PalMqttSignaling.ignoreArrivedResult(successful);
                break;
            }
        }
    }

    @Override
    public Object apply(Object in) {
        var param = (b_2) in;
        h_2 encoder = t_2.a;
        // apply ignores kind, so every instance encodes the same way.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            encoder.a(param, stream);
        } catch (IOException e) {
            // ignored; the bytes written so far are returned
        }
        return stream.toByteArray();
    }

    @Override
    public Object a(Object in) {
        var name = (CharSequence) in;
        // A null input throws NullPointerException.
        return name.toString();
    }

    @Override
    public Object b(JsonReader source) throws IOException {
        return a9.a_2.a(source);
    }
}
