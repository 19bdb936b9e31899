/*
 * Holds one integer gate-open status as LiveData, read-only to observers and set only through
 * setGatesOpenStatus on the main thread.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GateOpenStatusViewModel extends ViewModel {

    private final MutableLiveData<Integer> gatesOpenStatus = new MutableLiveData<>();

    public LiveData<Integer> getGatesOpenStatus() {
        return gatesOpenStatus;
    }

    public void setGatesOpenStatus(Integer gatesOpenStatus) {
        this.gatesOpenStatus.setValue(gatesOpenStatus);
    }
}
