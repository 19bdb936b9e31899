/*
 * Holds one integer gate-load status as LiveData, read-only to observers and set only through
 * setGatesLoadStatus on the main thread.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GateLoadStatusViewModel extends ViewModel {

    private final MutableLiveData<Integer> gatesLoadStatus = new MutableLiveData<>();

    public LiveData<Integer> getGatesLoadStatus() {
        return gatesLoadStatus;
    }

    public void setGatesLoadStatus(Integer gatesLoadStatus) {
        this.gatesLoadStatus.setValue(gatesLoadStatus);
    }
}
