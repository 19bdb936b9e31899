/*
 * Holds a target, a kind and an extra value so one Runnable class can later call one of three
 * static handlers with both arguments.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.utils.ActivationHelper;
import com.dormetor.shared.data.types.DormeTorDevice;

public final class DeviceTaskRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public final Object extra;

    public DeviceTaskRunnable(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 0 passes a DormeTorDevice, kind 1 passes extra uncast, and any other kind needs
        // extra to be an ActivationHelper and target a VerifyPhoneFragment.
        switch (kind) {
            case 0: GatesFragment$11.invokeOpenVpRelay2((GatesFragment$11) target, (DormeTorDevice) extra); break;
            case 1: ManagerAddUserFragment$4.showAddUserError((ManagerAddUserFragment$4) target, extra); break;
            default: VerifyPhoneFragment.verifyPhoneWithHelper((VerifyPhoneFragment) target, (ActivationHelper) extra);
        }
    }
}
