/*
 * Shows paged call groups in a RecyclerView, one name per row. Rows are matched by id for diffing,
 * and each row's click is passed back through the OnCallGroupItemClickListener given to the
 * constructor.
 */
package com.dormetor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.shared.data.types.CallGroup;

public class CallGroupsAdapter extends PagedListAdapter<CallGroup, CallGroupsAdapter.CallGroupsViewHolder> {
    /**
     * Rows count as the same item when their get_id values are equal, which needs the old item's
     * id to be non-null. Contents are compared with CallGroup.equals.
     */
    private static DiffUtil.ItemCallback<CallGroup> DIFF_CALLBACK = new DiffUtil.ItemCallback<CallGroup>() {
        @Override
        public boolean areItemsTheSame(CallGroup oldItem, CallGroup newItem) {
            return oldItem.get_id().equals(newItem.get_id());
        }

        @Override
        public boolean areContentsTheSame(CallGroup oldItem, CallGroup newItem) {
            return oldItem.equals(newItem);
        }
    };
    private Context mContext;
    private OnCallGroupItemClickListener mListener;

    public CallGroupsAdapter(@NonNull Context context, OnCallGroupItemClickListener listener) {
        super(DIFF_CALLBACK);
        mContext = context;
        mListener = listener;
    }

    @Override
    public CallGroupsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false gives the row its layout params without attaching it, since
        // RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_group, parent, false);
        final CallGroupsViewHolder viewHolder = new CallGroupsViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CallGroupsViewHolder holder, int pos) {
        CallGroup item = getItem(pos);
        // getItem can return null. The text is cleared first and the name is set only when both
        // the item and its name are non-null.
        holder.groupName.setText("");
        if (item != null) {
            if (item.getName() != null) {
                holder.groupName.setText(item.getName());
            }
        }
        // A new listener is made on each bind and captures this position's item. A null
        // placeholder item is therefore passed to the listener as null.
        holder.itemView.setOnClickListener(new CallGroupClickListener(item));
    }

    private void notifyCallGroupClick(CallGroup item, View view) {
        // mListener is used without a null check, so the constructor must be given a non-null
        // listener.
        mListener.onCallGroupClick(item);
    }

    public interface OnCallGroupItemClickListener {
        void onCallGroupClick(CallGroup callGroup);
    }

    /**
     * Non-static so it can call the adapter's notifyCallGroupClick.
     */
    private class CallGroupClickListener implements View.OnClickListener {
        private CallGroup item;

        CallGroupClickListener(final CallGroup item) {
            super();
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            notifyCallGroupClick(item, v);
        }
    }

    public class CallGroupsViewHolder extends RecyclerView.ViewHolder {
        protected TextView groupName;

        public CallGroupsViewHolder(View view) {
            super(view);
            // The TextView is looked up once per holder, not on every bind.
            groupName = view.findViewById(R.id.callGroupName);
        }
    }

}
