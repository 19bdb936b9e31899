/*
 * Observer whose kind decides both the target type and the value type: kind 0 submits the value,
 * cast to j_2, straight to a CallGroupsAdapter target, and other kinds pass a Boolean to an
 * AddNewUserFragment.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.adapters.CallGroupsAdapter;

public final class ListSubmitObserver implements androidx.lifecycle.Observer {

    public final int kind;
    public final Object target;

    public ListSubmitObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                ((CallGroupsAdapter) target).submitList((v1.j_2) value);
                break;
            default:
                AddNewUserFragment.onConnectivityChanged((AddNewUserFragment) target, (Boolean) value);
                break;
        }
    }
}
