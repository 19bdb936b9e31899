/*
 * Builds a new UserDataSource each time the paging system asks for one, reading the current search
 * text from mSearchLiveData at that moment so a new source picks up a changed search. Each source
 * is kept in the public userDataSource field and posted on userLiveDataSource. Every source shares
 * the same count and load-status LiveData objects.
 */
package com.dormetor.app.adapters;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import com.dormetor.shared.data.types.User;

public class UserDataSourceFactory extends DataSource.Factory {
    public UserDataSource userDataSource;
    private MutableLiveData<PageKeyedDataSource<Integer, User>> userLiveDataSource;
    private String mDeviceId;
    private MutableLiveData<Integer> mUsersCount;
    private LiveData<String> mSearchLiveData;
    private MutableLiveData<Integer> mUserLoadStatus;

    public UserDataSourceFactory(String deviceId, MutableLiveData<Integer> usersCount, LiveData<String> searchLiveData, MutableLiveData<Integer> mUserLoadStatus) {
        this.userLiveDataSource     = new MutableLiveData<>();
        this.mDeviceId              = deviceId;
        this.mUsersCount            = usersCount;
        this.mSearchLiveData        = searchLiveData;
        this.mUserLoadStatus        = mUserLoadStatus;
    }


    @Override
    public DataSource<Integer, User> create() {
        mSearchLiveData.getValue();
        // getValue is null until a search value is set, and that null is passed on as the search
        // text.
        userDataSource = new UserDataSource(mDeviceId, mUsersCount, mSearchLiveData.getValue(), mUserLoadStatus);
        userLiveDataSource.postValue(userDataSource);
        return userDataSource;
    }
}
