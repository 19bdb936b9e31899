/*
 * Forwards each list-item tap to GoogleMapBluetoothFragment.selectDevice, handing over the
 * fragment and both lists captured at construction together with the adapter's click arguments
 * unchanged.
 */
package com.dormetor.app.fragments;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothItemClickListener implements AdapterView.OnItemClickListener {

    public final GoogleMapBluetoothFragment fragment;
    /**
     * Holds the very ArrayList reference passed to the constructor, so changes the caller later
     * makes to that list are what selectDevice sees.
     */
    public final List devices;
    public final List items;

    public BluetoothItemClickListener(GoogleMapBluetoothFragment fragment, ArrayList devices, ArrayList items) {
        this.fragment = fragment;
        this.devices = devices;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        GoogleMapBluetoothFragment.selectDevice(fragment, devices, items, parent, view, position, id);
    }
}
