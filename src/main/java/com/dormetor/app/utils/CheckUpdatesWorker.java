/*
 * Runs the update check as a WorkManager ListenableWorker. It returns a SettableFuture that onDone
 * completes with success when the hashes match and with failure otherwise. Before the check it
 * installs a SQLite open-helper creator if none is set. Exceptions thrown while starting are sent
 * to Crashlytics and fail the work, and stopping the worker disposes the pending requests.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.shared.Preferences;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import com.yahoo.squidb.android.AndroidOpenHelper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class CheckUpdatesWorker extends ListenableWorker {


	private final Context mContext;
	/**
	 * Holds every subscription that CheckUpdates registers, so onStopped and the error path can
	 * cancel them together.
	 */
	final private CompositeDisposable compositeDisposable = new CompositeDisposable();

	public CheckUpdatesWorker(
			@NonNull Context appContext,
			@NonNull WorkerParameters params
	) {
		super(appContext, params);

		mContext = getApplicationContext();
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		final SettableFuture<Result> future = SettableFuture.create();

		// The user id tags both the analytics event and any Crashlytics report.
		final String userId = Preferences.from(mContext).getString("userId");

		final Bundle linksClicked = new Bundle();
		linksClicked.putString("user", userId);
		FirebaseAnalytics.getInstance(mContext).logEvent("pal_worker_checkupdate", linksClicked);

		try {
			initDb(mContext);
			(new CheckUpdates()).run(mContext, compositeDisposable, new IOnCheckUpdatedCompletion() {
				@Override
				public void onDone(boolean isEqual) {
					// A failed check request also reaches onDone(true), so it ends as success.
					Result result = isEqual ? Result.success() : Result.failure();
					future.set(result);
				}

				@Override
				public void onLoading() {
				}

				@Override
				public void onReloadDb() {
					// Closes the database if it is open before recreate, then reloads operations
					// into the new database.
					SquidDatabase database = DataBaseManager.getInstance();
					if (database.isOpen()) {
						database.close();
					}
					database.recreate();
					Utils.reloadDatabaseOperations(mContext);
				}
			});
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("user", userId);
			FirebaseCrashlytics.getInstance().recordException(e);
			// Cancels any request already started before the work is marked failed.
			compositeDisposable.dispose();
			final Result result = Result.failure();
			future.set(result);
		}
		return future;
	}

	@Override
	public void onStopped() {
		super.onStopped();
		compositeDisposable.dispose();
	}

	private static void initDb(Context context) {
		// Installs the creator only once, so later runs in the same process reuse the helper
		// factory bound to the first context.
		if (OpenHelperCreator.getCreator() == null) {
			OpenHelperCreator.setCreator(new OpenHelperCreator() {
				@Override
				public ISQLiteOpenHelper createOpenHelper(String dbName, SquidDatabase.OpenHelperDelegate version, int newVersion) {
					return new AndroidOpenHelper(context, dbName, version, newVersion);
				}
			});
		}
	}

}
