/*
 * Intro slide that inflates its layout and fills one text view with the translated "drag_n_drop"
 * string. onAttach stores the host activity and translation manager, and onViewCreated uses them,
 * relying on the fragment lifecycle running onAttach first.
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

public class DraggingTutorial extends Fragment {

    private AppIntro2 mActivity;
    private TranslationManager mTranslationManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host to be an AppIntro2 such as IntroActivity; any other host
        // throws ClassCastException here.
        mActivity = (AppIntro2) getActivity();

        mTranslationManager = TranslationManager.getInstance(mActivity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = mActivity.findViewById(R.id.dragTutorialTv);
        textView.setText(mTranslationManager.getTranslationString("drag_n_drop"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_drag_tutorial, container, false);
    }
}
