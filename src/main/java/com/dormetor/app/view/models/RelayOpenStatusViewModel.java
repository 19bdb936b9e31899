/*
 * Holds one integer relay-open status as LiveData, read-only to observers and set only through
 * setRelayOpenStatus on the main thread.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RelayOpenStatusViewModel extends ViewModel {

    private final MutableLiveData<Integer> relayOpenStatus = new MutableLiveData<>();

    public LiveData<Integer> getRelayOpenStatus() {
        return relayOpenStatus;
    }

    public void setRelayOpenStatus(Integer relayOpenStatus) {
        this.relayOpenStatus.setValue(relayOpenStatus);
    }
}
