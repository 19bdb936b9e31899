/*
 * Builds a new CallGroupDataSource each time the paging library asks for one. Each source takes
 * the device id, the current value of the search LiveData and the shared status LiveData. A search
 * change therefore applies only to sources created after it, once the current source is
 * invalidated.
 */
package com.dormetor.app.adapters;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.dormetor.shared.data.types.CallGroup;

public class CallGroupDataSourceFactory extends DataSource.Factory<Integer, CallGroup> {
    private String mDeviceId;

    private MutableLiveData<PageKeyedDataSource<Integer, CallGroup>> callGroupLiveDataSource = new MutableLiveData<>();
    private LiveData<String> mSearchLiveData;
    /**
     * Replaced by every create call, so it always refers to the most recently built source.
     */
    public CallGroupDataSource callGroupDataSource;

    /**
     * The same object is passed to every source this factory builds.
     */
    private MutableLiveData<Integer> mCallGroupLoadStatus;

    public CallGroupDataSourceFactory(String deviceId, LiveData<String> search, MutableLiveData<Integer> callGroupLoadStatus) {
        this.mDeviceId = deviceId;
        this.mSearchLiveData = search;
        this.mCallGroupLoadStatus = callGroupLoadStatus;
    }

    @NonNull
    @Override
    public DataSource<Integer, CallGroup> create() {
        String search = mSearchLiveData.getValue();
        // LiveData.getValue returns null while no value has been set, and that null is then sent
        // as the search string.
        callGroupDataSource = new CallGroupDataSource(mDeviceId, mSearchLiveData.getValue(), mCallGroupLoadStatus);
        // postValue lets create run on a background thread.
        callGroupLiveDataSource.postValue(callGroupDataSource);
        return callGroupDataSource;
    }
}
