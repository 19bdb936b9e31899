/*
 * Observer bound to one UsersFragment that forwards each emitted value to one of two static
 * handlers, cast to j_2 for kind 0 and to Boolean for any other kind.
 */
package com.dormetor.app.fragments;

public final class UsersObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final UsersFragment fragment;

    public UsersObserverRouter(UsersFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                UsersFragment.submitUserList(fragment, (v1.j_2) value);
                break;
            default:
                UsersFragment.onConnectivityChanged(fragment, (Boolean) value);
                break;
        }
    }
}
