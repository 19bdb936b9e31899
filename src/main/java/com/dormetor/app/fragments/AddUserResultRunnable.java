/*
 * Holds a deferred call for later execution: run() picks one of two static handlers by kind and
 * passes the stored target and extra, each cast to the type that handler expects.
 */
package com.dormetor.app.fragments;

import com.dormetor.shared.data.types.responses.AddUserToDeviceRes;

public final class AddUserResultRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final Object extra;

    public AddUserResultRunnable(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 0 reports an added user; any other kind requests address suggestions, with extra as
        // the query string.
        switch (kind) {
            case 0: ManagerAddUserFragment$4.onUserAdded((ManagerAddUserFragment$4) target, (AddUserToDeviceRes) extra); break;
            default: GoogleMapFragment.requestAddressSuggestions((GoogleMapFragment) target, (String) extra);
        }
    }
}
