/*
 * When called back, hands the stored gate view and device, together with the callback value, to
 * one of two open-gate handlers.
 */
package com.dormetor.app.adapters;

import com.dormetor.shared.data.types.DormeTorDevice;

// Callback shared by gate actions; kind selects the handler.
public final class GateVoidCallback implements gj.b_2 {
    public final int kind;
    public final GatesAdapter.BaseGateView target;
    public final DormeTorDevice device;

    public GateVoidCallback(GatesAdapter.BaseGateView target, DormeTorDevice device, int kind) {
        this.kind = kind;
        this.target = target;
        this.device = device;
    }

    @Override
    public final void a(Object p) {
        // Kind 0 uses the 3G handler and every other kind uses the 4gBt one. The value is cast to
        // Void, so only null gets through without a ClassCastException.
        switch (kind) {
            case 0:
                GatesAdapter.BaseGateView.handleOpenGate3GCallback(target, device, (Void) p);
                return;
            default:
                GatesAdapter.BaseGateView.handleOpenGate4gBtCallback(target, device, (Void) p);
                return;
        }
    }
}
