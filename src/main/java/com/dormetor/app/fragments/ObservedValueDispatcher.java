/*
 * Observer that passes each changed value to one of four fragment handlers picked by the kind,
 * casting the value to a device icon and colour, a Boolean or a call group.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import appearance.DeviceIconAndColor;
import com.dormetor.shared.data.types.CallGroup;

public final class ObservedValueDispatcher implements Observer {
    public final int kind;
    public final Fragment fragment;

    public ObservedValueDispatcher(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object object) {
        // Kind 0 expects a DeviceIconAndColor, kind 1 a Boolean and kind 2 a CallGroup; every
        // other kind goes to the manager-options flag handler with a Boolean. The stored fragment
        // must match the kind, or the cast throws when the observed value changes.
        switch (this.kind) {
            case 0: {
                GateOptionsFragment.onDeviceIconAndColorChanged((GateOptionsFragment)this.fragment, (DeviceIconAndColor)object);
                return;
            }
            case 1: {
                GoogleMapFragment.onFlagChanged((GoogleMapFragment)this.fragment, (Boolean)object);
                return;
            }
            case 2: {
                ManagerEditUserFragment.onCallGroupChanged((ManagerEditUserFragment)this.fragment, (CallGroup)object);
                return;
            }
        }
        ManagerOptionsFragment.onFlagChanged((ManagerOptionsFragment)this.fragment, (Boolean)object);
    }
}
