/*
 * Shows a paged list of users, binding each row to one of two layouts: a header layout for a call
 * group's head user and a regular layout for everyone else. Binding fills the name, role, avatar
 * and click handling from the User at that position, which may be null while a page loads. Row
 * clicks go to the listener's onUserClick. A header's menu icon opens a popup whose add and edit
 * items call the listener's call group methods.
 */
package com.dormetor.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.dormetor.app.R;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.CallGroup;
import com.dormetor.shared.data.types.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class UsersAdapterV2 extends PagedListAdapter<User, UsersAdapterV2.UsersViewHolderV2> {
    /**
     * View type values: 0 selects the header layout in onCreateViewHolder, and any other value
     * selects the regular one.
     */
    private final int USER_CELL_TYPE_REGULAR = 1;
    private final int USER_CELL_TYPE_HEADER = 0;
    private final Context mCtx;
    private final OnAdapterItemClickListener mListener;
    private final TranslationManager mTranslationManager;
    /**
     * Rows match by user id and are redrawn only when equals reports a change. getId must be
     * non-null for the old item.
     */
    private static DiffUtil.ItemCallback<User> DIFF_CALLBACK = new DiffUtil.ItemCallback<User>() {
        @Override
        public boolean areContentsTheSame(User oldItem, User newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(User oldUser, User newUser) {
            return oldUser.getId().equals(newUser.getId());
        }
    };
    private final Bitmap defaultImage;

    public UsersAdapterV2(Context mCtx, OnAdapterItemClickListener mListener) {
        super(DIFF_CALLBACK);
        this.mCtx = mCtx;
        this.mListener = mListener;
        mTranslationManager = TranslationManager.getInstance(mCtx);
        // Decoded once per adapter and reused as the avatar for every user without an image.
        defaultImage = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.default_user_profile);
    }

    /**
     * Returns true for every item, marking the click handled, and ids other than add and edit do
     * nothing. Adding builds a CallGroup from the user's group name and id, and is skipped when
     * the user is null.
     */
    private boolean handlePopupMenuItem(User user, MenuItem item) {
        if (item.getItemId() == R.id.addToCallGroup) {
            if (user != null) {
                CallGroup callGroup = new CallGroup(user.getCallGroupName(), user.getCallGroupId());
                mListener.onAddDirectlyToCallGroup(callGroup);
            }
        } else if (item.getItemId() == R.id.editCallGroup) {
            mListener.onEditCallGroup(user.getCallGroupId());
        }
        return true;
    }

    /**
     * The header texts are set only on a header-type holder with a user, and a missing display
     * number shows as an empty string.
     */
    private void setHeaderCell(UsersViewHolderV2 holder, User user) {
        if (holder.getItemViewType() == USER_CELL_TYPE_HEADER && user != null) {
            holder.headerTv.setText(user.getCallGroupName());
            holder.displayNumberTv.setText(user.getGroupDisplayNumber() != null ? user.getGroupDisplayNumber(): "");
        }
        // The menu listener is attached whenever the inflated layout has the menu icon, whatever
        // the view type. findViewById leaves the field null otherwise.
        if (holder.callGroupMenuIv != null) {
            holder.callGroupMenuIv.setOnClickListener(v -> onCallGroupMenuClick(
                    this, user, v
            ));
        }
    }

    /**
     * Joins first and last names, treating null as empty, then trims. First "Ann" and last null
     * give "Ann ", trimmed to "Ann". If both are null the trimmed text is empty and the user id is
     * shown instead, and a null user shows empty text.
     */
    private void setUsername(TextView textView, User user) {
        String fullName = user != null
                ? (user.getFirstname() != null ? user.getFirstname() : "") + " " + (user.getLastname() != null ? user.getLastname() : "") : "";
        fullName = fullName.trim();
        if (!fullName.isEmpty()) {
            textView.setText(fullName);
        } else {
            textView.setText(user != null ? user.getId() : "");
        }
    }

    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view, User user) {
        // The theme wrapper applies the MyPopupMenu style to the popup.
        ContextThemeWrapper ctx = new ContextThemeWrapper(mCtx, R.style.MyPopupMenu);
        PopupMenu popMenu = new PopupMenu(ctx, view);
        MenuBuilder menu = (MenuBuilder) popMenu.getMenu();
        // This MenuBuilder call is restricted API, hence the lint suppression, and it lets the
        // item icons show in the popup.
        menu.setOptionalIconsVisible(true);
        popMenu.getMenuInflater().inflate(R.menu.call_group_sub_menu, menu);
        // Show the menu; this needs an anchor view.
        popMenu.show();
        // Titles and the click listener are set after show, on the same menu instance the popup
        // displays.
        MenuItem addMenuItem = menu.findItem(R.id.addToCallGroup);
        MenuItem editMenuItem = menu.findItem(R.id.editCallGroup);
        addMenuItem.setTitle(mTranslationManager.getTranslationString("add"));
        editMenuItem.setTitle(mTranslationManager.getTranslationString("edit"));
        popMenu.setOnMenuItemClickListener(item -> onPopupMenuItemClick(this, user, item));
    }

    @Override
    public int getItemViewType(int position) {
        User user = getItem(position);
        if (user != null && user.getCallGroupName() != null
                && user.getCallGroupId() != null) {
            // A row is a header only if the user has both a call group name and an id and is
            // flagged as group head. Null users and users without a group are regular rows.
            return user.getGroupHead() ? USER_CELL_TYPE_HEADER : USER_CELL_TYPE_REGULAR;
        } else {
            return USER_CELL_TYPE_REGULAR;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull UsersViewHolderV2 holder, int position) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.listItem.getLayoutParams();
        // The first row gets a 32 pixel top margin. Every other row gets back the margin read from
        // its layout, since a recycled holder may have sat at position 0.
        params.topMargin = position == 0 ? 32 : holder.defaultTopMargin;
        holder.listItem.setLayoutParams(params);
        User modal = getItem(position);
        setUsername(holder.userName, modal);
        holder.userName.setTag(Integer.valueOf(position));

        boolean isAdmin = modal != null && modal.getAdmin();
        holder.userType.setText(isAdmin ? mTranslationManager.getTranslationString("admin") : mTranslationManager.getTranslationString("user"));

        // The avatar is fetched from the server only when the user's image flag is true. The
        // request carries the user id and the current token as query parameters.
        if (modal != null && modal.getImage() != null && modal.getImage()) {
            String uri = SharedUtils.getToken(mCtx, SharedUtils.getTokenType(mCtx));
            String url = SharedConstants.serverUrl("https://api1.vendor.example/v1/bt/user/image?id="+modal.getId()+"&bt_token="+uri);
            // The spinning progress ring is shown as the placeholder until the image arrives.
            CircularProgressDrawable circularProgressDrawable =
                    new CircularProgressDrawable(mCtx);
            circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(mCtx, R.color.colorPrimary), ContextCompat.getColor(mCtx, R.color.colorPrimaryDark), ContextCompat.getColor(mCtx, R.color.colorAccent));
            circularProgressDrawable.setStrokeWidth(5.0F);
            circularProgressDrawable.setCenterRadius(30.0F);
            circularProgressDrawable.start();
            // Glide caches every version on disk and crops the bitmap to a circle before showing
            // it.
            Glide.with(mCtx).asBitmap().load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop())
                    .placeholder(circularProgressDrawable)
                    .into(holder.userImage);
        } else {
            if (modal != null) {
                modal.setUserImage(null);
            }
            Glide.with(mCtx).asBitmap().load(defaultImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop())
                    .into(holder.userImage);
        }
        // The lambda captures this position's User, which can be null, and passes it to
        // onUserClick without a check.
        holder.userCell.setOnClickListener(view -> {
            mListener.onUserClick(modal);
        });
        // Header text and the menu listener are applied last, for header and regular rows alike.
        setHeaderCell(holder, modal);
    }

    @NonNull
    @Override
    public UsersViewHolderV2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the header value inflates the regular layout. Inflating with
        // the parent but without attaching gives the item RecyclerView margin layout params, which
        // the holder's constructor reads.
        if (viewType != USER_CELL_TYPE_HEADER) {
            return new UsersViewHolderV2(LayoutInflater.from(mCtx).inflate(R.layout.list_item_user_v2, parent, false));
        }
        return new UsersViewHolderV2(LayoutInflater.from(mCtx).inflate(R.layout.list_item_user_with_header, parent, false));
    }

    // Entry points used by the popup menu and call group menu listeners.
    public static boolean onPopupMenuItemClick(UsersAdapterV2 adapter, User user, MenuItem item) {
        return adapter.handlePopupMenuItem(user, item);
    }

    public static void onCallGroupMenuClick(UsersAdapterV2 adapter, User user, View view) {
        adapter.handleCallGroupMenuClick(user, view);
    }

    private void handleCallGroupMenuClick(User user, View view) {
        showPopupMenu(view, user);
    }

    public class UsersViewHolderV2 extends RecyclerView.ViewHolder {
        View listItem;
        protected ImageView userImage;
        protected TextView userName;
        TextView userType;
        protected TextView headerTv;
        protected TextView displayNumberTv;
        ConstraintLayout userCell;
        protected ImageView callGroupMenuIv;
        int defaultTopMargin;

        public UsersViewHolderV2(View itemView) {
            super(itemView);
            listItem = itemView;
            // Captures the layout's own top margin before any binding changes it, so
            // onBindViewHolder can restore it.
            defaultTopMargin = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin;
            userImage = itemView.findViewById(R.id.userImage);
            userName = itemView.findViewById(R.id.userName);
            userType = itemView.findViewById(R.id.assignAdmin);
            headerTv = itemView.findViewById(R.id.userHeader);
            displayNumberTv = itemView.findViewById(R.id.callGroupDisplayNumTv);
            userCell = itemView.findViewById(R.id.usersCell);
            callGroupMenuIv = itemView.findViewById(R.id.callGroupMoreIv);
        }
    }

    /**
     * Receives row clicks and the call group popup's edit and add actions.
     */
    public interface OnAdapterItemClickListener {
        void onUserClick(User modal);
        void onEditCallGroup(String callGroupId);
        void onAddDirectlyToCallGroup(CallGroup callGroup);
    }

}
