/*
 * Plays a looping ring sound from a started service and stops it on request. Each start command
 * first reloads the notification manager and channel "112", which the permission check then reads,
 * and then acts on the intent action. Playback starts only when the app is in the foreground or
 * when the channel and Do Not Disturb state allow sound. Stopping releases the player and ends the
 * service.
 */
package com.dormetor.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;

public class NotificationSoundService extends Service {

    public final static String START_PLAYBACK_SERVICE = "startPlaybackService";
    public final static String STOP_PLAYBACK_SERVICE = "stopPlaybackService";

    private NotificationManager mNotificationManager;
    private MediaPlayer mMediaPlayer;
    private NotificationChannel mChannel;

    private boolean allowedToPlaySound() {
        boolean dndOn;

        // Filters above INTERRUPTION_FILTER_ALL (priority, none, alarms) count as Do Not Disturb
        // on, while the unknown filter, 0, counts as off.
        dndOn = mNotificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;

        // True when the channel may bypass DND or DND is off, and the channel's importance is not
        // NONE.
        return (mChannel.canBypassDnd() || !dndOn) && mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mChannel = (mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("112");

        if( intent.getAction() != null ) {
            switch (intent.getAction()) {
                case START_PLAYBACK_SERVICE:
                    if (MainApplication.isAppInForeground() || allowedToPlaySound())
                        try {
                            // Releasing any earlier player first keeps a repeated START from
                            // leaving an older loop running.
                            if (mMediaPlayer != null)
                                mMediaPlayer.release();
                            mMediaPlayer = MediaPlayer.create(this, R.raw.intercom_ring);
                            mMediaPlayer.setLooping(true);
                            mMediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopSelf();
                        }
                    break;
                case STOP_PLAYBACK_SERVICE:
                    if (mMediaPlayer != null) {
                        try {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopSelf();
                        }
                    }
                    stopSelf();
                    break;
            }
        }

        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }
}
