/*
 * Static wrappers that each forward one argument to a single platform setter on content info, view
 * or notification style objects. They make no version checks, so callers must guard for the
 * platform level each setter needs.
 */
package com.dormetor.app.services;

import android.app.Notification;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;

public final class NotificationViewHelper {
    public static void setExtras(ContentInfo.Builder b, Bundle extras) {
        b.setExtras(extras);
    }

    public static void setOnReceiveContent(View v, String[] mimeTypes) {
        v.setOnReceiveContentListener(mimeTypes, null);
    }

    public static void setContentDescription(Notification.BigPictureStyle b, CharSequence contentDescription) {
        b.setContentDescription(contentDescription);
    }
}
