/*
 * First intro slide: it inflates its layout and sets the introTutorialTv text to the translated
 * "new_features" string. It uses the host activity and translation manager that onAttach captures
 * before the view exists.
 */
package com.dormetor.app.tutorials;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.shared.TranslationManager;
import com.github.paolorotolo.appintro.AppIntro2;

public class IntroTutorial extends Fragment {

    private AppIntro2 mActivity;
    private TranslationManager mTranslationManager;
    private TextView introTutorialTv;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException unless the host is an AppIntro2 such as IntroActivity.
        mActivity = (AppIntro2) getActivity();

        mTranslationManager = TranslationManager.getInstance(mActivity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view is found through the activity, not through the view passed in.
        introTutorialTv = mActivity.findViewById(R.id.introTutorialTv);
        introTutorialTv.setText(mTranslationManager.getTranslationString("new_features"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_intro_tutorial, container, false);
    }
}
