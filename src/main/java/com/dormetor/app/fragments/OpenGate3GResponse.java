/*
 * Turns the answer to one device's network open request into a numeric gate-open status on the
 * fragment's view model. The fragment is the shared state: its status handler, activity, view
 * model and composite disposable are all reached through the fragment field, and onSubscribed ties
 * the request to that composite.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.OpenGateRes;

/**
 * Handles the network open answer for one device. Every branch cancels all pending callbacks on
 * mStatusHandler before setting the status on the UI thread.
 */
class OpenGate3GResponse implements Response {

    final GatesFragment fragment;
    /**
     * Used only for its id, which a confirmed open passes to setLastOpenTimeStamp.
     */
    final DormeTorDevice device;

    public OpenGate3GResponse(GatesFragment gatesFragment, DormeTorDevice dormeTorDevice) {
        this.fragment = gatesFragment;
        this.device = dormeTorDevice;
    }

    @Override
    public void onFailed(Object error) {
        // A failed request and a rejected open both end in status 4.
        this.fragment.mStatusHandler.removeCallbacksAndMessages(null);
        this.fragment.mActivity.runOnUiThread(this::setOpenStatus4OnFailed);
    }

    @Override
    public void onResponse(Object response) {
        // The cast throws ClassCastException if the answer is not an OpenGateRes.
        OpenGateRes openGateRes = (OpenGateRes) response;
        // Only a confirmed open records the last-open time.
        if (openGateRes.isConfirmed()) {
            this.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            // Runs on the callback thread, before the status update is queued.
            this.fragment.setLastOpenTimeStamp(this.device.getDeviceId());
            this.fragment.mActivity.runOnUiThread(this::setOpenStatus3);
        } else if (openGateRes.isGroupViolation()) {
            this.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.fragment.mActivity.runOnUiThread(this::setOpenStatus8);
        } else if (openGateRes.isTimerEvent()) {
            this.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.fragment.mActivity.runOnUiThread(this::setOpenStatus12);
        } else {
            this.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.fragment.mActivity.runOnUiThread(this::setOpenStatus4OnRejected);
        }
    }

    @Override
    public void onSubscribed(Disposable disposable) {
        this.fragment.gatesFragmentCompositeDisposable.add(disposable);
    }

    private void setOpenStatus12() {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(12);
    }

    /**
     * Both this and setOpenStatus4OnRejected write 4 and differ only in which branch calls them.
     */
    private void setOpenStatus4OnFailed() {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    private void setOpenStatus4OnRejected() {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    private void setOpenStatus8() {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(8);
    }

    private void setOpenStatus3() {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(3);
    }
}
