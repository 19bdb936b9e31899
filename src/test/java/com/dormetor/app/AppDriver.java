package com.dormetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;

import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host under Robolectric: runs the main looper, opens the activities the app starts, reads a screen. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Runs the main looper (its clock moving with the wall clock) until cond holds; false after 20 s. */
    public static boolean until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** Runs one server call and returns {response, failure} once its callback came on the main thread. */
    public static Object[] call(Consumer<Response> request) {
        Object[] out = new Object[2];
        request.accept(new Response() {
            @Override
            public void onSubscribed(Disposable d) {
            }

            @Override
            public void onResponse(Object t) {
                out[0] = t;
            }

            @Override
            public void onFailed(Object t) {
                out[1] = t == null ? "null" : t;
            }
        });
        until(() -> out[0] != null || out[1] != null);
        return out;
    }

    /**
     * A new process: the singletons the app reads (Preferences, BLEManager, PendingLogsManager, WorkManager) rebound to this test's application,
     * and WorkManager initialised as the manifest's InitializationProvider would (Robolectric runs no provider).
     */
    public static void newProcess(Context context) {
        ReflectionHelpers.setStaticField(Preferences.class, "mInstance", null);
        BLEManager ble = ReflectionHelpers.getStaticField(BLEManager.class, "sInstance");
        if (ble != null) {
            ble.stopRefreshGates();
        }
        ReflectionHelpers.setStaticField(BLEManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PendingLogsManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    /** Waits for the activity that from starts and creates it as the system would (null if none in 20 s). */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // The system's permission dialog (an intent without a component) is passed over.
        if (!until(() -> shadowOf(from).peekNextStartedActivity() != null
                && (shadowOf(from).peekNextStartedActivity().getComponent() != null || shadowOf(from).getNextStartedActivity() == null))) {
            return null;
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The default network comes up, as the system tells the registered callbacks. */
    public static void networkAvailable(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        until(() -> true);
    }

    /** The activity, its visible fragments and the texts shown (and those of a dialog on top). */
    public static String screen(Activity activity) {
        StringBuilder s = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    s.append(" > ").append(f.getClass().getSimpleName());
                }
            }
        }
        texts(activity.getWindow().getDecorView(), s);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("\n  [dialog]");
            texts(dialog.getWindow().getDecorView(), s);
        }
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** The preferences the code's registration leaves, for the seeded phone 972500000001. */
    public static void seedRegisteredPhone(Context context) {
        Preferences prefs = Preferences.from(context);
        prefs.setSmsActivated();
        prefs.setUserNameConfirmed();
        prefs.setUserRegistered(true);
        prefs.setString("userId", "972500000001");
        prefs.setString("sessionToken", "5EED0000000000000000972500000001");
        prefs.setInt("tokenType", 0);
        prefs.setBoolean("didUpdateToken", true);
        prefs.setString("userName", "Seed Owner");
    }
}
