package com.dormetor.app.webRtcLib;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * The call screen's video view (declared in its layout).
 */
public class PalSurfaceViewRenderer extends SurfaceViewRenderer {
    public PalSurfaceViewRenderer(Context context) {
        super(context);
    }

    public PalSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
