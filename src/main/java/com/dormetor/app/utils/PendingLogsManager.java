/*
 * Keeps LogBody records as JSON strings in a private SharedPreferences file keyed by UUID, and
 * later uploads every stored record in one batch through ConnectionManager. After a successful
 * upload only the entries whose stored text is still unchanged are deleted, so records added or
 * rewritten during the upload survive for the next call. A failed upload leaves everything in
 * place. All methods do nothing when no application context existed at construction.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import com.dormetor.app.MainApplication;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

public class PendingLogsManager {

    private static PendingLogsManager sInstance;

    private SharedPreferences mPendingHistoryUploadSp;

    /**
     * If applicationContext is still null here, the preferences stay null for the life of the
     * cached singleton.
     */
    public PendingLogsManager() {
        if(MainApplication.applicationContext != null) {
           mPendingHistoryUploadSp = MainApplication.applicationContext.getSharedPreferences("PendingUploadHistory", Context.MODE_PRIVATE);
        }
    }

    public static PendingLogsManager getInstance() {
        if(sInstance == null) {
            sInstance = new PendingLogsManager();
        }

        return sInstance;
    }

    private ArrayList<LogBody> getLogBodyPendingUpload() {
        ArrayList<LogBody> result = new ArrayList<>();
        if(mPendingHistoryUploadSp != null) {
            // Values are cast to String, which holds because saveLogToSharedPreferences writes
            // only strings.
            for (Map.Entry<String, ?> entry : mPendingHistoryUploadSp.getAll().entrySet()) {
                // An entry saved with a null body holds the JSON text null, which parses to null
                // and is skipped.
                LogBody response = new Gson().fromJson((String) entry.getValue(), LogBody.class);
                if (response == null) {
                    continue;
                }
                // The flag is true only when a device id exists and Utils.isVpBySerial accepts it.
                response.fillMissingDetails(response.getDeviceId() != null && Utils.isVpBySerial(response.getDeviceId()));

                result.add(response);
            }
        }

        return result;
    }

    public void handlePendingHistoryLogs(CompositeDisposable compositeDisposable) {
        // Snapshot taken before the upload; success deletes only these entries, including
        // null-body ones that were never sent.
        final Map<String, ?> uploadedEntries = mPendingHistoryUploadSp != null ? mPendingHistoryUploadSp.getAll() : null;
        ArrayList<LogBody> logsBodiesList = getLogBodyPendingUpload();
        // An empty store sends no request.
        if(logsBodiesList.size() > 0) {
            ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, logsBodiesList.toArray(new LogBody[logsBodiesList.size()]),
                    new Response() {
                        @Override
                        public void onResponse(Object object) {
                            // On success the uploaded entries are removed. On failure they stay for
                            // the next call.
                            removeUploadedLogs(uploadedEntries);
                        }

                        @Override
                        public void onFailed(Object object) {
                            Timber.e("Upload of pending history records failed!");
                        }

                        @Override
                        public void onSubscribed(Disposable subscriber) {
                            // Lets the caller dispose the upload along with its other
                            // subscriptions.
                            compositeDisposable.add(subscriber);
                        }
                    });
        }
    }

    private void removeUploadedLogs(Map<String, ?> uploaded) {
        if(mPendingHistoryUploadSp != null && uploaded != null) {
            Map<String, ?> current = mPendingHistoryUploadSp.getAll();
            SharedPreferences.Editor editor = mPendingHistoryUploadSp.edit();
            for (Map.Entry<String, ?> entry : uploaded.entrySet()) {
                // Comparing with the current value keeps an entry that was overwritten under the
                // same key while the upload ran.
                if (entry.getValue() != null && entry.getValue().equals(current.get(entry.getKey()))) {
                    editor.remove(entry.getKey());
                }
            }
            // apply writes asynchronously and does not report failures.
            editor.apply();
        }
    }

    public void resetPendingLogBody() {
        if(mPendingHistoryUploadSp != null) {
            SharedPreferences.Editor editor = mPendingHistoryUploadSp.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * A null key is stored under the text "null", which String.valueOf produces.
     */
    public void saveLogToSharedPreferences(UUID key, LogBody value) {
        if (mPendingHistoryUploadSp != null) {
            SharedPreferences.Editor editor = mPendingHistoryUploadSp.edit();
            Gson gson = new Gson();
            StringWriter writer = new StringWriter();
            try {
                if (value == null) {
                    // a missing body is stored as a JSON null
                    gson.toJson(JsonNull.INSTANCE, gson.newJsonWriter(writer));
                } else {
                    gson.toJson(value, value.getClass(), gson.newJsonWriter(writer));
                }
            } catch (IOException e) {
                // Rethrown unchecked so the method keeps its plain signature.
                throw new JsonIOException(e);
            }
            editor.putString(String.valueOf(key), writer.toString());
            editor.apply();
        }
    }
}
