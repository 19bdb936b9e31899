package com.dormetor.app.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import bg.CompositeDisposable;

import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.shared.Preferences;
import com.google.android.gms.internal.measurement.h2_2;
import com.google.android.gms.internal.measurement.n1_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import ge.DatabaseOpenHelper;

import k8.AbstractFuture;
import k8.ListenableFuture;

/**
 * Runs one update check in the background and completes its future from the check callback, not
 * from startWork.
 */
public class CheckUpdatesWorker extends ListenableWorker {


	private final Context mContext;
	final private CompositeDisposable compositeDisposable = new CompositeDisposable();

	public CheckUpdatesWorker(
			@NonNull Context appContext,
			@NonNull WorkerParameters params
	) {
		super(appContext, params);

		// The application context is kept so the database helper and preferences do not hold this
		// worker's context.
		mContext = getApplicationContext();
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		final k8.e_2<Result> future = new k8.e_2<>();

		final String userId = Preferences.from(mContext).getString("userId");

		final Bundle linksClicked = new Bundle();
		linksClicked.putString("user", userId);
		n1_2 measurementClient = FirebaseAnalytics.getInstance(mContext).a;
		measurementClient.b(new h2_2(measurementClient, null, "pal_worker_checkupdate", linksClicked, false));

		try {
			// The open-helper creator must exist before CheckUpdates touches DataBaseManager.
			initDb(mContext);
			(new CheckUpdates()).run(mContext, compositeDisposable, new IOnCheckUpdatedCompletion() {
				@Override
				public void onDone(boolean isEqual) {
					// A hash mismatch ends as failure, which WorkManager does not retry.
					Result result = isEqual ? Result.success() : Result.failure();
					if (AbstractFuture.v.b(future, null, result)) {
						AbstractFuture.d(future);
					}
				}

				@Override
				public void onLoading() {
				}

				@Override
				public void onReloadDb() {
					SquidDatabase database = DataBaseManager.getInstance();
					// The database is closed before it is recreated, but only if it is open.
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
			compositeDisposable.d();
			final Result result = Result.failure();
			if (AbstractFuture.v.b(future, null, result)) {
				AbstractFuture.d(future);
			}
		}
		return future;
	}

	private static void initDb(Context context) {
		// The creator is set only once per process; later calls keep the first one.
		if (OpenHelperCreator.getCreator() == null) {
			OpenHelperCreator.setCreator(new OpenHelperCreator() {
				@Override
				public ISQLiteOpenHelper createOpenHelper(String dbName, SquidDatabase.OpenHelperDelegate version, int newVersion) {
					return new DatabaseOpenHelper(context, dbName, version, newVersion);
				}
			});
		}
	}

}
