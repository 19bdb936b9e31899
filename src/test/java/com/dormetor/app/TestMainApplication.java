package com.dormetor.app;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's stand-in for the host's process start: it creates no content providers, so the
 * manifest's providers do not run. Robolectric picks this class up by its name (Test + the
 * manifest's application class) and it runs them first: FirebaseInitProvider's one step, and
 * androidx-startup's InitializationProvider, which runs the initialisers the manifest names
 * (ProcessLifecycleInitializer, so ProcessLifecycleOwner follows the activities, and WorkManager's).
 * Robolectric keeps statics from one test to the next, so androidx-startup, WorkManager and the
 * process lifecycle are set back to a new process's first.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "startedCounter", 0);
        ReflectionHelpers.setField(owner, "resumedCounter", 0);
        ReflectionHelpers.setField(owner, "pauseSent", true);
        ReflectionHelpers.setField(owner, "stopSent", true);
        new InitializationProvider().attachInfo(this, null);
        super.onCreate();
    }
}
