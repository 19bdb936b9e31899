/*
 * Start screen that asks for location and Bluetooth permissions, records whether Google Play
 * services is available, then syncs the server time offset and refreshes the session token until a
 * refresh succeeds. Both dispatcher outcomes, granted or denied, end in syncTimeAndTokenBase,
 * whose every branch schedules launchNextActivity after 500 ms. That step sends registered users
 * to DeviceScanActivity with the hourly update worker started, and others to RegistrationActivity.
 * Preferences holds the shared state: play-services flag, session token, token type,
 * didUpdateToken and time delta.
 */
package com.dormetor.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dormetor.app.R;
import com.dormetor.app.utils.CheckUpdatesWorker;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;

public class SplashActivity extends Activity {
	/**
	 * Set in onCreate on every SDK level and used again in onDestroy, so it is non-null once
	 * onCreate has run.
	 */
	private PermissionHelper mLocationPermissionHelper;

	/**
	 * Builds the permission helper for the running SDK, starts the Play services check, then asks
	 * for permissions without waiting for that check to finish.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_splash);

		final var translationManager = TranslationManager.getInstance(this);
		// API 31 (S) and above add the BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions,
		// so a separate tag, permission list and the Sdk31 callbacks are used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mLocationPermissionHelper = new PermissionHelper(this, "palBleScanSdk31", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH}, translationManager, this::syncTimeAndTokenSdk31WithPermissionCheck, this::syncTimeAndTokenSdk31);
		} else {
			mLocationPermissionHelper = new PermissionHelper(this, "palLocation", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH}, translationManager, this::syncTimeAndTokenWithPermissionCheck, this::syncTimeAndToken);
		}

		// When a permission is already denied, the helper's positive action becomes opening the
		// app's settings screen.
		if (mLocationPermissionHelper.isAnyOfPermissionsDenied()) {
			mLocationPermissionHelper.setPositiveRunnable(this::openAppSettings);
		}

		// Check and store whether play services resolved Or NOT
		final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int resultCode = availability.isGooglePlayServicesAvailable(this);
		// 0 is ConnectionResult.SUCCESS; any other code asks Play services to make itself
		// available and records the outcome later through the two listeners.
		if (resultCode != 0){
			FirebaseCrashlytics.getInstance().log("entryPoint");
			FirebaseCrashlytics.getInstance().log("googlePlayInstallation");
			Task<Void> installProviderTask = availability.makeGooglePlayServicesAvailable(this);
			installProviderTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this::markPlayServicesInstalled);
			installProviderTask.addOnFailureListener(this::onPlayServicesInstallFailed);
		} else {
			Preferences.from(this).setPlayServicesInstalled(true);
		}
		// Runs in the same pass as the Play services request, so the stored flag may still be
		// unset when the permission flow starts.
		mLocationPermissionHelper.askForPermissions();
	}

	/**
	 * Logs the failure and its exception to Crashlytics and stores false as the play-services
	 * flag.
	 */
	private void onPlayServicesInstallFailed(Exception e) {
		FirebaseCrashlytics.getInstance().log("Google Services Installation Failed");
		FirebaseCrashlytics.getInstance().recordException(e);
		Preferences.from(this).setPlayServicesInstalled(false);
	}

	private void markPlayServicesInstalled(Void ignored){
		Preferences.from(this).setPlayServicesInstalled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the helper dismiss its permission dialog when the activity is destroyed.
		mLocationPermissionHelper.dismissPermissionDialog();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dispatcher acts only on request codes 9 and 10 and ignores any other.
		SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}


    private void openAppSettings() {
		Utils.openApplicationSettings(this);
    }

	private void syncTimeAndTokenSdk31WithPermissionCheck() {
		SplashActivityPermissionsDispatcher.syncTimeAndTokenSdk31WithPermissionCheck(this);
	}

	private void syncTimeAndTokenWithPermissionCheck() {
		SplashActivityPermissionsDispatcher.syncTimeAndTokenWithPermissionCheck(this);
	}

	public void syncTimeAndTokenSdk31() {
		syncTimeAndTokenBase();
	}

    public void syncTimeAndToken() {
        syncTimeAndTokenBase();
    }

	/**
	 * A denial is recorded but does not stop start-up: the same sync and launch follow.
	 */
	public void showDeniedForLocation() {
		mLocationPermissionHelper.writePermissionsDeniedStatus(true);
		syncTimeAndToken();
	}

	public void showDeniedForLocationSdk31() {
		mLocationPermissionHelper.writePermissionsDeniedStatus(true);
		syncTimeAndTokenSdk31();
	}

