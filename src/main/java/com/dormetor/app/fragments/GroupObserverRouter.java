/*
 * Observer that sends each emitted value to one of six handlers spread over five fragment types,
 * selected by kind. The value is cast to Integer for kinds 0, 4 and the default, to Boolean for
 * kinds 1 and 2, and to CallGroup for kind 3.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

import com.dormetor.shared.data.types.CallGroup;

public final class GroupObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final Fragment fragment;

    public GroupObserverRouter(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                GatesFragment.onGateOpenStatusChanged((GatesFragment) fragment, (Integer) value);
                break;
            case 1:
                GoogleMapFragment.onEnabledChanged((GoogleMapFragment) fragment, (Boolean) value);
                break;
            case 2:
                InfoFragment.onLanguageChanged((InfoFragment) fragment, (Boolean) value);
                break;
            case 3:
                ManagerAddUserFragment.onCallGroupChanged((ManagerAddUserFragment) fragment, (CallGroup) value);
                break;
            case 4:
                RtcCallFragment.handleRelayStatus((RtcCallFragment) fragment, (Integer) value);
                break;
            // Kind 5 and every larger value arrive here; for example kind 7 with a UsersFragment
            // and an Integer value calls updateUsersCount.
            default:
                UsersFragment.updateUsersCount((UsersFragment) fragment, (Integer) value);
                break;
        }
    }
}
