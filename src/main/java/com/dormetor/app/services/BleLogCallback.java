/*
 * Receives the direct log upload that BleGateListener makes for 4G+BT devices. The subscription
 * joins the screen's composite disposable, so screen cleanup clears it. On failure the log is
 * saved under a new random UUID through PendingLogsManager, and success needs no action.
 */
package com.dormetor.app.services;

import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBody;

import java.util.UUID;

class BleLogCallback implements Response {

    final BleGateListener listener;
    final LogBody logBody;

    BleLogCallback(BleGateListener listener, LogBody logBody) {
        this.listener = listener;
        this.logBody = logBody;
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
        listener.screen.androidAutoCompositeDisposable.add(disposable);
    }

    @Override
    public void onFailed(Object response) {
        PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), logBody);
    }
    @Override
    public void onResponse(Object response) {
    }
}
