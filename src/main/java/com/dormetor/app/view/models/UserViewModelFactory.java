/*
 * Carries the device id and three shared LiveData objects into UserViewModel, which has only a
 * constructor that takes arguments and so cannot be built by the default provider factory.
 */
package com.dormetor.app.view.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class UserViewModelFactory implements ViewModelProvider.Factory {
    private String mDeviceId;
    private MutableLiveData<Integer> mUsersCount;
    private MutableLiveData<Integer> mUserLoadStatus;
    private MutableLiveData<String> mUserSearch;

    public UserViewModelFactory(String deviceId, MutableLiveData<Integer> usersCount, MutableLiveData<String> userSearch, MutableLiveData<Integer> userLoadStatus) {
        mDeviceId = deviceId;
        mUsersCount = usersCount;
        mUserSearch = userSearch;
        mUserLoadStatus = userLoadStatus;
    }

    /**
     * The requested class is not checked, so ask only for UserViewModel; any other type fails the
     * cast where the result is used.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modalclass) {
        //noinspection unchecked
        return (T) new UserViewModel(mDeviceId, mUsersCount, mUserSearch, mUserLoadStatus);
    }
}
