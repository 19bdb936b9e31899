/*
 * Forwards observed values to one of five fragment handlers chosen by the kind. Despite the class
 * name, only kinds 0 and 1 expect an Integer, while the remaining three expect a Boolean.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

public final class ObservedIntDispatcher implements Observer {
    public final int kind;
    public final Fragment fragment;

    public ObservedIntDispatcher(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object object) {
        // Both the fragment and the value are cast according to the kind. For example, kind 2
        // needs a gates fragment observing a Boolean, and an Integer arriving there throws
        // ClassCastException when the value changes. Any kind other than 0 to 3 lands on the
        // verify-phone handler.
        switch (this.kind) {
            case 0: {
                AddNewGateFragment_4.onStatusChanged((AddNewGateFragment_4)this.fragment, (Integer)object);
                return;
            }
            case 1: {
                GateOptionsFragment.onStatusChanged((GateOptionsFragment)this.fragment, (Integer)object);
                return;
            }
            case 2: {
                GatesFragment.onFlagChanged((GatesFragment)this.fragment, (Boolean)object);
                return;
            }
            case 3: {
                GoogleMapFragment.onStateChanged((GoogleMapFragment)this.fragment, (Boolean)object);
                return;
            }
        }
        VerifyPhoneFragment.onFlagChanged((VerifyPhoneFragment)this.fragment, (Boolean)object);
    }
}
