/*
 * Slides a FloatingActionButton down out of view while a vertical nested scroll inside a
 * CoordinatorLayout consumes distance, then brings it back two seconds later. mLock keeps a
 * hide-and-restore cycle from restarting until its delayed restore has run. All callbacks and the
 * delayed task run on the main thread, so mLock needs no synchronization.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabFloatOnScroll extends FloatingActionButton.Behavior {

    private Handler mScrollHandler = new Handler(Looper.getMainLooper());
    private Boolean mLock = false;

    public FabFloatOnScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical nested scrolls are accepted, so onNestedScroll below is called for
        // vertical scrolling alone.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // While a cycle is pending, further scroll events neither hide again nor queue more
        // restores.
        if (!mLock) {
            if (dyConsumed != 0) {
                mLock = true;
                // slide the button out below the bottom edge
                int bottomMarginHeight = ((CoordinatorLayout.LayoutParams)child.getLayoutParams()).bottomMargin;
                child.animate()
                        .translationY(child.getHeight() + bottomMarginHeight)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }
            // Posted even when dyConsumed is 0; then the lock stays clear and the restore just
            // animates an already visible button to 0.
            mScrollHandler.postDelayed(() -> {
                mLock = false;
                // bring the button back
                child.animate()
                        .translationY(0)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }, 2000);


        }

    }

}
