package com.dormetor.app;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric's stand-in for the host's process start: it creates no content providers, so the
 * FirebaseInitProvider of the manifest does not run. Robolectric picks this class up by its name
 * (Test + the manifest's application class) and it runs that provider's one step first, and the
 * WorkManager initialiser that the manifest's androidx-startup provider names.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        super.onCreate();
    }
}
