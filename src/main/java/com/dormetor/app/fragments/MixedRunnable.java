/*
 * Defers a call that needs both a target and a value, casting each to the types that the handler
 * selected by the kind expects. The five handlers take a device, an untyped result, a string or a
 * JSON object.
 */
package com.dormetor.app.fragments;

import com.dormetor.shared.data.types.DormeTorDevice;

import org.json.JSONObject;

public final class MixedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Kind 1 receives this value as is; the other kinds cast it to a device, a String or a
     * JSONObject, and a null value passes any of those casts.
     */
    public final Object value;

    /**
     * The target comes first, then the kind, then the value.
     */
    public MixedRunnable(Object object, int n, Object object2) {
        this.kind = n;
        this.target = object;
        this.value = object2;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 return after their handler; any other kind treats the target as the address
        // fragment and the value as a JSONObject.
        switch (this.kind) {
            case 0: {
                GatesFragment$11.handleDevice((GatesFragment$11)this.target, (DormeTorDevice)this.value);
                return;
            }
            case 1: {
                GatesFragment$24.handleResult((GatesFragment$24)this.target, this.value);
                return;
            }
            case 2: {
                LprInviteUserFragment$2.handleText((LprInviteUserFragment$2)this.target, (String)this.value);
                return;
            }
            case 3: {
                AbsUserFragment.handleText((AbsUserFragment)this.target, (String)this.value);
                return;
            }
        }
        AddressFragment.handleAddress((AddressFragment)this.target, (JSONObject)this.value);
    }
}
