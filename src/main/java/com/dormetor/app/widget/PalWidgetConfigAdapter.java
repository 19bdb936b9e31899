/*
 * ArrayAdapter that lists gates for the widget picker, with one row per PalWidgetDataModel showing
 * the gate name. Rows are recycled through a ViewHolder kept in each view's tag. Tapping a row's
 * image reports that row's position to the listener given at construction, and the rows themselves
 * are disabled.
 */
package com.dormetor.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetor.app.R;

import java.util.ArrayList;

public class PalWidgetConfigAdapter extends ArrayAdapter<PalWidgetDataModel> {
    private  PalWidgetConfigListener mListener;

    /**
     * Caches the two child views so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView applyWidget;
        TextView deviceName;

        private ViewHolder() {}
    }

    public PalWidgetConfigAdapter(ArrayList<PalWidgetDataModel> data, Context context,PalWidgetConfigListener listener) {
        super(context, R.layout.widget_listview_item, data);
        mListener = listener;

    }

    /**
     * Every row reports itself disabled, so taps on the row body do nothing and selection comes
     * only from the image's listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PalWidgetDataModel dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag
        View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_listview_item, parent, false);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.widget_text_item);
            viewHolder.applyWidget = (ImageView) convertView.findViewById(R.id.downloadWidget);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        if (dataModel != null) {
            viewHolder.deviceName.setText(dataModel.getGateName());
            // The listener is replaced on every bind, so a recycled view reports the position it
            // now shows rather than the one it was created for.
            viewHolder.applyWidget.setOnClickListener(v -> {
                String gateName = dataModel.getGateName();
                String gateId = dataModel.getGateDeviceId();
                mListener.onWidgetSelected(position);


            });
        }

        return result;
    }
}
