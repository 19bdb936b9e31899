/*
 * Supplies call groups to the Paging library in pages of PAGE_SIZE, keyed by the start offset sent
 * to the server. Each load method posts a status to the shared LiveData and calls
 * ConnectionManager.deviceGetCallGroupsForDevice with the device id, an offset, PAGE_SIZE and the
 * search string. The response callback then hands the returned call groups and a neighbouring page
 * key to the paging callback. Device id and search are fixed per instance, so a different search
 * needs a new data source.
 */
package com.dormetor.app.adapters;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.PageKeyedDataSource;

import com.dormetor.app.MainApplication;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.responses.IntercomCallGroupRes;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Pages call groups for one device and one search string, keyed by list offset. Status 1 is posted
 * before each request and 3 on each response; 4 when the initial load or a following page fails.
 */
public class CallGroupDataSource extends PageKeyedDataSource<Integer, CallGroup> {

    /**
     * Number of call groups requested per call, and also the step between consecutive page keys.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Start offset used by loadInitial, and also sent by loadBefore whatever its key.
     */
    private static final int FIRST_PAGE = 0;
    /**
     * One LiveData object is shared by every source built by the same factory, so statuses from
     * successive sources land in the same place.
     */
    private MutableLiveData<Integer> mCallGroupLoadStatus;
    private String mDeviceId;
    private String mSearch;


    /**
     * Fields are set only here, so each instance keeps one device id and one search string for its
     * whole life.
     */
    public CallGroupDataSource(String deviceId, String search, MutableLiveData<Integer> callGroupLoadStatus) {
        this.mDeviceId = deviceId;
        this.mSearch = search;
        this.mCallGroupLoadStatus = callGroupLoadStatus;
    }


    @Override
    public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, CallGroup> callback) {

        // postValue can be called from any thread, so the status can be posted from the paging
        // load thread and from the response callback alike.
        mCallGroupLoadStatus.postValue(1);

        // The page key params.key is sent as the start offset of the request.
        ConnectionManager.getInstance().deviceGetCallGroupsForDevice(MainApplication.applicationContext, mDeviceId, params.key, PAGE_SIZE, mSearch, new Response() {
            @Override
            public void onSubscribed(Disposable disposable) {
            }

            @Override
            public void onResponse(Object obj) {
                // When the response is null, neither status 3 nor onResult is posted, and the
                // status stays at 1.
                IntercomCallGroupRes callGroupRes = (IntercomCallGroupRes) obj;
                if (callGroupRes != null) {
                    mCallGroupLoadStatus.postValue(3);
                    // For count 45, start 20 and len 20 this gives 45 > 0, so the next key is
                    // params.key + 20. A null key ends forward paging.
                    Integer nextKeys =
                            ((callGroupRes.getCount() - callGroupRes.getStart()) + callGroupRes.getLen() > 0) ? params.key + PAGE_SIZE : null;

                    // A null nextKeys stops paging forward; otherwise the paging library calls
                    // loadAfter again with it.
                    callback.onResult(callGroupRes.getCallGroups(), nextKeys);
                }
            }

            @Override
            public void onFailed(Object obj) {
                // On failure the status changes, but the callback is not called, so this page
                // delivers no rows.
                mCallGroupLoadStatus.postValue(4);
            }
        });
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, CallGroup> callback) {
        mCallGroupLoadStatus.postValue(1);


        ConnectionManager.getInstance().deviceGetCallGroupsForDevice(MainApplication.applicationContext, mDeviceId, FIRST_PAGE, PAGE_SIZE, mSearch, new Response() {

            @Override
            public void onSubscribed(Disposable disposable) {
            }

            @Override
            public void onResponse(Object obj) {
                IntercomCallGroupRes callGroupRes = (IntercomCallGroupRes) obj;
                mCallGroupLoadStatus.postValue(3);
                // Status 3 is posted here before the null check. For key 40 the previous key is
                // 20; key 0 gives null, which stops paging backward.
                Integer previousPage = (params.key > 0) ? params.key - PAGE_SIZE : null;
                if (callGroupRes != null) {
                    callback.onResult(callGroupRes.getCallGroups(), previousPage);
                }
            }

            @Override
            public void onFailed(Object obj) {

            }
        });
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, CallGroup> callback) {

        // Status 1 marks the first request in flight; the response callback changes it to 3 or 4.
        mCallGroupLoadStatus.postValue(1);

        ConnectionManager.getInstance().deviceGetCallGroupsForDevice(MainApplication.applicationContext, mDeviceId, FIRST_PAGE, PAGE_SIZE, mSearch, new Response() {

            @Override
            public void onSubscribed(Disposable disposable) {

            }

            @Override
            public void onResponse(Object obj) {
                // Status 3 is posted even when the response turns out to be null.
                mCallGroupLoadStatus.postValue(3);
                IntercomCallGroupRes callGroupRes = (IntercomCallGroupRes) obj;
                if (callGroupRes != null) {
                    // The null previous key means no loadBefore from the first page. The next key
                    // of 20 becomes params.key of the first loadAfter, the offset just past the
                    // first 20 rows.
                    callback.onResult(callGroupRes.getCallGroups(), null, PAGE_SIZE);
                }
            }

            @Override
            public void onFailed(Object obj) {
                mCallGroupLoadStatus.postValue(4);
            }
        });
    }
}
