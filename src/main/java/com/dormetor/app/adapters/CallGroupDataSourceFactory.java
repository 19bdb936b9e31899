package com.dormetor.app.adapters;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.v_2;

import com.dormetor.shared.data.types.CallGroup;

/**
 * Builds a new CallGroupDataSource on each create call and publishes it through
 * callGroupLiveDataSource.
 */
public class CallGroupDataSourceFactory extends v1.e_2.b_2 {
    private String mDeviceId;

    private v_2<v1.g_2<Integer, CallGroup>> callGroupLiveDataSource = new v_2<>();
    private LiveData<String> mSearchLiveData;
    public CallGroupDataSource callGroupDataSource;

    private v_2<Integer> mCallGroupLoadStatus;

    public CallGroupDataSourceFactory(String deviceId, LiveData<String> search, v_2<Integer> callGroupLoadStatus) {
        this.mDeviceId = deviceId;
        this.mSearchLiveData = search;
        this.mCallGroupLoadStatus = callGroupLoadStatus;
    }

    @NonNull
    @Override
    public v1.e_2<Integer, CallGroup> create() {
        String search = mSearchLiveData.getValue();
        // The search value is read only here, so a later search change reaches the list only
        // through a newly created source.
        callGroupDataSource = new CallGroupDataSource(mDeviceId, mSearchLiveData.getValue(), mCallGroupLoadStatus);
        callGroupLiveDataSource.postValue(callGroupDataSource);
        return callGroupDataSource;
    }
}
