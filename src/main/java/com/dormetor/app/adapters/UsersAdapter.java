/*
 * Shows the users of one device in a RecyclerView, reading every row from a SquidCursor of
 * DormeTorUser that it steps through by position. Binding moves the shared cursor to a row, fills
 * the name, role label and picture, and builds a DormeTorUser copy that a row click hands to the
 * listener. Each row's position is kept as a tag so the long-press menu can use it as the id of a
 * "remove user" item, and getItemIdAtPosition turns that id back into a user id. The filter swaps
 * the shown cursor for a database query on this device, or back to the original cursor when the
 * text is empty.
 */
package com.dormetor.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.app.data.types.DormeTorUser;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.TranslationManager;
import com.dormetor.app.utils.Utils;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Query;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersViewHolder>
                            implements View.OnCreateContextMenuListener, Filterable {

    private Bitmap defaultImage;
    /**
     * Resolves to the nested interface declared at the end of this class, which shadows the
     * package-level interface of the same name.
     */
    private OnAdapterItemClickListener listener;
    private static final String TAG = "UsersAdapter";
    /**
     * Cursor currently shown, which is either the original or a filtered query result.
     */
    private SquidCursor<DormeTorUser> users;
    /**
     * Original cursor from the constructor, restored on an empty filter and never closed here.
     */
    private SquidCursor<DormeTorUser> allUsers;

    private String mDeviceId;

    private TranslationManager mTranslationManager;

    public UsersAdapter(SquidCursor<DormeTorUser> users, Context mContext, String deviceId, OnAdapterItemClickListener listener){
        this.users = users;
        this.allUsers = users;
        this.listener = listener;
        this.mDeviceId = deviceId;
        // Decoded once and reused for every row that has no stored image.
        defaultImage = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.user_default_image);
        mTranslationManager = TranslationManager.getInstance(mContext);

    }

    @NonNull
    @Override
    public UsersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_v2,parent,false);
        return new UsersViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull UsersViewHolder usersViewHolder, int i) {

        // Every later get in this method reads the row the cursor points at, so this move must
        // come first.
        users.moveToPosition(i);
        setUsername(usersViewHolder.userName);
        // The context menu reads this tag to learn which position was long-pressed.
        usersViewHolder.userName.setTag(i);


        // A null admin value counts as a plain user.
        Boolean isAdmin = users.get(DormeTorUser.ADMIN);
        usersViewHolder.userType.setText(((isAdmin != null && isAdmin)
                                            ? mTranslationManager.getTranslationString("admin")
                                            : mTranslationManager.getTranslationString("user")));



        if (users.get(DormeTorUser.IMAGE) != null) {
            usersViewHolder.userImage.setImageBitmap(Utils.stringImageToBitmap(users.get(DormeTorUser.IMAGE)));
        } else {
            usersViewHolder.userImage.setImageBitmap(defaultImage);
        }

        // Copies the row now because the cursor moves on the next bind, so reading it at click
        // time could return another row; the device id and dial-to-open columns are not copied.
        final DormeTorUser bgu = new DormeTorUser();

        bgu.setUserId(users.get(DormeTorUser.USER_ID));
        bgu.setIsAdmin(users.get(DormeTorUser.ADMIN));
        bgu.setName(users.get(DormeTorUser.NAME));
        bgu.setIsOutput1(users.get(DormeTorUser.OUTPUT_1));
        bgu.setIsOutput2(users.get(DormeTorUser.OUTPUT_2));
        bgu.setImage(users.get(DormeTorUser.IMAGE));
        bgu.setIsOutput1Latch(users.get(DormeTorUser.OUTPUT_1_LATCH));
        bgu.setIsOutput2Latch(users.get(DormeTorUser.OUTPUT_2_LATCH));

        usersViewHolder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClick(bgu);
            }
        });

    }

    /**
     * Falls back to the user id when the name is null or empty, for example name "" with userId
     * "abc" shows "abc".
     */
    private void setUsername(TextView textView) {
        String name = "";
        if (users.getCount() > 0) {
            name = users.get(DormeTorUser.NAME);
        }

        if (name == null || name.equals("")) {
            textView.setText(users.get(DormeTorUser.USER_ID));
        } else {
            textView.setText(name);
        }
    }




    @Override
    public int getItemCount() {
        return users.getCount();
    }

    public class UsersViewHolder extends RecyclerView.ViewHolder {

        View listItem;
        protected ImageView userImage;
        protected TextView userName;
        protected TextView userType;

        UsersViewHolder(View itemView) {
            super(itemView);
            listItem = itemView;
            // Every row shares this adapter as its context menu listener.
            listItem.setOnCreateContextMenuListener(UsersAdapter.this);
            userImage = itemView.findViewById(R.id.userImage);
            userName = itemView.findViewById(R.id.userName);
            userType = itemView.findViewById(R.id.assignAdmin);

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(mTranslationManager.getTranslationString("action"));


        // The row position becomes the menu item id, so the selection handler can pass it to
        // getItemIdAtPosition.
        int position = ((Integer)v.findViewById(R.id.userName).getTag()).intValue();
        menu.add(Menu.NONE, position, Menu.NONE, mTranslationManager.getTranslationString("remove_user"));


    }

    /**
     * Saves and restores the cursor position so a lookup does not disturb the row that binding
     * reads from.
     */
    public String getItemIdAtPosition(int position){
        int curPos = users.getPosition();
        users.moveToPosition(position);
        String userId = users.get(DormeTorUser.USER_ID);
        users.moveToPosition(curPos);
        return userId;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence userPattern) {
                FilterResults filterResults = new FilterResults();
                String pattern = userPattern.toString();
                SquidCursor<DormeTorUser> usersCursor = null;
                if (pattern.isEmpty()) {
                    usersCursor = allUsers;
                } else {
                    // A leading "0" is dropped before matching, so "0123" becomes "%123%" and
                    // matches "123" anywhere in a user id or name.
                    if (pattern.startsWith("0")) {
                        pattern = pattern.substring(1);
                    }
                    pattern = "%"+pattern+"%";
                    // Both branches repeat the normalized device check, so only users of this
                    // device match, by user id or by name.
                    Query selection = Query.select().where(
                            DormeTorUser.DEVICE_ID.eq(Utils.deviceIdNormalizer(mDeviceId))
                                                    .and(DormeTorUser.USER_ID.like(pattern))
                                                .or(DormeTorUser.DEVICE_ID.eq(Utils.deviceIdNormalizer(mDeviceId))
                                                    .and(DormeTorUser.NAME.like(pattern))));
                    // If the query throws, the cursor stays null, no values are set, and
                    // publishResults keeps the current list.
                    try {
                        usersCursor = DataBaseManager.getInstance().query(DormeTorUser.class, selection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (usersCursor != null) {
                    filterResults.values = usersCursor;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence userPattern, FilterResults filterResults) {
                if (filterResults.values != null) {
                    SquidCursor<DormeTorUser> previous = users;
                    users = ((SquidCursor<DormeTorUser>)filterResults.values);
                    // Closes only an earlier filtered cursor, never the original and never the one
                    // now shown.
                    if (previous != allUsers && previous != users) {
                        previous.close();
                    }
                }
                Log.d(TAG, "Filtered users count is :"+users.getCount());
                notifyDataSetChanged();
            }
        };
    }

    /**
     * OnAdapterItemClickListener used as callback for RecyclerViewAdapter item clicks
     */
    public interface OnAdapterItemClickListener {
        /**
         * Receives the copy built in onBindViewHolder, not a live cursor row.
         */
        void onUserClick(DormeTorUser user);
    }


}
