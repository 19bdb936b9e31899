/*
 * Loads a device's authorized users page by page for the Paging library, with each key being the
 * start offset sent to the server. Each load calls ConnectionManager.deviceGetAuthUsersForDevice
 * with the device id and the search text fixed at construction. On a response, it sets the total
 * count in mUsersCount and passes the users to the paging callback. Progress is reported as
 * integer codes on the shared mUserLoadStatus LiveData.
 */
package com.dormetor.app.adapters;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.PageKeyedDataSource;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.User;
import com.dormetor.shared.data.types.responses.DeviceUsersV2Res;

public class UserDataSource extends PageKeyedDataSource<Integer, User> {

    /**
     * Both the number of users asked for and the step between keys, so keys run 0, 100, 200 and so
     * on.
     */
    public static final int PAGE_SIZE = 100;
    private static final int FIRST_PAGE = 0;
    private MutableLiveData<Integer> mUsersCount;
    private String mSearch;
    private String mDeviceId;
    private MutableLiveData<Integer> mUserLoadStatus;


    public UserDataSource(String deviceId, MutableLiveData<Integer> usersCount, String mSearch, MutableLiveData<Integer> mUserLoadStatus) {
        this.mDeviceId      = deviceId;
        this.mUsersCount    = usersCount;
        this.mSearch        = mSearch;
        this.mUserLoadStatus = mUserLoadStatus;
    }

    @Override
    public void loadInitial(LoadInitialParams<Integer> params, LoadInitialCallback<Integer, User> callback) {
        // mUserLoadStatus gets 1 when a request starts, 3 when a response arrives, and 4 when the
        // initial load or a following page fails.
        mUserLoadStatus.postValue(1);
        ConnectionManager.getInstance().deviceGetAuthUsersForDevice(
                MainApplication.applicationContext,
                mDeviceId,
                FIRST_PAGE,
                PAGE_SIZE,
                mSearch,
                new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {}

                    @Override
                    public void onResponse(Object o) {
                        mUserLoadStatus.postValue(3);
                        DeviceUsersV2Res response = (DeviceUsersV2Res) o;
                        if (response != null) {
                            // LiveData.setValue must be called on the main thread, so this
                            // response callback has to arrive there; the status codes use
                            // postValue, which works from any thread.
                            mUsersCount.setValue(response.getCount());
                            // A null previous key stops paging backward, and PAGE_SIZE becomes the
                            // key for the first loadAfter.
                            callback.onResult(response.getUsers(), null, PAGE_SIZE);
                        }
                    }

                    @Override
                    public void onFailed(Object o) {
                        mUserLoadStatus.postValue(4);
                    }
                }
        );
    }

    @Override
    public void loadBefore(LoadParams<Integer> params, LoadCallback<Integer, User> callback) {
        mUserLoadStatus.postValue(1);
        ConnectionManager.getInstance().deviceGetAuthUsersForDevice(
                MainApplication.applicationContext,
                mDeviceId,
                FIRST_PAGE,
                PAGE_SIZE,
                mSearch, new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {

                    }

                    @Override
                    public void onResponse(Object o) {
                        DeviceUsersV2Res response = (DeviceUsersV2Res) o;
                        mUserLoadStatus.postValue(3);
                        // The previous key is this key minus PAGE_SIZE, or null once the key is 0.
                        // For example, key 200 gives 100 and key 0 gives null.
                        Integer page = params.key > 0 ? (params.key - PAGE_SIZE) : null;
                        if (response != null) {
                            mUsersCount.setValue(response.getCount());
                            callback.onResult(response.getUsers(), page);
                        }
                    }

                    @Override
                    public void onFailed(Object o) {

                    }
                }
        );
    }

    @Override
    public void loadAfter(LoadParams<Integer> params, LoadCallback<Integer, User> callback) {
        mUserLoadStatus.postValue(1);
        ConnectionManager.getInstance().deviceGetAuthUsersForDevice(
                MainApplication.applicationContext,
                mDeviceId,
                params.key,
                PAGE_SIZE,
                mSearch, new Response() {
                    @Override
                    public void onSubscribed(Disposable disposable) {

                    }

                    @Override
                    public void onResponse(Object o) {
                        DeviceUsersV2Res response = (DeviceUsersV2Res) o;
                        if(response != null) {
                            mUserLoadStatus.postValue(3);

                            // remainData is the total count minus the start of the returned page.
                            int remainData = response.getCount() - response.getStart();

                            // Paging continues with params.key + PAGE_SIZE while remainData plus
                            // the returned length is above zero; otherwise null ends it. For
                            // example, count 250, start 200 and len 50 give 50 + 50 = 100 > 0, so
                            // key 200 leads to key 300.
                            Integer page = (remainData + response.getLen()) > 0 ? params.key + PAGE_SIZE : null;

                            mUsersCount.setValue(response.getCount());
                            callback.onResult(response.getUsers(), page);
                        }
                    }

                    @Override
                    public void onFailed(Object o) {
                        mUserLoadStatus.postValue(4);
                    }
                }
        );
    }
}
