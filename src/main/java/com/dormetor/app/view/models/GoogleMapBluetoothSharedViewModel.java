/*
 * Shares one Boolean saved flag between screens; isSaved returns the mutable LiveData itself, so
 * holders can both observe it and set it.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GoogleMapBluetoothSharedViewModel extends ViewModel {
    private final MutableLiveData<Boolean> saved = new MutableLiveData<>();

    public MutableLiveData<Boolean> isSaved() {
        return saved;
    }

    public void setSaved(Boolean saved) {
        this.saved.setValue(saved);
    }
}
