/*
 * Receives the device list result for GatesFragment and reports it through mGateLoadViewModel on
 * the UI thread. A non-empty DeviceRes is written to the fragment's database with addGates, and
 * all widgets are refreshed before status 3 is set. An empty list sets status 2, and a failure
 * sets status 4. The request's Disposable is added to the fragment's composite.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.DeviceRes;

class DeviceLoadResponse implements Response {
    final GatesFragment fragment;

    public DeviceLoadResponse(GatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object o) {
        DeviceRes deviceRes = (DeviceRes) o;
        // An empty list writes nothing, so the database and widgets stay as they were.
        if (deviceRes.getDevices().size() > 0) {
            // The database write and the widget refresh run on the callback's own thread; only the
            // status change is posted to the UI thread.
            fragment.getDB().addGates(deviceRes, fragment.mActivity);
            Utils.updateAllWidgets(fragment.mActivity);
            fragment.mActivity.runOnUiThread(() -> DeviceLoadResponse.applyLoadedLoadStatus(DeviceLoadResponse.this));
        } else {
            fragment.mActivity.runOnUiThread(() -> DeviceLoadResponse.applyReadyLoadStatus(DeviceLoadResponse.this));
        }
    }

    private static void applyFailedLoadStatus(DeviceLoadResponse deviceLoadResponse) {
        deviceLoadResponse.setFailedLoadStatus();
    }

    private static void applyReadyLoadStatus(DeviceLoadResponse deviceLoadResponse) {
        deviceLoadResponse.setReadyLoadStatus();
    }

    private static void applyLoadedLoadStatus(DeviceLoadResponse deviceLoadResponse) {
        deviceLoadResponse.setLoadedLoadStatus();
    }

    private void setFailedLoadStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(4);
    }

    private void setLoadedLoadStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(3);
    }

    private void setReadyLoadStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(2);
    }

    @Override
    public void onFailed(Object o) {
        fragment.mActivity.runOnUiThread(() -> DeviceLoadResponse.applyFailedLoadStatus(DeviceLoadResponse.this));
    }

    @Override
    public void onSubscribed(Disposable d) {
        fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
