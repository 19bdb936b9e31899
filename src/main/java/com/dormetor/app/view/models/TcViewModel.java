/*
 * Holds one Boolean agreement status as LiveData, read-only to observers and set only through
 * setTcAgreementStatus on the main thread.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TcViewModel extends ViewModel {

    private final MutableLiveData<Boolean> tcAgreementStatus = new MutableLiveData<>();

    public LiveData<Boolean> getTcAgreementStatus() {
        return tcAgreementStatus;
    }

    public void setTcAgreementStatus(Boolean tcAgreementStatus) {
        this.tcAgreementStatus.setValue(tcAgreementStatus);
    }
}
