/*
 * Creates a new GateIconPickerSharedViewModel whatever class is requested, so it must be asked
 * only for that type.
 */
package com.dormetor.app.view.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class GateIconPickerViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modalclass) {
        //noinspection unchecked
        return (T) new GateIconPickerSharedViewModel();
    }
}
