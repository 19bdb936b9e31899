/*
 * Receives the upload result of the relay log written after openVpRelay. Success is ignored, and a
 * failed upload is kept through PendingLogsManager under a fresh random UUID, so each failure gets
 * its own entry.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBody;

import java.util.UUID;

class VpRelayLogResponse implements Response {
    @Override
    public void onResponse(Object response) {}
    final GatesItemListener listener;
    final LogBody logBody;

    public VpRelayLogResponse(GatesItemListener listener, LogBody logBody) {
        this.listener = listener;
        this.logBody = logBody;
    }

    @Override
    public void onFailed(Object error) {
        PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), this.logBody);
    }

    @Override
    public void onSubscribed(Disposable disposable) {
        this.listener.fragment.gatesFragmentCompositeDisposable.add(disposable);
    }
}
