/*
 * Deferred host call: when run, it asks the provider for the host under r and hands it to the
 * callback, or logs the call name s when no host comes back.
 */
package androidx.car.app;

import android.os.IInterface;
import android.util.Log;

import androidx.car.app.utils.RemoteUtils;

public final class b0_2 implements RemoteUtils.b_2 {
    public final c0_2 q;
    public final String r;
    public final String s;
    public final z_2 t;

    public b0_2(c0_2 hostProvider, String callName, z_2 callback) {
        this.q = hostProvider;
        // r is always "app"; the callName only appears in the error log.
        this.r = "app";
        this.s = callName;
        this.t = callback;
    }

    @Override
    public final Object call() {
        IInterface host = this.q.a(this.r);
        if (host == null) {
            Log.e("CarApp.Dispatch", "Could not retrieve host while dispatching call " + this.s);
        } else {
            this.t.f(host);
        }
        return null;
    }
}
