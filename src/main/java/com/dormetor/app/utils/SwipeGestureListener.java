/*
 * Gesture listener that reports upward flings through onSwipeUp, which subclasses override.
 */
package com.dormetor.app.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener  {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float distanceY;
        boolean result = false;
        try {
            distanceY = e2.getY() - e1.getY();
            float distanceX = e2.getX() - e1.getX();
            // Needs a mostly vertical move of over 100 px at over 100 px/s. Example: start y 500,
            // end y 350 and x shift 20 give distanceY -150, an upward swipe; a downward swipe
            // returns true without any callback.
            if (Math.abs(distanceY) > Math.abs(distanceX)
                    && Math.abs(distanceY) > SWIPE_THRESHOLD
                    && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceY < 0) {
                    onSwipeUp();
                }
                result = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    public void onSwipeUp() {
    }
}
