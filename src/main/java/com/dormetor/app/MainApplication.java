/*
 * Application subclass that sets up process-wide state at launch and reacts as the whole process
 * moves between foreground and background. onCreate stores the context and installs a crash
 * handler. It then routes undeliverable RxJava errors to Crashlytics, plants the Timber tree, and
 * makes sure a database open-helper creator exists. Last, it registers a process lifecycle
 * observer and creates a main-thread Handler. The observer records the task's base activity on
 * resume, which isAppOpened later compares. It also keeps the static MQTT signaling object,
 * fetching or rebuilding it on resume and switching it offline on pause. The crash handler uploads
 * the collected log before passing the crash on to the handler installed before it.
 */
package com.dormetor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.app.utils.StringLoggingTree;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MainApplication extends Application implements LifecycleObserver {

    /**
     * Static so that code without a Context can reach it. It is set at the start of onCreate, and
     * isAppInForeground and closeTelephonySystem rely on that having happened.
     */
    public static volatile  Context applicationContext;
    public static volatile Handler applicationHandler;
    /**
     * Collects log lines while planted. The crash handler sends its strings, and a successful
     * upload uproots it.
     */
    public static volatile StringLoggingTree sStringLoggingTree = new StringLoggingTree();
    /**
     * Class name of the first app task's base activity, refreshed on each process resume. It stays
     * null until the first resume, so isAppOpened returns false before then.
     */
    private static String sBaseActivity;
    /**
     * Shared MQTT client, set on resume and cleared after a successful switch to offline on pause.
     * It can be null in between.
     */
    public static PalMqttSignaling sMqttSignaling;
    /**
     * Handler that was in place before this class installed its own; the crash handler calls it
     * last.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private ActivityManager activityManager;

    /**
     * Registered on ProcessLifecycleOwner, so these callbacks follow the whole app process rather
     * than a single activity.
     */
    private final DefaultLifecycleObserver mLifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onCreate(LifecycleOwner owner)
        {
        }

        @Override
        public void onStart(LifecycleOwner owner)
        {
        }

        @Override
        public void onResume(LifecycleOwner owner)
        {
            try {
                // A null task info, intent or component throws here. The catch records it and lets
                // the MQTT step below still run.
                List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
                if (tasks != null && !tasks.isEmpty()) {
                    sBaseActivity = tasks.get(0).getTaskInfo().baseIntent.getComponent().getClassName();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Exception occurred");
                FirebaseCrashlytics.getInstance().recordException(e);
            }


            // Only registered users on API 24 or higher get an MQTT client.
            if (Preferences.from(MainApplication.this).isUserRegistered() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    sMqttSignaling = PalMqttSignaling.getInstance();
                } catch (ExceptionInInitializerError e) {
                    // the singleton failed to initialize, so the MQTT connection is set up again
                    PalMqttSignaling.setIsInitiated(false);
                    // Rebuilt from the stored userId; the empty lambda passed last does nothing
                    // when it is called.
                    sMqttSignaling = Utils.initMqtt(Preferences.from(MainApplication.this).getString("userId"), getApplicationContext(), () -> {});
                }

            }
        }

        @Override
        public void onPause(LifecycleOwner owner)
        {
            // go offline on MQTT while the app is in the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sMqttSignaling != null && sMqttSignaling.getState().equals("online") && Preferences.from(MainApplication.this).isUserRegistered()) {
                // setState is called only on API 26 or higher, so on API 24 and 25 this pause
                // leaves the client as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sMqttSignaling.setState("offline", success -> {
                        // The reference is dropped only on success, so a failed switch leaves both
                        // the client and its initiated flag unchanged.
                        if (success) {
                            PalMqttSignaling.setIsInitiated(false);
                            sMqttSignaling = null;
                        }
                    });
                }
            }
        }

        @Override
        public void onStop(LifecycleOwner owner)
        {
        }

        @Override
        public void onDestroy(LifecycleOwner owner)
        {
            // The speakerphone is switched off when the process lifecycle is destroyed. A null
            // AudioManager is skipped.
            AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                mAudioManager.setSpeakerphoneOn(false);
            }
        }
    };

    /**
     * Asks PalCallService to stop with a startService intent carrying action "stopCallService" and
     * extra "reason" set to 1. Only the crash handler calls this, and only on API 26 or higher.
     */
    private void closeTelephonySystem() {
        Timber.i("Closing telephony system - we had a crash");
        Intent stopServiceIntent = new Intent(applicationContext, PalCallService.class);
        stopServiceIntent.putExtra("reason", 1);
        stopServiceIntent.setAction("stopCallService");
        applicationContext.startService(stopServiceIntent);
    }


    @Override
    public void onCreate() {
        // getApplicationContext can fail before super.onCreate. The error is swallowed here, and a
        // null result is filled in again after the crash handler is installed.
        try {
            applicationContext = getApplicationContext();
        } catch (Throwable e) {
        }
        super.onCreate();

        // Installed right after super.onCreate, so failures later in this method reach the crash
        // handler.
        setupUncaughtExceptionHandler();

        if (applicationContext == null) {
            applicationContext = getApplicationContext();
        }

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();

        // The Crashlytics user ID stays "NoUserId" unless a user is registered, in which case it
        // comes from Utils.getMqttServerUserId applied to the stored userId.
        String userId = "NoUserId";

        if(Preferences.from(this).isUserRegistered()) {
            userId = Utils.getMqttServerUserId(Preferences.from(this).getString("userId"), getApplicationContext());
        }

        FirebaseCrashlytics.getInstance().setUserId(userId);

        // Errors RxJava cannot deliver to a subscriber go to reportRxError.
        RxJavaPlugins.setErrorHandler(MainApplication::reportRxError);

        // plant the logging tree
        StringLoggingTree tree = sStringLoggingTree;
        // sStringLoggingTree is a public mutable static, so it is checked before being passed to
        // Timber.plant.
        if (tree == null) {
            throw new NullPointerException("tree == null");
        }
        Timber.plant(tree);

        ConnectionManager.setCacheFile(getCacheDir());

        OpenHelperCreator appOpenHelperCreator = OpenHelperCreator.getCreator();
        // A creator that is already registered is kept. One built on AndroidOpenHelper is set only
        // when none exists.
        if (appOpenHelperCreator == null) {
            appOpenHelperCreator = new OpenHelperCreator() {
                
                @Override
                public ISQLiteOpenHelper createOpenHelper(String dbName, SquidDatabase.OpenHelperDelegate delegate, int version) {
                    return new AndroidOpenHelper(MainApplication.this.getApplicationContext(), dbName, delegate, version);
                }
            };
            OpenHelperCreator.setCreator(appOpenHelperCreator);
        }

        // Register lifecycle observer (for messing around with audio and Mqtt)
        lifecycle.addObserver(mLifecycleObserver);

        // Bound to the main looper. It is created last, so it is still null for anything that runs
        // earlier in onCreate.
        applicationHandler = new Handler(getApplicationContext().getMainLooper());
    }

    private static void logRxError(Throwable throwable) {
        // The cause is recorded when there is one. Otherwise the throwable itself is recorded.
        if (throwable.getCause() != null) {
            FirebaseCrashlytics.getInstance().log("entryPoint");
            FirebaseCrashlytics.getInstance().log("rxJavaError");
            FirebaseCrashlytics.getInstance().recordException(throwable.getCause());
        } else {
            FirebaseCrashlytics.getInstance().log("entryPoint");
            FirebaseCrashlytics.getInstance().log("rxJavaError");
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    /**
     * Public entry point used by RxJavaPlugins and CallbackAdapter.accept; it only forwards to
     * logRxError.
     */
    public static void reportRxError(Throwable throwable) {
        logRxError(throwable);
    }

    /**
     * True only when the recorded base activity is SplashActivity. It is false before any resume
     * has recorded one.
     */
    public static boolean isAppOpened() {
        if(sBaseActivity != null) {
            return sBaseActivity.equals(SplashActivity.class.getName());
        }

        return false;
    }

    /**
     * Looks for a running process named after this package with foreground importance. A null
     * ActivityManager or a null or empty process list gives false.
     */
    public static boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null || appProcesses.isEmpty()) {
                return false;
            }
            final String packageName = applicationContext.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void setupUncaughtExceptionHandler() {
        // Saved before being replaced, so each crash can still be passed to it at the end.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Timber.i("*** Crash ***. Details: %s", Utils.stackTraceToString(e));

            // On API 26 or higher, all notifications are cancelled and the call service is told to
            // stop before the log upload starts.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                closeTelephonySystem();
            }

            LogBluetooth logBluetooth = new LogBluetooth();
            // Snapshot of the collected log lines, sent along with the crash.
            logBluetooth.setLog(sStringLoggingTree.getStrings());

            // Counted down on both success and failure, so the wait below ends early either way.
            CountDownLatch uploaded = new CountDownLatch(1);
            ConnectionManager.getInstance().userBluetoothOpenLog(applicationContext, logBluetooth, new Response() {
                @Override
                public void onSubscribed(Disposable disposable) {}

                @Override
                public void onResponse(Object data) {
                    // Uprooted only after a successful upload, so that tree stops collecting lines
                    // from then on.
                    Timber.uproot(sStringLoggingTree);
                    uploaded.countDown();
                }

                @Override
                public void onFailed(Object failTitle) {
                    uploaded.countDown();
                }
            });

            // The upload runs on the io scheduler while this thread waits, for at most five
            // seconds. Its answer comes on the main thread, so a crash there waits the whole time.
            try {
                uploaded.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Runs once the wait ends, whether the upload finished or failed, the five seconds ran
            // out, or the wait was interrupted.
            defaultUEH.uncaughtException(thread, e);
        });
    }
}
