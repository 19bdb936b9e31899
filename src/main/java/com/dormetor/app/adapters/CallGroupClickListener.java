package com.dormetor.app.adapters;

import android.view.View;

import com.dormetor.app.utils.CustomDialog;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.CallGroup;

// Click listener shared by several views; kind selects the handler.
public final class CallGroupClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public CallGroupClickListener(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 expects a CallGroupsAdapter and a CallGroup, and kind 1 a BaseGateView and a
        // DormeTorDevice. Any other kind treats them as a CustomDialog and a Runnable. A
        // mismatched pair throws ClassCastException on click.
        switch (kind) {
            case 0:
                CallGroupsAdapter.onItemClicked((CallGroupsAdapter) target, (CallGroup) payload, v);
                return;
            case 1:
                GatesAdapter.BaseGateView.onDeviceClicked((GatesAdapter.BaseGateView) target, (DormeTorDevice) payload, v);
                return;
            default:
                CustomDialog.onActionClick((CustomDialog) target, (Runnable) payload, v);
                return;
        }
    }
}
