package com.dormetor.app.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Lottie animation view that follows a finger drag by shifting its translation, then animates back
 * to its laid-out position over 300 ms when the finger lifts and notifies an EndDragListener.
 * Since translation does not change layout, neighbouring views do not move.
 */
public class LottieDragIconView extends LottieAnimationView {

    public interface EndDragListener {
        void onEndDrag();
    }

    public LottieDragIconView(Context context) {
        super(context);
    }

    public LottieDragIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LottieDragIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private EndDragListener mEndDragListener;
    private float lastX;
    private float lastY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because view-relative coordinates would shift as
                // the view itself moves under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: last point (100, 200), new point (110, 195) gives dx 10 and dy -5 added
                // to the current translation.
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;

                float newX = getTranslationX() + dx;
                float newY = getTranslationY() + dy;

                setTranslationX(newX);
                setTranslationY(newY);

                // Stored so the next move applies only the distance since this event.
                lastX = event.getRawX();
                lastY = event.getRawY();

                break;
            case MotionEvent.ACTION_UP:

                ObjectAnimator animX = ObjectAnimator.ofFloat(this, "translationX", 0);
                ObjectAnimator animY = ObjectAnimator.ofFloat(this, "translationY", 0);
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(animX, animY);
                animSetXY.setDuration(300);
                animSetXY.start();

                // Called as soon as the return animation starts, not when it ends;
                // setEndDragListener must have been called before the first touch ends.
                mEndDragListener.onEndDrag();

                break;
        }

        // Consuming every event keeps the whole gesture, including moves and the final up, coming
        // to this view.
        return true;
    }


    public void setEndDragListener(EndDragListener endDragListener){
        mEndDragListener = endDragListener;
    }

}
