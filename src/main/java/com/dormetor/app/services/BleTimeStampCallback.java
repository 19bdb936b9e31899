/*
 * Finishes the log path for non-4G Bluetooth opens once the server-time request answers. Either
 * way the log time is overwritten, and then the log is uploaded with BleLogRetryCallback, which
 * queues it if that upload fails.
 */
package com.dormetor.app.services;

import com.dormetor.app.MainApplication;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.TimeStampResponse;

class BleTimeStampCallback implements Response {

    final BleGateListener listener;
    final LogBody logBody;

    BleTimeStampCallback(BleGateListener listener, LogBody logBody) {
        this.listener = listener;
        this.logBody = logBody;
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
        listener.screen.androidAutoCompositeDisposable.add(disposable);
    }

    @Override
    public void onFailed(Object response) {
        // With no server answer the last stored offset is reused, so the time is local seconds
        // plus "timeStampLong".
        Long currentEpoch = System.currentTimeMillis() / 1000L + Preferences.from(listener.context).getLong("timeStampLong");
        logBody.setTime(currentEpoch);
        ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{logBody}, new BleLogRetryCallback(this));
    }

    @Override
    public void onResponse(Object response) {
        TimeStampResponse timeStampRes = (TimeStampResponse) response;
        Long timeStampLong = System.currentTimeMillis() / 1000L;
        // The offset is server seconds minus local seconds, stored for later opens; for example
        // server 1,000,050 against local 1,000,000 stores 50.
        Long timeStamp = timeStampRes.getTs() - timeStampLong;
        Preferences.from(listener.context).setLong("timeStampLong", timeStamp);
        Long currentEpoch = System.currentTimeMillis() / 1000L + Preferences.from(listener.context).getLong("timeStampLong");
        logBody.setTime(currentEpoch);
        ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{logBody}, new BleLogRetryCallback(this));
    }
}
