/*
 * Onboarding activity built on AppIntro2 that shows three slides in the order intro, dragging,
 * widget, with the skip button hidden. Pressing done on the last slide calls
 * resetWatchTutorial(true), opens DeviceScanActivity and closes the intro.
 */
package com.dormetor.app.tutorials;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.github.paolorotolo.appintro.AppIntro2;

public class IntroActivity extends AppIntro2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return value is discarded; each slide calls getInstance again in its own onAttach.
        TranslationManager.getInstance(this);

        addSlide(new IntroTutorial());
        addSlide(new DraggingTutorial());
        addSlide(new WidgetTutorial());

        // getColor(int) on Resources takes no theme, so the bar colour is the plain resource
        // value.
        setBarColor(getResources().getColor(R.color.colorPrimaryDark));
        showSkipButton(false);

        setVibrate(true);
        setVibrateIntensity(30);
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        Preferences.from(this).resetWatchTutorial(true);
        startActivity(new Intent(this, DeviceScanActivity.class));

        // finish removes the intro, so Back from the scan screen does not return to it.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // With the skip button hidden in onCreate, this handler has no button that triggers it.
        super.onSkipPressed(currentFragment);
        // Decide what to do when the user clicks on "Skip"
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // Decide what to do when the current slide is changed
    }
}
