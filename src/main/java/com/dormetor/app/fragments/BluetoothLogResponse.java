/*
 * Handles the server reply to a Bluetooth open log sent by BluetoothListener. A success is
 * ignored, and on failure the same LogBody is saved through PendingLogsManager under a fresh
 * random UUID. The request's Disposable is added to the fragment's composite, so it is disposed
 * together with the fragment's other requests.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBody;

import java.util.UUID;

class BluetoothLogResponse implements Response {
    final BluetoothListener listener;
    final LogBody logBody;

    public BluetoothLogResponse(BluetoothListener listener, LogBody logBody) {
        this.listener = listener;
        this.logBody = logBody;
    }

    @Override
    public void onResponse(Object o) {

    }

    @Override
    public void onFailed(Object o) {
        PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logBody);
    }

    @Override
    public void onSubscribed(Disposable d) {
        listener.fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
