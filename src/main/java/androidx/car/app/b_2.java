/*
 * Stateless multi-interface callback whose behavior is picked by the integer q set at
 * construction. It supplies components for dependency containers, reports a device-type or
 * cursor-derived value, parses two JSON object shapes, and forwards completion and layout
 * callbacks to static app handlers. Each switch defines its own q values, so the same q means
 * different things in d, apply, b and f. For example, q 0 picks the executor in d but invalidate
 * in f.
 */
package androidx.car.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.IInterface;
import android.util.JsonReader;

import androidx.car.app.hardware.ICarHardwareHost;

import com.dormetor.app.fragments.GatesFragment;
import com.dormetor.app.services.PalFirebaseMessagingService;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.messaging.l_2;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import x6.g_2;

public final class b_2 implements z_2, GatesFragment.RecyclerViewReadyCallback, PalMqttSignaling.ICompletion, kf.b_2,
        d5.q_2.a_2, w9.f.a_2, a9.a_2.a_3, x6.a_2, kf.c_2, r8.f {
    public final int q;

    public b_2(int i) {
        this.q = i;
    }

    /**
     * q 0 returns the shared scheduled executor, and 1 and 2 build components from the container.
     * Any other value delegates to the sessions registrar.
     */
    @Override
    public Object d(r8.s_2 container) {
        switch (this.q) {
            case 0:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 1:
                return TransportRegistrar.a(container);
            // Every call returns a new w9.b_2 holding the w9.d_2 set, but all of them share the
            // one w9.c_2 instance.
            case 2:
                {
                    Set set = container.g(w9.d_2.class);
                    w9.c_2 instance = w9.c_2.b;
                    // Lazily create the shared instance with double-checked locking
                    if (instance == null) {
                        synchronized (w9.c_2.class) {
                            instance = w9.c_2.b;
                            if (instance == null) {
                                instance = new w9.c_2();
                                w9.c_2.b = instance;
                            }
                        }
                    }
                    return new w9.b_2(set, instance);
                }
            default:
                return FirebaseSessionsRegistrar.b(container);
        }
    }

    /**
     * Neither the task nor l_2.c affects the result; every call yields Integer 403.
     */
    @Override
    public Object g(g_2 task) {
        Object instance = l_2.c;
        return 403;
    }

    @Override // com.dormetor.app.webRtcLib.PalMqttSignaling.ICompletion
    public void completion(boolean success) {
        PalFirebaseMessagingService.confirmCall(success);
    }

    @Override // com.dormetor.app.fragments.GatesFragment.RecyclerViewReadyCallback
    public void onLayoutReady() {
        GatesFragment.onGatesLayoutReady();
    }

    @Override
    public void accept(Object obj) {
        PalMqttSignaling.ignoreError((Throwable) obj);
    }

    /**
     * Returns a device type label. It checks television first, then watch, then automotive, then
     * embedded only on API 26 or higher. A device with none of these, or one that is embedded
     * below API 26, gets the empty string. A device reporting both television and watch gets "tv".
     */
    @Override
    public String c(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean hasSystemFeature = context.getPackageManager().hasSystemFeature("android.hardware.type.television");
        String str = "tv";
        if (!hasSystemFeature) {
            if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                str = "watch";
            } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                str = "auto";
            } else if (sdkInt < 26 || !context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                str = "";
            } else {
                str = "embedded";
            }
        }
        return str;
    }

    @Override
    public Object apply(Object obj) {
        // q 5 reads column 0 of the first row as a Long and gives 0 when the cursor has no rows.
        // Every other q wraps the input in gc.a_2.
        switch (this.q) {
            case 5:
                {
                    Cursor cursor = (Cursor) obj;
                    t4.c_2 encoding = d5.q_2.v;
                    return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0L);
                }
            default:
                {
                    td.a_2 source = (td.a_2) obj;
                    return new gc.a_2((fc.a_2) source);
                }
        }
    }

    @Override
    public Object b(JsonReader jsonReader) throws IOException {
        // q 7 delegates to a9.a_2.e. Any other q reads one object with name, importance and
        // frames, skipping unknown keys; all three are required.
        switch (this.q) {
            case 7:
                return a9.a_2.e(jsonReader);
            default:
                {
                    k9.d_2 dataEncoder = a9.a_2.a;
                    jsonReader.beginObject();
                    Integer num = null;
                    List list = null;
                    String str = null;
                    while (jsonReader.hasNext()) {
                        String nextName = jsonReader.nextName();
                        nextName.getClass();
                        nextName.hashCode();
                        switch (nextName) {
                            case "importance":
                                num = Integer.valueOf(jsonReader.nextInt());
                                break;
                            case "name":
                                str = jsonReader.nextString();
                                if (str == null) {
                                    throw new NullPointerException("Null name");
                                }
                                break;
                            case "frames":
                                List frames = a9.a_2.d(jsonReader, new androidx.car.app.constraints.a_2(7));
                                list = frames;
                                if (frames == null) {
                                    throw new NullPointerException("Null frames");
                                }
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();
                    // Missing names accumulate in the order name, importance, frames. With only
                    // importance present, the message is "Missing required properties: name
                    // frames".
                    String missing = str == null ? " name" : "";
                    if (num == null) {
                        missing = missing.concat(" importance");
                    }
                    if (list == null) {
                        missing = androidx.activity.h_2.f(missing, " frames");
                    }
                    if (missing.isEmpty()) {
                        return new z8.r_2(str, num.intValue(), list);
                    }
                    throw new IllegalStateException("Missing required properties:".concat(missing));
                }
        }
    }

    @Override
    public Object f(IInterface iInterface) {
        // q 0 asks the app host to invalidate and returns null. Any other q fetches the "hardware"
        // host from the car host and wraps it as ICarHardwareHost.
        switch (this.q) {
            case 0:
                ((IAppHost) iInterface).invalidate();
                return null;
            default:
                return ICarHardwareHost.Stub.asInterface(((ICarHost) iInterface).getHost("hardware"));
        }
    }
}
