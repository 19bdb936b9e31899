/*
 * Observer tied to one GatesFragment that forwards each emitted value to one of two static
 * GatesFragment handlers, cast to Boolean for kind 0 and to Integer for any other kind.
 */
package com.dormetor.app.fragments;

public final class GatesObserverRouter implements androidx.lifecycle.Observer {

    public final int kind;
    public final GatesFragment fragment;

    public GatesObserverRouter(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                GatesFragment.onRenderEffectChanged(fragment, (Boolean) value);
                break;
            default:
                GatesFragment.onGatesLoadStatusChanged(fragment, (Integer) value);
                break;
        }
    }
}
