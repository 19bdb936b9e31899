/*
 * RecyclerView row holder that shows a JSON object's "name" in one TextView and passes the whole
 * object to a listener when that view is tapped. setParams stores the object that a later click
 * reads, so the listener gets whichever object was bound most recently.
 */
package com.dormetor.app;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.utils.SingleClickListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onAddressSelected(JSONObject address);
    }

    private Listener mListener;
    private JSONObject mParams;

    private TextView mTextView;

    public AddressViewHolder(View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.textHolder);
    }

    public void setListener(Listener listener) {
        mListener = listener;
        // mParams is read when the click happens, not when the listener is set, so rebinding with
        // setParams changes what is delivered. With a null listener the click does nothing.
        mTextView.setOnClickListener(new SingleClickListener() {
            @Override
            public void performClick(View v) {
                if (mListener != null)
                    mListener.onAddressSelected(mParams);
            }
        });
    }

    public void setParams(JSONObject params) {
        try {
            mTextView.setText(params.getString("name"));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", "");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The object is stored even when "name" is missing. A click still reports it, while the
        // text keeps whatever value it had before.
        mParams = params;
    }
}
