/*
 * Receives the log upload that BleTimeStampCallback makes after it restamps a Bluetooth log. It
 * reaches the screen and the log through that callback and joins the screen's disposables. On
 * failure it saves the log under a new random UUID with PendingLogsManager.
 */
package com.dormetor.app.services;

import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.Response;

import java.util.UUID;

class BleLogRetryCallback implements Response {

    final BleTimeStampCallback timeStampCallback;

    BleLogRetryCallback(BleTimeStampCallback timeStampCallback) {
        this.timeStampCallback = timeStampCallback;
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
        timeStampCallback.listener.screen.androidAutoCompositeDisposable.add(disposable);
    }

    @Override
    public void onFailed(Object response) {
        PendingLogsManager.getInstance().saveLogToSharedPreferences(UUID.randomUUID(), timeStampCallback.logBody);
    }

    @Override
    public void onResponse(Object response) {
    }
}
