/*
 * Shows linked devices in a RecyclerView, each row with a name, a last-used time and a remove
 * icon. The holder formats the time and wires the icon. A click on the icon sends the element's
 * name and secondary value to the OnAdapterItemClickListener.
 */
package com.dormetor.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.app.data.types.DeviceLinkElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceLinkAdapter extends RecyclerView.Adapter<DeviceLinkAdapter.DeviceLinkItem> {
    /**
     * The caller's list is kept as is, and getItemCount reads its size on each call.
     */
    private final List<DeviceLinkElement> mElements;
    private final OnAdapterItemClickListener mListener;

    public DeviceLinkAdapter(List<DeviceLinkElement> elements, OnAdapterItemClickListener listener) {
        mElements = elements;
        mListener = listener;
    }

    @NonNull
    @Override
    public DeviceLinkItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_link_item, parent, false);
        return new DeviceLinkItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceLinkItem holder, int position) {
        holder.setDeviceLinkParams(mElements.get(position));
    }

    @Override
    public int getItemCount() {
        return mElements.size();
    }

    public interface OnAdapterItemClickListener {
        /**
         * Receives the element's name and its getSecondary value when its remove icon is tapped.
         */
        void onDeviceUnlink(String name, int secondary);
    }

    public class DeviceLinkItem extends RecyclerView.ViewHolder {
        private final TextView deviceLinkLastActiveTv, deviceLinkNameTv;
        private final ImageView deviceLinkRemoveIv;

        public DeviceLinkItem(@NonNull View view) {
            super(view);
            deviceLinkLastActiveTv = view.findViewById(R.id.deviceLinkLastActiveTv);
            deviceLinkNameTv = view.findViewById(R.id.deviceLinkNameTv);
            deviceLinkRemoveIv = view.findViewById(R.id.deviceLinkRemoveIv);
        }

        public void setDeviceLinkParams(DeviceLinkElement deviceLinkElem) {
            deviceLinkNameTv.setText(deviceLinkElem.getName());
            // A last-used value of 0 is shown as a placeholder instead of a date.
            if (deviceLinkElem.getLastUsed().doubleValue() == 0.0) {
                deviceLinkLastActiveTv.setText("-- : --");
            } else {
                try {
                    // SimpleDateFormat uses the device's default locale and time zone, and a new
                    // one is made on each bind.
                    SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    // last used time is in seconds
                    Date date = new Date(deviceLinkElem.getLastUsed().longValue() * 1000L);
                    // longValue drops any fraction, so 1.5 seconds becomes 1000 ms.
                    deviceLinkLastActiveTv.setText(sfd.format(date));
                } catch (Exception e) {
                    // On an exception the TextView keeps the text from whatever row was bound to
                    // it before.
                    e.printStackTrace();
                }
            }
            // Each bind replaces the icon's listener, so a recycled row unlinks its current
            // element.
            deviceLinkRemoveIv.setOnClickListener(new DeviceLinkClickListener(deviceLinkElem));
        }

        private void notifyDeviceUnlink(DeviceLinkElement element, View view) {
            // mListener is used without a null check, so the adapter must be built with a
            // listener.
            mListener.onDeviceUnlink(element.getName(), element.getSecondary());
        }

        private class DeviceLinkClickListener implements View.OnClickListener {
            private DeviceLinkElement element;

            DeviceLinkClickListener(final DeviceLinkElement element) {
                super();
                this.element = element;
            }

            @Override
            public void onClick(View v) {
                notifyDeviceUnlink(element, v);
            }
        }
    }
}
