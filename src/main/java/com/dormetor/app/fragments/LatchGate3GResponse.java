/*
 * Receives the reply to the network latch request sent by GatesItemListener and sets the final
 * latch status on the fragment. Each outcome first clears every pending callback on
 * mStatusHandler. That removes the 15-second timeout, so its status 6 can't overwrite the real
 * result.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.OpenGateRes;

class LatchGate3GResponse implements Response {

    final GatesItemListener listener;
    final DormeTorDevice device;
    final Boolean turnLatchOn;

    public LatchGate3GResponse(GatesItemListener listener, DormeTorDevice device, Boolean turnLatchOn) {
        this.listener = listener;
        this.device = device;
        this.turnLatchOn = turnLatchOn;
    }

    /**
     * On failure, status 6 and the failure message are posted back through the handler after its
     * queue is cleared.
     */
    @Override
    public void onFailed(Object error) {
        this.listener.fragment.mStatusHandler.removeCallbacksAndMessages(null);
        this.listener.fragment.mStatusHandler.post(() -> {
            this.listener.fragment.mActivity.runOnUiThread(() -> this.listener.fragment.mGateOpenViewModel.setGatesOpenStatus(6));
            this.listener.fragment.showGateLatchFailedMessage();
        });
    }

    /**
     * Checked in order. Confirmed gives status 7, the success message, the device's last-open time
     * and latch state, and a widget refresh. A group violation gives status 8 with no message.
     * Anything else gives status 6 and the failure message.
     */
    @Override
    public void onResponse(Object response) {
        OpenGateRes openGateRes = (OpenGateRes) response;
        if (openGateRes.isConfirmed()) {
            this.listener.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.listener.fragment.mActivity.runOnUiThread(() -> this.listener.fragment.mGateOpenViewModel.setGatesOpenStatus(7));
            this.listener.fragment.showGateLatchSuccessMessage();
            this.listener.fragment.setLastOpenTimeStamp(this.device.getDeviceId());
            this.listener.fragment.setLatchStatus(this.device.getDeviceId(), this.turnLatchOn);
            this.listener.fragment.mActivity.getPalCommonActivityMethods().updatePalWidget();
        } else if (openGateRes.isGroupViolation()) {
            this.listener.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.listener.fragment.mActivity.runOnUiThread(() -> this.listener.fragment.mGateOpenViewModel.setGatesOpenStatus(8));
        } else {
            this.listener.fragment.mStatusHandler.removeCallbacksAndMessages(null);
            this.listener.fragment.mActivity.runOnUiThread(() -> this.listener.fragment.mGateOpenViewModel.setGatesOpenStatus(6));
            this.listener.fragment.showGateLatchFailedMessage();
        }
    }

    /**
     * Adding the subscription to the fragment's composite lets the fragment dispose of this
     * request along with its other work.
     */
    @Override
    public void onSubscribed(Disposable disposable) {
        this.listener.fragment.gatesFragmentCompositeDisposable.add(disposable);
    }
}
