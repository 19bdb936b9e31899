/*
 * Exposes a paged list of users for one device, plus three LiveData objects supplied by the
 * caller: users count, search text and load status. All three, with the device id, go to a data
 * source factory from which the paged list is built. The getters return those same instances, so
 * the screen and the data source share them.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dormetor.app.adapters.UserDataSourceFactory;
import com.dormetor.shared.data.types.User;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

public class UserViewModel extends ViewModel {

    public LiveData<PagedList<User>> userPagedList;
    public UserDataSourceFactory userDataSourceFactory;
    private MutableLiveData<Integer> mUsersCount;
    private MutableLiveData<Integer> mUserLoadStatus;
    private MutableLiveData<String> mUserSearch;

    public UserViewModel(String deviceId, MutableLiveData<Integer> usersCount, MutableLiveData<String> userSearch, MutableLiveData<Integer> userLoadStatus) {
        mUserSearch = userSearch;
        mUsersCount = usersCount;
        mUserLoadStatus = userLoadStatus;
        // Get the dataSourceFactory and build the LivePagedListBuilder
        userDataSourceFactory = new UserDataSourceFactory(deviceId, usersCount, mUserSearch, userLoadStatus);
        // Uses pages of 100 and a first load of 300 (three pages), and fetches the next page 100
        // items before the end. Placeholders are off, so the list holds only loaded items.
        PagedList.Config config =
                (new PagedList.Config.Builder())
                .setPageSize(100)
                .setInitialLoadSizeHint(300)
                .setEnablePlaceholders(false)
                .setPrefetchDistance(100)
                .build();
        userPagedList = new LivePagedListBuilder<>(userDataSourceFactory, config).build();
    }

    public MutableLiveData<Integer> getUserLoadStatus() {
        return mUserLoadStatus;
    }

    public MutableLiveData<String> getUserSearch() {
        return mUserSearch;
    }

    public MutableLiveData<Integer> getUsersCount() {
        return mUsersCount;
    }
}
