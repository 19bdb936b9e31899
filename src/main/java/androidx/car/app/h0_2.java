/*
 * Stateless multi-interface callback selected by the int q fixed at construction. It builds
 * container components and a new channel, derives values from the device, JSON and database
 * cursors, and forwards completion and scan callbacks to static app handlers. q is read only in d,
 * completion and apply, and its meaning differs between them. The other methods behave the same
 * for every q.
 */
package androidx.car.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.util.JsonReader;

import com.dormetor.app.fragments.RtcCallFragment;
import com.dormetor.app.services.PalCarScreen;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.io.IOException;
import java.util.ArrayList;

public final class h0_2 implements g0_2, PalMqttSignaling.ICompletion, gj.d_2, BLEManager.BluetoothScanner, kf.b_2,
        d5.q_2.a_2, w9.f.a_2, a9.a_2.a_3, kf.c_2, pe.h_2, r8.f {
    public final int q;

    public h0_2(int i) {
        this.q = i;
    }

    @Override
    public pe.e_2 newChannel() {
        return new te.b_2();
    }

    /**
     * q 0 gives the installations component; any other q gives the sessions component.
     */
    @Override
    public Object d(r8.s_2 container) {
        switch (this.q) {
            case 0:
                return FirebaseInstallationsRegistrar.a(container);
            default:
                return FirebaseSessionsRegistrar.c(container);
        }
    }

    @Override
    public void accept(Object obj) {
        PalMqttSignaling.ignorePayload((byte[]) obj);
    }

    /**
     * Returns the app's minSdkVersion as text, such as "21". It returns "" when there is no
     * ApplicationInfo or the device is below API 24, where that field does not exist.
     */
    @Override
    public String c(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "";
        }
        return String.valueOf(applicationInfo.minSdkVersion);
    }

    @Override // com.dormetor.app.webRtcLib.PalMqttSignaling.ICompletion
    public void completion(boolean success) {
        // q 1 goes to RtcCallFragment.handleCompletion; any other q, 0 included, goes to
        // PalMqttSignaling.ignoreEndCallResult.
        switch (this.q) {
            case 1:
                RtcCallFragment.handleCompletion(success);
                return;
            default:
                PalMqttSignaling.ignoreEndCallResult(success);
                return;
        }
    }

    @Override // com.dormetor.app.utils.BLEManager.BluetoothScanner
    public void onBluetoothScanDone(boolean success) {
        PalCarScreen.ignoreGateResult(success);
    }

    /**
     * Reads one JSON object with arch, libraryName and buildId, skipping unknown keys; all three
     * are required.
     */
    @Override
    public Object b(JsonReader jsonReader) throws IOException {
        k9.d_2 dataEncoder = a9.a_2.a;
        jsonReader.beginObject();
        String str = null;
        String str2 = null;
        String str3 = null;
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            nextName.getClass();
            nextName.hashCode();
            switch (nextName) {
                case "buildId":
                    String buildId = jsonReader.nextString();
                    if (buildId == null) {
                        throw new NullPointerException("Null buildId");
                    }
                    str3 = buildId;
                    break;
                case "arch":
                    String arch = jsonReader.nextString();
                    if (arch == null) {
                        throw new NullPointerException("Null arch");
                    }
                    str = arch;
                    break;
                case "libraryName":
                    String libraryName = jsonReader.nextString();
                    if (libraryName == null) {
                        throw new NullPointerException("Null libraryName");
                    }
                    str2 = libraryName;
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        // Missing names are collected in the order arch, libraryName, buildId. With only arch
        // present, the message is "Missing required properties: libraryName buildId".
        String missing = str == null ? " arch" : "";
        if (str2 == null) {
            missing = missing.concat(" libraryName");
        }
        if (str3 == null) {
            missing = androidx.activity.h_2.f(missing, " buildId");
        }
        if (missing.isEmpty()) {
            return new z8.d_2(str, str2, str3);
        }
        throw new IllegalStateException("Missing required properties:".concat(missing));
    }

    /**
     * Converts a CharSequence to its String form; any other input throws ClassCastException.
     */
    @Override
    public Object a(Object obj) {
        return ((CharSequence) obj).toString();
    }

    /**
     * q 6 always throws, wrapping the given Throwable. q 7 returns column 0 of the first row as a
     * Long, or null when there are no rows. q 8 joins the blob of every row, and any other q wraps
     * the input in uc.a_2.
     */
    @Override
    public Object apply(Object row) {
        switch (this.q) {
            case 6:
                {
                    Throwable th = (Throwable) row;
                    t4.c_2 encoding = d5.q_2.v;
                    throw new SynchronizationException("Timed out while trying to open db.", th);
                }
            case 7:
                {
                    Cursor cursor = (Cursor) row;
                    t4.c_2 encoding = d5.q_2.v;
                    return !cursor.moveToNext() ? null : Long.valueOf(cursor.getLong(0));
                }
            case 8:
                {
                    Cursor cursor = (Cursor) row;
                    t4.c_2 encoding = d5.q_2.v;
                    ArrayList arrayList = new ArrayList();
                    // The total length is summed in a first pass so the result array is sized
                    // once. For example, blobs of 3 and 5 bytes give an 8-byte array with the
                    // second blob copied at offset 3.
                    int totalLength = 0;
                    while (cursor.moveToNext()) {
                        byte[] blob = cursor.getBlob(0);
                        arrayList.add(blob);
                        totalLength += blob.length;
                    }
                    // Concatenate all blobs into one array
                    byte[] joined = new byte[totalLength];
                    int offset = 0;
                    for (int index = 0; index < arrayList.size(); index++) {
                        byte[] chunk = (byte[]) arrayList.get(index);
                        System.arraycopy(chunk, 0, joined, offset, chunk.length);
                        offset += chunk.length;
                    }
                    return joined;
                }
            default:
                {
                    be.a_2 source = (be.a_2) row;
                    return new uc.a_2((tc.a_2) source);
                }
        }
    }
}
