/*
 * Gives each RecyclerView item the same kind of gap on all four sides: the parent's padding on
 * that side plus a fixed space.
 */
package com.dormetor.app.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adding space between view elements
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The space between elements
     */
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // For example, a space of 8 with a left padding of 16 gives a left offset of 24, in the
        // same pixel units as the padding.
        outRect.left    = parent.getPaddingLeft()   + space;
        outRect.right   = parent.getPaddingRight()  + space;
        outRect.bottom  = parent.getPaddingBottom() + space;
        outRect.top     = parent.getPaddingTop()    + space;
    }

}
