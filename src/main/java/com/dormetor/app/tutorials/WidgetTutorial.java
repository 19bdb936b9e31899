/*
 * Last intro slide: it sets the translated "widget_tutorial" text and prepares a looping video.
 * onAttach captures the host activity and translation manager for onViewCreated. That method
 * installs an error listener that logs playback errors to Crashlytics, sizes the video from a
 * metadata frame with a fixed fallback, and arms a prepared listener that starts looping playback.
 */
package com.dormetor.app.tutorials;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.app.utils.MyVideoView;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.github.paolorotolo.appintro.AppIntro2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WidgetTutorial extends Fragment {

    private AppIntro2 mActivity;
    private TranslationManager mTranslationManager;
    private MyVideoView mVideoView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (AppIntro2) getActivity();

        mTranslationManager = TranslationManager.getInstance(mActivity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = mActivity.findViewById(R.id.widgetTutorialTv);
        textView.setText(mTranslationManager.getTranslationString("widget_tutorial"));

        mVideoView = mActivity.findViewById(R.id.widgetVideoView);

        if(mVideoView != null) {
            // Returning true tells the media player the error was handled. The two error codes are
            // logged, with the user id set as a custom key.
            mVideoView.setOnErrorListener((mediaPlayer, i, i1) -> {
                String errorMessage = "Error while loading media player. Details: " + i + " " + i1;
                FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                FirebaseCrashlytics.getInstance().log(errorMessage);
                return true;
            });
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            Bitmap bmp = mediaMetadataRetriever.getFrameAtTime();
            // These sizes are used when no frame is returned; otherwise the frame's pixel size
            // replaces them, so a 720×1280 frame gives setVideoSize(720, 1280).
            int videoWidth = 1080;
            int videoHeight = 2220;

            if(bmp != null) {
                videoWidth = bmp.getWidth();
                videoHeight = bmp.getHeight();
            }

            mVideoView.setVideoSize(videoWidth, videoHeight);

            // Playback starts only once the player is prepared, and setLooping(true) makes it
            // repeat. If an earlier step in the try throws, this listener is never set.
            mVideoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mVideoView.start();
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                // The retriever is released on every path, and a failure while releasing is
                // ignored.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget_tutorial, container, false);
    }
}
