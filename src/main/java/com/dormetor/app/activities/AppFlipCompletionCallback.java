/*
 * Callback with two roles over one stored activity: b passes an activity result to
 * AppFlipActivity.onAppFlipResult, and completion passes the success flag to
 * DeviceScanActivity.attachEpRelayListener, so the activity must be the class its role casts to.
 */
package com.dormetor.app.activities;

import androidx.appcompat.app.e_2;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

public final class AppFlipCompletionCallback implements androidx.activity.result.b_2, PalMqttSignaling.ICompletion {
    public final e_2 activity;

    public AppFlipCompletionCallback(e_2 activity) {
        this.activity = activity;
    }

    @Override
    public void b(Object result) {
        AppFlipActivity.onAppFlipResult((AppFlipActivity) activity, (androidx.activity.result.a_2) result);
    }

    @Override
    public void completion(boolean successful) {
        DeviceScanActivity.attachEpRelayListener((DeviceScanActivity) activity, successful);
    }
}
