/*
 * Draws a divider beneath visible rows wherever a row's header string differs from the previous
 * visible row's, as reported by the listener. The children are scanned in child order each time
 * the list is drawn, before the items themselves.
 */
package com.dormetor.app.adapters;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class UsersItemDecorator extends RecyclerView.ItemDecoration {
    private final int OFFSET_USERS_ITEM = 16;
    /**
     * This is reset at the start of each draw, so every frame draws the same dividers.
     */
    private String mLastHeader = "";
    private UsersItemDecoratorInterface mListener;

    private Drawable mDivider;

    public interface UsersItemDecoratorInterface {
        String getHeaderForItem(int position);
    }

    public UsersItemDecorator(UsersItemDecoratorInterface listener, Drawable divider) {
        mListener = listener;
        mDivider = divider;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        View child = parent.getChildAt(0);
        // Nothing is drawn when the list has no children or its first child has no adapter
        // position yet.
        if (child == null) {
            return;
        }
        RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(child);
        int position = childViewHolder != null ? childViewHolder.getAbsoluteAdapterPosition() : RecyclerView.NO_POSITION;
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int l = parent.getPaddingLeft();
        int r = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        mLastHeader = "";
        // The last child is never checked, so no divider is drawn below it. Because the header is
        // reset to empty, the first child gets a divider unless its own header is empty too.
        for (int i = 0; i < childCount - 1; i++) {
            child = parent.getChildAt(i);
            childViewHolder = parent.getChildViewHolder(child);
            position = childViewHolder != null ? childViewHolder.getAbsoluteAdapterPosition() : RecyclerView.NO_POSITION;
            // The header is compared with equals, so getHeaderForItem must not return null.
            String itemType = mListener.getHeaderForItem(position);

            // Draw the divider below the item where the header changes.
            if (!itemType.equals(mLastHeader)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                mLastHeader = itemType;
                // The divider starts at the child's bottom margin edge, runs 16*8 = 128 pixels
                // down and spans the padded width. A child with bottom 200 and margin 8 gets a
                // divider from y 208 to 336.
                final int y = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(l, y, r, y + 16*8);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Defers to the default, which leaves the offsets at zero, so no extra space is reserved
        // for the dividers.
        super.getItemOffsets(outRect, view, parent, state);
    }
}
