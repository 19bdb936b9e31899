/*
 * VideoView that measures itself to keep the aspect ratio given through setVideoSize, shrinking
 * one side to fit the space offered. Until a positive size is set it measures like a plain view
 * using the specs.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
    private  int mVideoWidth, mVideoHeight;

    public MyVideoView(Context context) {
        super(context);
    }
    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes the spec size for AT_MOST and EXACTLY specs, and the video size only when the spec
        // is UNSPECIFIED.
        int width = View.getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares ratios in integers; e.g. a 1920x1080 video in 1000x1000
            // gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight/mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width =  height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Does not request a new layout; the ratio applies at the next measure pass.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }
}
