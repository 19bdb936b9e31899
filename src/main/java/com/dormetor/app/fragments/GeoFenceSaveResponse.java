/*
 * Handles the server's answer to a geofence save started by GoogleMapFragment.saveChanges. On
 * success it copies the chosen map position and a 1000 radius into the fragment's geofence and
 * writes that geofence into the local device record, then on the UI thread sets status 3 and
 * navigates back. On failure it only sets status 4. Subscriptions are handed to the fragment's
 * CompositeDisposable so onDestroyView can cancel them.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;

class GeoFenceSaveResponse implements Response {
    final GoogleMapFragment fragment;

    private void goBackAfterSave() {
        this.fragment.mGatesSaveStatus.setValue(3);
        this.fragment.mActivity.getPalCommonActivityMethods().goBack();
    }

    @Override
    public void onResponse(Object t) {
//first we update the local data
        this.fragment.mCurrentGeoFence.setLatitude(this.fragment.mLatLng.latitude);
        this.fragment.mCurrentGeoFence.setLongitude(this.fragment.mLatLng.longitude);
        this.fragment.mCurrentGeoFence.setRadius(1000.0F);

        DormeTorDevice updateObject = new DormeTorDevice();
        // The same relay test as saveChanges picks the slot, so the local record gets the field
        // that was sent to the server.
        if (Utils.isInSecondRelaySetting(this.fragment.mDeviceIdComplete))
            updateObject.setGeoFence2(this.fragment.mCurrentGeoFence);
        else
            updateObject.setGeoFence1(this.fragment.mCurrentGeoFence);
        updateObject.setIsAutoOpen(this.fragment.mCurrentGeoFence.getEnabled());
        // The record is matched by the full device id, while the server call used the normalized
        // id.
        DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID
                        .eq(
                                this.fragment.mDeviceIdComplete),
                updateObject);

        Utils.runOnUIThread(this::goBackAfterSave);
    }

    @Override
    public void onFailed(Object t) {
        Utils.runOnUIThread(this::markSaveFailed);
    }


    @Override
    public void onSubscribed(Disposable d) {
        this.fragment.googleMapFragmentCompositeDisposable.add(d);
    }


    private void markSaveFailed() {
        this.fragment.mGatesSaveStatus.setValue(4);
    }

    public GeoFenceSaveResponse(GoogleMapFragment googleMapFragment) {

        this.fragment = googleMapFragment;
    }
}
