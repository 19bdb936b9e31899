/*
 * Delivers a loaded result to the new-gate, device-link or users fragment, with the kind fixed at
 * construction selecting which one; every branch casts the value to LoadedResult.
 */
package com.dormetor.app.fragments;

import androidx.fragment.app.Fragment;

import callbacks.LoadedResult;
import callbacks.ResultListener;

public final class ResultCallbackDispatcher implements ResultListener {
    public final int kind;
    public final Fragment fragment;

    public ResultCallbackDispatcher(Fragment fragment, int n) {
        this.kind = n;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object object) {
        // Kind 0 goes to the new-gate fragment, kind 1 to the device-link fragment and any other
        // kind to the users fragment, so the stored fragment must have that type.
        switch (this.kind) {
            case 0: {
                AddNewGateFragment_4.onResultLoaded((AddNewGateFragment_4)this.fragment, (LoadedResult)object);
                return;
            }
            case 1: {
                DeviceLinkFragment.onResultLoaded((DeviceLinkFragment)this.fragment, (LoadedResult)object);
                return;
            }
        }
        UsersFragment.onResultLoaded((UsersFragment)this.fragment, (LoadedResult)object);
    }
}
