/*
 * Carries two Boolean signals between screens. infoClose is exposed read-only and set through
 * setInfoClose, while the languageUpdated getter returns the mutable LiveData, so holders may set
 * it directly. Both setters use setValue, so they must run on the main thread.
 */
package com.dormetor.app.view.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class InfoViewModel extends ViewModel {

    private final MutableLiveData<Boolean> infoClose = new MutableLiveData<>();
    private final MutableLiveData<Boolean> languageUpdated = new MutableLiveData<>();

    public LiveData<Boolean> getInfoClose() {
        return infoClose;
    }

    public MutableLiveData<Boolean> getLanguageUpdated() {
        return languageUpdated;
    }

    public void setInfoClose(Boolean infoClose) {
        this.infoClose.setValue(infoClose);
    }

    public void setLanguageUpdated(Boolean languageUpdated) {
        this.languageUpdated.setValue(languageUpdated);
    }
}
