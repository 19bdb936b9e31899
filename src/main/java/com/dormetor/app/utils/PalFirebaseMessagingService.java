/*
 * Shows incoming push messages as notifications and stores refreshed tokens. A message with a
 * non-null s() becomes a notification on channel "111" built from s().a and s().b and posted under
 * a clock-derived id. A new token is saved to preferences.
 */
package com.dormetor.app.utils;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.dormetor.app.R;
import com.google.firebase.messaging.FirebaseMessagingService;

import j0.m_2;
import j0.q_2;

import java.util.Calendar;

import w8.w_2;

public class PalFirebaseMessagingService extends FirebaseMessagingService {

    public PalFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Clearing googleAppTokenUploaded marks the stored token as not yet uploaded.
        Preferences.from(this.getApplicationContext()).setString("googleAppToken", token);
        Preferences.from(this.getApplicationContext()).setBoolean("googleAppTokenUploaded", false);
    }

    @Override
    public void onMessageReceived(w_2 remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.s() != null ) {
            m_2 notificationBuilder = new m_2(this, "111");
            notificationBuilder.d(remoteMessage.s().a);
            notificationBuilder.c(remoteMessage.s().b);
            notificationBuilder.u.icon = R.drawable.splash_log;
            Notification notification = notificationBuilder.a();
            Context context = this.getApplicationContext();
            q_2 managerCompat = new q_2(context);
            // Casting the millisecond clock to int keeps its low 32 bits, so ids can be negative
            // and recur about every 49.7 days, and two messages in the same millisecond get the
            // same id.
            int id = (int) Calendar.getInstance().getTimeInMillis();
            Bundle extras = notification.extras;
            boolean useSideChannel = extras != null && extras.getBoolean("android.support.useSideChannel");

            // With the extras flag set, the task goes through q_2.g, created once under the q_2.f
            // lock, and cancel is called for the id; otherwise the notification is posted directly
            // under that id.
            if (useSideChannel) {
                q_2.a_2 task = new q_2.a_2(context.getPackageName(), id, null, notification);
                synchronized(q_2.f) {
                    if (q_2.g == null) {
                        q_2.g = new q_2.c_2(context.getApplicationContext());
                    }

                    q_2.g.b.obtainMessage(0, task).sendToTarget();
                }

                managerCompat.b.cancel(null, id);
            } else {
                managerCompat.b.notify(null, id, notification);
            }
        }
    }
}
