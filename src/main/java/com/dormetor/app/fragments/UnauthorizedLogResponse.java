/*
 * Handles the unauthorized-log reply for a guest entrance and either sets a status on the fragment
 * or opens LprInviteUserFragment for the logged car.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.UnauthorizedLogRes;

class UnauthorizedLogResponse implements Response {

    final GatesItemListener listener;
    final DormeTorDevice device;

    public UnauthorizedLogResponse(GatesItemListener listener, DormeTorDevice device) {
        this.listener = listener;
        this.device = device;
    }

    /**
     * Any request failure gives status 11.
     */
    @Override
    public void onFailed(Object error) {
        listener.fragment.mActivity.runOnUiThread(() -> listener.fragment.mGateOpenViewModel.setGatesOpenStatus(11));
    }

    /**
     * Order matters: a full park gives 9 even when there is also a group violation, which gives 8,
     * and no log gives 10. Only a found log gives status 2 and opens the invite screen with the
     * car id, the image link and the full device id, even though the request used the id without
     * its first five characters.
     */
    @Override
    public void onResponse(Object response) {
        UnauthorizedLogRes unauthorizedLog = (UnauthorizedLogRes) response;
        if (unauthorizedLog.parkIsFull()) {
            listener.fragment.mActivity.runOnUiThread(() -> listener.fragment.mGateOpenViewModel.setGatesOpenStatus(9));
        } else if (unauthorizedLog.isGroupViolation()) {
            listener.fragment.mActivity.runOnUiThread(() -> listener.fragment.mGateOpenViewModel.setGatesOpenStatus(8));
        } else if (!unauthorizedLog.isLogExists()) {
            listener.fragment.mActivity.runOnUiThread(() -> listener.fragment.mGateOpenViewModel.setGatesOpenStatus(10));
        } else {
            listener.fragment.mActivity.runOnUiThread(() -> listener.fragment.mGateOpenViewModel.setGatesOpenStatus(2));
            Fragment lprInviteUserFragment = new LprInviteUserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("carId", unauthorizedLog.getCarId());
            bundle.putString("imgLink", unauthorizedLog.getImg());
            bundle.putString("deviceId", this.device.getDeviceId());
            lprInviteUserFragment.setArguments(bundle);
            listener.fragment.mActivity.getPalCommonActivityMethods().beginTransaction(lprInviteUserFragment, true, "LprInviteUserFragment");
        }
    }

    /**
     * Registered with the fragment's composite, like the other replies.
     */
    @Override
    public void onSubscribed(Disposable disposable) {
        this.listener.fragment.gatesFragmentCompositeDisposable.add(disposable);
    }
}