    /**
     * The launch is tied to the token step, not to the time-stamp callback.
     */
    public void syncTimeAndTokenBase(){
        setTimeStampDelta();
        // The token is verified only for registered users without a successful refresh yet; once
        // didUpdateToken is true, later starts skip the call.
        if (!Preferences.from(this).getBoolean("didUpdateToken") && isRegistered()){
            var callback = new Response<Object>() {
                @Override
                public void onSubscribed(@NonNull Disposable d) {}

                @Override
                public void onResponse(@NonNull Object res) {
                    // Replaces the stored session token with the one in the verify response, sets
                    // tokenType to 0 and marks the refresh done.
                    Preferences.from(SplashActivity.this).setString("sessionToken", ((VerifyCodeRes) res).getUser().getToken());
                    Preferences.from(SplashActivity.this).setInt("tokenType", 0);
                    Preferences.from(SplashActivity.this).setBoolean("didUpdateToken", true);
                    launchNextActivityDelayed(500);
                }

                @Override
                public void onFailed(Object errorResponse) {
                    // The stored token stays; DeviceScanActivity checks it and logs out on a 401.
                    launchNextActivityDelayed(500);
                }
            };
            ConnectionManager.getInstance().sVerifyToken(Preferences.from(this).getString("sessionToken"), callback);
        } else {
            launchNextActivityDelayed(500);
        }
    }

	/**
	 * Fetches the server time stamp and stores server minus device time in seconds as
	 * timeStampLong; failures are only logged, leaving any earlier value in place.
	 */
	private void setTimeStampDelta(){
		var id = Preferences.from(this).getString("userId");
		var callback = new Response() {
			@Override
			public void onSubscribed(@NonNull Disposable d) {}

			@Override
			public void onResponse(@NonNull Object o) {
				var res = (TimeStampResponse) o;
				var userTime = System.currentTimeMillis()/1000;
				// Example: ts 1000 against a device time of 997 gives 3, outside -2..2, so it is
				// reported; against 999 it gives 1 and is only stored.
				var deltaSec = res.getTs() - userTime;
				// log an error if the delta is more than 2 seconds
				if (deltaSec > 2 || deltaSec < -2) {
					FirebaseCrashlytics.getInstance().log("entryPoint");
					FirebaseCrashlytics.getInstance().log("timeDelta");
					FirebaseCrashlytics.getInstance().log("Large Time Delta: " + deltaSec);
					FirebaseCrashlytics.getInstance().recordException(new Exception("timeDelta"));
				}
				Preferences.from(SplashActivity.this).setLong("timeStampLong", deltaSec);
			}

			@Override
			public void onFailed(@NonNull Object o) {
				FirebaseCrashlytics.getInstance().log("entryPoint");
				FirebaseCrashlytics.getInstance().log("timeDelta");
				FirebaseCrashlytics.getInstance().log("Fail to get Time Delta");
				// A failure object that is not an Exception is replaced by a generic timeDelta
				// exception so something is still recorded.
				var exception = o instanceof Exception ? (Exception)o: new Exception("timeDelta");
				FirebaseCrashlytics.getInstance().recordException(exception);
			}
		};
		// Only the digits of userId are sent; e.g. "u-12a3" becomes "123".
		ConnectionManager.getInstance().getTimeStamp(id.replaceAll("[^0-9]", ""), callback);
	}

	private void launchNextActivity() {
        // Back during the delay has already finished this screen, so nothing is started.
        if (isFinishing()) {
            return;
        }
        // Registered users start the update worker and go to device scanning, others go to
        // registration; finish() in both branches removes the splash from the back stack.
        if (isRegistered()) {
            Intent devintent = new Intent(this, DeviceScanActivity.class);
			startWorker();
            startActivity(devintent);
            finish();
        } else {
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
            finish();
        }
    }

	/**
	 * Enqueues the periodic CheckUpdatesWorker as unique work named after its class.
	 */
	private void startWorker() {
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(CheckUpdatesWorker.class, 1, TimeUnit.HOURS);
		builder.setConstraints(constraints);
		PeriodicWorkRequest update = builder.build();
		WorkManager workManager = WorkManager.getInstance(this);
		String name = CheckUpdatesWorker.class.getName();
		// KEEP leaves an existing work item with this name untouched, so repeated launches do not
		// reset its one-hour schedule; it runs only while a network is connected.
		workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, update);
	}

	private boolean isRegistered() {
		return Preferences.from(this).isUserRegistered();
	}

    private void launchNextActivityDelayed(int delay) {
        // A no-argument Handler posts to the calling thread's Looper; e.g. a delay of 500 runs
        // launchNextActivity about half a second later.
        final Handler handler = new Handler();
        handler.postDelayed(this::launchNextActivity, delay);
    }

	// Static entry points used by the runnables and task listeners created in this activity
	public static void handlePlayServicesInstallFailure(SplashActivity activity, Exception e) {
		activity.onPlayServicesInstallFailed(e);
	}

	public static void launchAppSettings(SplashActivity activity) {
		// Reached from ActivityActionRunnable's default branch.
		activity.openAppSettings();
	}

	public static void runSyncTimeAndTokenWithPermissionCheck(SplashActivity activity) {
		// Reached from ActivityRunnable's default branch.
		activity.syncTimeAndTokenWithPermissionCheck();
	}

	public static void runLaunchNextActivity(SplashActivity activity) {
		activity.launchNextActivity();
	}

	public static void runSyncTimeAndTokenSdk31WithPermissionCheck(SplashActivity activity) {
		// Reached from DispatchRunnable's default branch.
		activity.syncTimeAndTokenSdk31WithPermissionCheck();
	}

	public static void handlePlayServicesInstalled(SplashActivity activity, Void result) {
		activity.markPlayServicesInstalled(result);
	}
}
