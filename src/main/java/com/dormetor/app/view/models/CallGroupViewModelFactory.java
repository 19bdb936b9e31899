/*
 * Carries the device id and the two shared LiveData objects into CallGroupViewModel, which has no
 * no-argument constructor and so needs this factory for ViewModelProvider.
 */
package com.dormetor.app.view.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

public class CallGroupViewModelFactory implements ViewModelProvider.Factory {
    private String mDeviceId;
    private MutableLiveData<String> mCallGroupSearch;
    private MutableLiveData<Integer> mCallGroupLoadStatus;

    public CallGroupViewModelFactory(String deviceId, MutableLiveData<String> callGroupSearch, MutableLiveData<Integer> callGroupLoadStatus) {
        mDeviceId = deviceId;
        mCallGroupSearch = callGroupSearch;
        mCallGroupLoadStatus = callGroupLoadStatus;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modalclass) {
        // The requested class is not consulted, so ask only for CallGroupViewModel; any other type
        // fails the cast where the result is used.
        return (T) new CallGroupViewModel(mDeviceId, mCallGroupSearch, mCallGroupLoadStatus);
    }
}
