/*
 * Thin static wrappers that give callers one place to reach RenderEffect, ContentInfo and
 * BigPictureStyle methods from newer Android releases.
 */
package com.dormetor.app.fragments;

import android.app.Notification;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.ContentInfo;

public final class ApiCompatHelper {

    public static RenderEffect createBlurRenderEffect(Shader.TileMode tileMode) {
        // Both blur radii are fixed at 30 pixels, and only the edge tile mode varies.
        return RenderEffect.createBlurEffect(30, 30, tileMode);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flag) {
        builder.setFlags(flag);
    }

    public static void setBigPictureCollapsed(Notification.BigPictureStyle bigPicture, boolean collapsed) {
        bigPicture.showBigPictureWhenCollapsed(collapsed);
    }
}
