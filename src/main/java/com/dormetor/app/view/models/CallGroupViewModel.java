/*
 * Exposes a paged list of call groups for one device, plus search-text and load-status LiveData
 * supplied by the caller. The constructor passes both, with the device id, to a data source
 * factory and builds the paged list from it. The getters return those same instances, so the
 * screen and the data source share them.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dormetor.app.adapters.CallGroupDataSourceFactory;
import com.dormetor.shared.data.types.CallGroup;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

public class CallGroupViewModel extends ViewModel {

    public LiveData<PagedList<CallGroup>> callGroupPagedList;
    public CallGroupDataSourceFactory callGroupDataSourceFactory;
    private MutableLiveData<Integer> mCallGroupLoadStatus;
    private MutableLiveData<String> mCallGroupSearchSearch;

    public CallGroupViewModel(String deviceId, MutableLiveData<String> callGroupSearch, MutableLiveData<Integer> callGroupLoadStatus) {
        mCallGroupSearchSearch = callGroupSearch;
        mCallGroupLoadStatus = callGroupLoadStatus;
        // Get the dataSourceFactory and build the LivePagedListBuilder
        callGroupDataSourceFactory = new CallGroupDataSourceFactory(deviceId, mCallGroupSearchSearch, callGroupLoadStatus);
        // Uses pages of 20 and a first load of 60 (three pages), and fetches the next page 20
        // items before the end. Placeholders are off, so the list holds only loaded items.
        PagedList.Config config =
                (new PagedList.Config.Builder())
                        .setPageSize(20)
                        .setInitialLoadSizeHint(60)
                        .setEnablePlaceholders(false)
                        .setPrefetchDistance(20)
                        .build();
        callGroupPagedList = new LivePagedListBuilder<>(callGroupDataSourceFactory, config).build();
    }

    public MutableLiveData<Integer> getCallGroupLoadStatus() {
        return mCallGroupLoadStatus;
    }

    public MutableLiveData<String> getGroupCallSearch() {
        return mCallGroupSearchSearch;
    }

}
