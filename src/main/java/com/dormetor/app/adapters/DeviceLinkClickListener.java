package com.dormetor.app.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.data.types.DeviceLinkElement;
import com.dormetor.shared.data.types.DormeTorDevice;

// Click listener shared by view holders; kind selects the handler.
public final class DeviceLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.ViewHolder target;
    public final Object payload;

    /**
     * Unlike the sibling listeners, kind comes last here.
     */
    public DeviceLinkClickListener(RecyclerView.ViewHolder target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 expects a DeviceLinkItem and a DeviceLinkElement. Every other kind expects a
        // BaseGateView and a DormeTorDevice, else the cast throws.
        switch (this.kind) {
            case 0:
                DeviceLinkAdapter.DeviceLinkItem.onRemoveClicked((DeviceLinkAdapter.DeviceLinkItem) this.target, (DeviceLinkElement) this.payload, v);
                return;
            default:
                GatesAdapter.BaseGateView.onDeviceItemClicked((GatesAdapter.BaseGateView) this.target, (DormeTorDevice) this.payload, v);
                return;
        }
    }
}
