/*
 * Shares icon-picker state between screens through four LiveData channels: a color int, a Drawable
 * icon, an iconToCurrent integer, and a pair of strings sent on save. The getters hand out
 * read-only LiveData, so only the setters here can change a value. setValue must run on the main
 * thread, and each new value reaches the active observers.
 */
package com.dormetor.app.view.models;

import android.graphics.drawable.Drawable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import androidx.core.util.Pair;

public class GateIconPickerSharedViewModel extends ViewModel {

    private final MutableLiveData<Integer> color = new MutableLiveData<>();
    private final MutableLiveData<Drawable> icon = new MutableLiveData<>();
    private final MutableLiveData<Integer> iconToCurrent = new MutableLiveData<>();
    private final MutableLiveData<Pair<String, String>> save = new MutableLiveData<>();

    public LiveData<Integer> getColor() {
        return color;
    }

    public LiveData<Drawable> getIcon() {
        return icon;
    }

    public LiveData<Integer> getIconToCurrent() {
        return iconToCurrent;
    }

    public LiveData<Pair<String, String>> getSave() {
        return save;
    }

    public void setColor(Integer color) {
        this.color.setValue(color);
    }

    public void setIcon(Drawable icon) {
        this.icon.setValue(icon);
    }

    public void setIconToCurrent(Integer iconToCurrent) {
        this.iconToCurrent.setValue(iconToCurrent);
    }

    public void setSave(Pair<String, String> deviceIconAndColorFile) {
        this.save.setValue(deviceIconAndColorFile);
    }
}
