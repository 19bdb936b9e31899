/*
 * Handles the reply to a network gate-open request for one device. Each outcome stores
 * randomNumber as the fragment's mCurrentEpochTime, clears mStatusHandler, records a NETWORK
 * result in mDualOpenStatusManager under that value and posts the matching code to
 * mGateOpenViewModel. Only a confirmed open also stamps the device's last open time. The reply's
 * flags are checked in the order confirmed, group violation, timer, so the first true flag wins.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.OpenGateRes;

class NetworkOpenResponse implements Response {
    /**
     * This value is copied into mCurrentEpochTime before any status update, and every updateValue
     * call here passes it as the first argument.
     */
    final Long randomNumber;
    final DormeTorDevice device;
    final GatesFragment fragment;

    public NetworkOpenResponse(GatesFragment fragment, Long randomNumber, DormeTorDevice device) {
        this.fragment = fragment;
        this.randomNumber = randomNumber;
        this.device = device;
    }

    @Override
    public void onResponse(Object o) {
        // It is set first so the updateValue calls below read this request's number, not one left
        // by an earlier open.
        fragment.mCurrentEpochTime = randomNumber;
        OpenGateRes openGateRes = (OpenGateRes) o;
        if (openGateRes.isConfirmed()) {
            // removeCallbacksAndMessages(null) clears every queued runnable and message on the
            // handler, not just those from this request.
            fragment.mStatusHandler.removeCallbacksAndMessages(null);
            // Group violations, timer events and failures do not record a last open time.
            fragment.setLastOpenTimeStamp(device.getDeviceId());
            fragment.mDualOpenStatusManager.updateValue(fragment.mCurrentEpochTime, "NETWORK", 3);
            fragment.mActivity.runOnUiThread(() -> NetworkOpenResponse.applyConfirmedStatus(NetworkOpenResponse.this));
        } else if (openGateRes.isGroupViolation()) {
            fragment.mStatusHandler.removeCallbacksAndMessages(null);
            fragment.mDualOpenStatusManager.updateValue(fragment.mCurrentEpochTime, "NETWORK", 8);
            fragment.mActivity.runOnUiThread(() -> NetworkOpenResponse.applyGroupViolationStatus(NetworkOpenResponse.this));
        } else if (openGateRes.isTimerEvent()) {
            fragment.mDualOpenStatusManager.updateValue(fragment.mCurrentEpochTime, "NETWORK", 12);
            fragment.mStatusHandler.removeCallbacksAndMessages(null);
            fragment.mActivity.runOnUiThread(() -> NetworkOpenResponse.applyTimerStatus(NetworkOpenResponse.this));
        } else {
            fragment.mStatusHandler.removeCallbacksAndMessages(null);
            fragment.mDualOpenStatusManager.updateValue(fragment.mCurrentEpochTime, "NETWORK", 4);
            fragment.mActivity.runOnUiThread(() -> NetworkOpenResponse.applyDefaultStatus(NetworkOpenResponse.this));
        }
    }

    private static void applyGroupViolationStatus(NetworkOpenResponse networkOpenResponse) {
        networkOpenResponse.setGroupViolationOpenStatus();
    }

    private static void applyFailedStatus(NetworkOpenResponse networkOpenResponse) {
        networkOpenResponse.setFailedOpenStatus();
    }

    private static void applyConfirmedStatus(NetworkOpenResponse networkOpenResponse) {
        networkOpenResponse.setConfirmedOpenStatus();
    }

    private static void applyDefaultStatus(NetworkOpenResponse networkOpenResponse) {
        networkOpenResponse.setDefaultOpenStatus();
    }

    private static void applyTimerStatus(NetworkOpenResponse networkOpenResponse) {
        networkOpenResponse.setTimerOpenStatus();
    }

    @Override
    public void onFailed(Object o) {
        // A failed request follows the same steps as the fallback reply branch, ending in code 4.
        fragment.mCurrentEpochTime = randomNumber;
        fragment.mStatusHandler.removeCallbacksAndMessages(null);
        fragment.mDualOpenStatusManager.updateValue(fragment.mCurrentEpochTime, "NETWORK", 4);
        fragment.mActivity.runOnUiThread(() -> NetworkOpenResponse.applyFailedStatus(NetworkOpenResponse.this));
    }

    private void setFailedOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    private void setConfirmedOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(3);
    }

    private void setGroupViolationOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(8);
    }

    private void setTimerOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(12);
    }

    private void setDefaultOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    @Override
    public void onSubscribed(Disposable d) {
        fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
