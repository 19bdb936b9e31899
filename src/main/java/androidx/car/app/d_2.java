/*
 * Single-object callback whose field q is cast to whatever each interface method needs: a task
 * source, a location, a host provider, an analytics object, an event store, a view, a lazy source,
 * or an activity. It copies a finished task's outcome, sends a location to the app host, resolves
 * the navigation host, and clears dropped-event rows. It also turns committed IME content into a
 * content payload for a view and forwards failure and relay events to activity handlers. Only the
 * method matching the object it was built with may be called.
 */
package androidx.car.app;

import android.content.ClipData;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.car.app.navigation.INavigationHost;
import androidx.car.app.utils.RemoteUtils;

import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.webRtcLib.PalMqttSignaling;

import java.util.concurrent.ExecutorService;

import x6.g_2;

import x8.t0_2;

public final class d_2 implements z_2, RemoteUtils.b_2, z0.f, PalMqttSignaling.PalEpRelayListener, x6.d_2, e5.a_2.a_3,
        d5.q_2.a_2, v8.a_2, p9.a_2.a_3, x6.a_2 {
    public final Object q;

    @Override
    public final void e(p9.b_2 provider) {
        ((x9.a_2) provider.get()).a();
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registering RemoteConfig Rollouts subscriber", null);
        }
    }

    /**
     * Copies the finished task's result or exception into the task source. A failed task that
     * reports no exception leaves the source untouched.
     */
    @Override
    public final Object g(g_2 task) {
        x6.h_2 taskSource = (x6.h_2) this.q;
        ExecutorService executorService = t0_2.a;
        if (task.n()) {
            taskSource.d(task.j());
        } else {
            Exception exception = task.i();
            if (exception != null) {
                taskSource.c(exception);
            }
        }
        return null;
    }

    public d_2(Object obj) {
        this.q = obj;
    }

    @Override
    public final Object f(IInterface iInterface) {
        ((IAppHost) iInterface).sendLocation((Location) this.q);
        return null;
    }

    /**
     * Asks the car host held by the provider for its "navigation" host and wraps it as
     * INavigationHost. A null car host throws NullPointerException at getClass.
     */
    @Override
    public final Object call() {
        ICarHost iCarHost = ((c0_2) this.q).a;
        iCarHost.getClass();
        return INavigationHost.Stub.asInterface(iCarHost.getHost("navigation"));
    }

    @Override
    public final void j(Bundle bundle) {
        ((t8.a_2) this.q).a.j(bundle);
    }

    /**
     * Deletes every row of log_event_dropped, then stamps last_metrics_upload_ms with
     * eventStore.r.a(). It returns null.
     */
    @Override
    public final Object apply(Object obj) {
        d5.q_2 eventStore = (d5.q_2) this.q;
        SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
        t4.c_2 encoding = d5.q_2.v;
        eventStore.getClass();
        sQLiteDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
        sQLiteDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.r.a()).execute();
        return null;
    }

    /**
     * On API 25 and above, when flag bit 1 is set, permission is requested first and a failure
     * returns false. The InputContentInfo is then put into a copy of opts, so the caller's Bundle
     * is not changed.
     */
    @Override
    public final boolean a(z0.i_2 inputContent, int flags, Bundle opts) {
        View view = (View) this.q;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                inputContent.a.b();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) inputContent.a.e();
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        z0.i_2.c_2 contentImpl = inputContent.a;
        ClipData clipData = new ClipData(contentImpl.d(), new ClipData.Item(contentImpl.a()));
        w0.c_2.b_2 builder;
        // API 31 and above uses w0.c_2.a_2, and older levels use w0.c_2.c_3. Both are built with
        // source 2 and then given contentImpl.c() and the extras.
        if (sdkInt >= 31) {
            builder = new w0.c_2.a_2(clipData, 2);
        } else {
            builder = new w0.c_2.c_3(clipData, 2);
        }
        builder.a(contentImpl.c());
        builder.setExtras(opts);
        // The content counts as committed when nothing of it is left unconsumed
        if (w0.b0_2.j(view, builder.build()) == null) {
            return true;
        }
        return false;
    }

    @Override
    public final Object c() {
        return ((d5.d_2) this.q).d();
    }

    @Override
    public final void h(Exception exc) {
        SplashActivity.onPlayServicesInstallFailed((SplashActivity) this.q, exc);
    }

    @Override // com.dormetor.app.webRtcLib.PalMqttSignaling.PalEpRelayListener
    public void onRelayOpened(String relayId, String relayHost, boolean success) {
        RtcActivity.logRelayStatus((RtcActivity) this.q, relayId, relayHost, success);
    }
}
