package com.dormetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
     * A new process: the singletons the app reads (Preferences, BLEManager, PendingLogsManager) rebound to this test's application
     * (TestMainApplication already set WorkManager up for it, as the process start does).
     */
    public static void newProcess(Context context) {
        ReflectionHelpers.setStaticField(Preferences.class, "mInstance", null);
        BLEManager ble = ReflectionHelpers.getStaticField(BLEManager.class, "sInstance");
        if (ble != null) {
            ble.stopRefreshGates();
        }
        ReflectionHelpers.setStaticField(BLEManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PendingLogsManager.class, "sInstance", null);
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

    /** A test step that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs body with the server unreachable (a closed local port), then points ConnectionManager back at the stand-in. */
    public static void serverDown(Step body) throws Exception {
        String server = System.getProperty("dormetor.server");
        try {
            System.setProperty("dormetor.server", "http://127.0.0.1:9");
            ReflectionHelpers.setStaticField(ConnectionManager.class, "service", null);
            body.run();
        } finally {
            System.setProperty("dormetor.server", server);
            ReflectionHelpers.setStaticField(ConnectionManager.class, "service", null);
        }
    }

    /** The default network comes up, as the system tells the registered callbacks. */
    public static void networkAvailable(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (lostServer != null) {
            shadowOf(cm).setActiveNetworkInfo(lostNetworkInfo);
            System.setProperty("dormetor.server", lostServer);
            ReflectionHelpers.setStaticField(ConnectionManager.class, "service", null);
            lostServer = null;
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        until(() -> true);
    }

    private static Network lostNetwork;
    private static NetworkInfo lostNetworkInfo;
    private static String lostServer;

    /** The network goes down: no active network, the callbacks hear onLost, and the server is out of reach. */
    public static void networkLost(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (lostServer == null) {
            lostNetwork = cm.getActiveNetwork();
            lostNetworkInfo = cm.getActiveNetworkInfo();
            lostServer = System.getProperty("dormetor.server");
            shadowOf(cm).setActiveNetworkInfo(null);
            System.setProperty("dormetor.server", "http://127.0.0.1:1");
            ReflectionHelpers.setStaticField(ConnectionManager.class, "service", null);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(lostNetwork);
        }
        until(() -> true);
    }

    /** A call to a stand-in server route that is not an app call, with this phone's x-bt-token; the reply body. */
    public static String standIn(Context context, String method, String path, String json) throws java.io.IOException {
        okhttp3.Request request = new okhttp3.Request.Builder().url(System.getProperty("dormetor.server") + "/v1/bt/" + path)
                .header("x-bt-token", SharedUtils.getToken(context, 0))
                .method(method, json == null ? null : okhttp3.RequestBody.create(json, okhttp3.MediaType.get("application/json")))
                .build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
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

    /** The first view under root (itself included) that p accepts, or null. */
    public static View find(View root, Predicate<View> p) {
        if (p.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), p);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The shown text view under root with exactly this text, or null. */
    public static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** The fragment with this tag when it is added, shown and has its view; else null. */
    public static Fragment top(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isHidden() && f.getView() != null ? f : null;
    }

    /** From the launcher to the gates screen, then the settings button of the gate row showing gateName. */
    public static DeviceScanActivity gateSettings(String gateName) {
        DeviceScanActivity a;
        try {
            a = (DeviceScanActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        networkAvailable(a);
        View[] settings = new View[1];
        if (!until(() -> {
            View row = withText(a.getWindow().getDecorView(), gateName);
            while (row != null && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            settings[0] = row == null ? null : row.findViewById(com.dormetor.app.R.id.settings);
            return settings[0] != null;
        })) {
            throw new AssertionError("no gate row " + gateName + " in " + screen(a));
        }
        settings[0].performClick();
        until(() -> top(a, "GateOptionsFragment") != null);
        return a;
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
