/*
 * Adapts one fragment to two callback interfaces: an activity result goes to the add-user
 * fragment's handler, and a selected address goes to the new-gate fragment's handler.
 */
package com.dormetor.app.fragments;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import com.dormetor.app.AddressViewHolder;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONObject;

public final class ResultAddressDispatcher implements AddressViewHolder.Listener, ActivityResultCallback, ChipGroup.c_2 {
    /**
     * The concrete fragment this must be depends on the callback invoked: a ManagerAddUserFragment
     * for activity results and an AddNewGateFragment_4 for addresses, because each method casts it
     * differently.
     */
    public final Fragment fragment;

    public ResultAddressDispatcher(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object object) {
        ManagerAddUserFragment.handleActivityResult((ManagerAddUserFragment)this.fragment, (ActivityResult)object);
    }

    @Override
    public final void onAddressSelected(JSONObject jSONObject) {
        AddNewGateFragment_4.onAddressSelected((AddNewGateFragment_4)this.fragment, jSONObject);
    }
}
