/*
 * Keeps the device search text and the selected chip id across configuration changes as plain
 * fields with no observers. The defaults are an empty phrase and View.NO_ID, meaning no chip is
 * selected.
 */
package com.dormetor.app.view.models;

import android.view.View;

import androidx.lifecycle.ViewModel;

public class DeviceSearchViewModel extends ViewModel {

    private String searchPhrase = "";
    private int chipGroup = View.NO_ID;

    public int getChipGroup() {
        return chipGroup;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setChipGroup(int chipGroup) {
        this.chipGroup = chipGroup;
    }


    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }
}
