/*
 * Shares seven LiveData channels between map-option screens. They are the enabled, confirmation
 * and nearDistance flags, the save and Bluetooth press signals, a Bluetooth update flag, and an
 * integer retryUpdated value. Every getter returns the MutableLiveData itself, so holders can also
 * write to it, and the setters use setValue, so they must run on the main thread. Each channel has
 * no value until it is first set, and observers get nothing before that.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GoogleMapOptionsSharedViewModel extends ViewModel {

    private final MutableLiveData<Boolean> enabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> confirmation = new MutableLiveData<>();
    private final MutableLiveData<Boolean> nearDistance = new MutableLiveData<>();

    private final MutableLiveData<Boolean> savePressed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> blePressed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> bleUpdated = new MutableLiveData<>();
    private final MutableLiveData<Integer> retryUpdated = new MutableLiveData<>();

    public MutableLiveData<Boolean> getConfirmation() {
        return confirmation;
    }

    public MutableLiveData<Boolean> getEnabled() {
        return enabled;
    }

    public MutableLiveData<Boolean> getNearDistance() {
        return nearDistance;
    }

    public MutableLiveData<Integer> getRetryUpdated() {
        return retryUpdated;
    }

    public MutableLiveData<Boolean> isBlePressed() {
        return blePressed;
    }

    public MutableLiveData<Boolean> isBleUpdated() {
        return bleUpdated;
    }

    public MutableLiveData<Boolean> isSavePressed() {
        return savePressed;
    }

    public void setBlePressed(Boolean blePressed) {
        this.blePressed.setValue(blePressed);
    }

    public void setBleUpdated(Boolean bleUpdated) {
        this.bleUpdated.setValue(bleUpdated);
    }

    public void setConfirmation(Boolean confirmation) {
        this.confirmation.setValue(confirmation);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled.setValue(enabled);
    }

    public void setNearDistance(Boolean nearDistance) {
        this.nearDistance.setValue(nearDistance);
    }

    public void setRetryUpdated(Integer retryUpdated) {
        this.retryUpdated.setValue(retryUpdated);
    }

    /**
     * This is the setter for the savePressed channel that isSavePressed exposes; there is no
     * separate saved field.
     */
    public void setSaved(Boolean saved) {
        this.savePressed.setValue(saved);
    }
}
