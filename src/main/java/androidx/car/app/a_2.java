/*
 * Callback object that serves several unrelated callback interfaces, where r holds the object each
 * method acts on and q holds either a selector or a value passed along. The method that is called
 * decides how r is cast: an analytics provider for Crashlytics, an event store, a side sheet
 * behavior, toast text, or a Runnable or Peer for completions. An instance only works for the
 * interface it was built for. Instances keep no state beyond (q, r). The Crashlytics hookup is the
 * one path that writes into shared state, and it does so under a lock on the analytics object.
 */
package androidx.car.app;

import android.database.Cursor;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.dormetor.app.services.SettleRunnable;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.app.webRtcLib.Peer;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import w0.l0_2;

import x0.j_2;

import x8.s0_2;

public final class a_2 implements z_2, j_2, PalMqttSignaling.ICompletion, d5.q_2.a_2, p9.a_2.a_3, x6.a_2 {
    /**
     * Target of every callback. Its runtime type must match the method invoked, or the cast throws
     * ClassCastException.
     */
    public final Object r;
    /**
     * Selector or argument: the requested side sheet state in a(View), the int passed with the
     * toast in f, and the branch choice in completion, where 0 picks runIfOnline and any other
     * value picks the Peer path.
     */
    public final int q;

    /**
     * Registers a listener with the analytics connector under the "clx" origin and falls back to
     * "crash". Only a non-null handle counts as success, and only then are the receivers
     * installed.
     */
    @Override
    public void e(p9.b_2 provider) {
        t8.a_2 analytics = (t8.a_2) this.r;
        analytics.getClass();
        m8.b_2 logger = m8.b_2.M;
        logger.r("AnalyticsConnector now available.");
        o8.a_2 analyticsConnector = (o8.a_2) provider.get();
        r1.c_2 eventLogger = new r1.c_2(analyticsConnector);
        t8.b_2 listener = new t8.b_2();
        o8.b_2 handle = analyticsConnector.a("clx", listener);
        // A null handle means the "clx" registration was refused, so the other origin is tried
        // next.
        if (handle == null) {
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d("FirebaseCrashlytics", "Could not register AnalyticsConnectorListener with Crashlytics origin.", null);
            }
            handle = analyticsConnector.a("crash", listener);
            if (handle != null) {
                Log.w("FirebaseCrashlytics", "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.", null);
            }
        }
        if (handle != null) {
            logger.r("Registered Firebase Analytics listener.");
            g.m_2 breadcrumbReceiver = new g.m_2(0);
            v8.c_2 blockingReceiver = new v8.c_2(eventLogger, TimeUnit.MILLISECONDS);
            // Handlers already collected in analytics.c are replayed into the new breadcrumb
            // receiver before it is stored. Both receivers are then set on the listener and on the
            // analytics object inside the same synchronized block.
            synchronized (analytics) {
                for (w8.a_2 handler : (ArrayList<w8.a_2>) analytics.c) {
                    breadcrumbReceiver.d(handler);
                }
                listener.b = breadcrumbReceiver;
                listener.a = blockingReceiver;
                analytics.b = breadcrumbReceiver;
                analytics.a = blockingReceiver;
            }
        } else {
            logger.I("Could not register Firebase Analytics listener; a listener is already registered.", null);
        }
    }

    @Override
    public Object apply(Object obj) {
        d5.q_2 eventStore = (d5.q_2) this.r;
        Cursor cursor = (Cursor) obj;
        t4.c_2 encoding = d5.q_2.v;
        eventStore.getClass();
        // Each row holds a count in column 0 and a log source in column 1, and each row is
        // recorded with reason MAX_RETRIES_REACHED. An empty cursor records nothing, and the
        // result is always null.
        while (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            String logSource = cursor.getString(1);
            eventStore.a(count, z4.c_2.a_2.MAX_RETRIES_REACHED, logSource);
        }
        return null;
    }

    /**
     * Returns TRUE when the task succeeded and FALSE otherwise. On success the report file is
     * deleted; a failed delete is only logged, so the result stays TRUE.
     */
    @Override
    public Object g(x6.g_2 task) {
        ((s0_2) this.r).getClass();
        boolean enqueued = true;
        if (task.n()) {
            x8.h0_2 report = (x8.h0_2) task.j();
            m8.b_2 logger = m8.b_2.M;
            logger.r("Crashlytics report successfully enqueued to DataTransport: " + report.c());
            File file = (File) report.b();
            if (file.delete()) {
                logger.r("Deleted report file: " + file.getPath());
            } else {
                logger.I("Crashlytics could not delete report file: " + file.getPath(), null);
            }
        } else {
            Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.i());
            enqueued = false;
        }
        return Boolean.valueOf(enqueued);
    }

    public a_2(int i, Object obj) {
        this.q = i;
        this.r = obj;
    }

    /**
     * Rejects the transient states DRAGGING (1) and SETTLING (2) with IllegalArgumentException.
     * Any other state is applied, and the method always returns true.
     */
    @Override
    public boolean a(View view) {
        SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.r;
        int state = this.q;
        sideSheetBehavior.getClass();
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(androidx.activity.p_2.f(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING", " should not be set externally."));
        }
        // o references the sheet view. When it is null or cleared, b(state) is called directly
        // instead of running a settle.
        Reference reference = sideSheetBehavior.o;
        if (reference != null && reference.get() != null) {
            View sheetView = (View) sideSheetBehavior.o.get();
            SettleRunnable settleRunnable = new SettleRunnable(state, 1, sideSheetBehavior);
            ViewParent parent = sheetView.getParent();
            boolean postToView = false;
            if (parent != null && parent.isLayoutRequested()) {
                WeakHashMap<View, l0_2> weakHashMap = w0.b0_2.a;
                postToView = w0.b0_2.g_2.b(sheetView);
            }
            // Wait for the pending layout pass of an attached sheet before settling
            if (postToView) {
                sheetView.post(settleRunnable);
            } else {
                settleRunnable.run();
            }
        } else {
            sideSheetBehavior.b(state);
        }
        return true;
    }

    /**
     * Shows a toast on the host, passing r as the text and q as the int argument.
     */
    @Override
    public Object f(IInterface iInterface) {
        ((IAppHost) iInterface).showToast((CharSequence) this.r, this.q);
        return null;
    }

    @Override // com.dormetor.app.webRtcLib.PalMqttSignaling.ICompletion
    public void completion(boolean success) {
        switch (this.q) {
            case 0:
                Utils.runIfOnline((Runnable) this.r, success);
                break;
            default:
                Peer.notifyFailedStatus((Peer) this.r, success);
                break;
        }
    }
}
