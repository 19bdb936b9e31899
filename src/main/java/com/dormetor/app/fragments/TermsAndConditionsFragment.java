/*
 * Shows the terms text and keeps the continue button inactive until the agreement box is ticked.
 * Ticking enables the button. Pressing it records acceptance in Preferences and then reports it to
 * the TcViewModel, which is scoped to the hosting DeviceScanActivity.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.view.models.TcViewModel;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;

import java.util.Locale;

public class TermsAndConditionsFragment extends Fragment {
    private DeviceScanActivity mActivity;
    private TcViewModel mTcViewModel;
    private TranslationManager mTranslationManager;
    private Button mTcBtn;

    public TermsAndConditionsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }

    /**
     * Disabled means half opacity and a null listener, so taps do nothing. The enabled listener is
     * only attached when shouldAddClickListener is true, so it always stores true.
     */
    private void setButton(boolean shouldAddClickListener) {
        mTcBtn.setAlpha(shouldAddClickListener ? 1 : (float) 0.5);
        mTcBtn.setOnClickListener(shouldAddClickListener ? v -> {
            Preferences.from(mActivity).setDidUserAcceptedTerms(true);
            mTcViewModel.setTcAgreementStatus(shouldAddClickListener);
        } : null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            mTcViewModel = new ViewModelProvider(mActivity).get(TcViewModel.class);
        }
        TextView titleTv = view.findViewById(R.id.tcFragmentTitleTv);
        TextView tcTv = view.findViewById(R.id.tcFragmentTv);
        TextView secondaryTv = view.findViewById(R.id.tcFragmentSecondaryTv);
        mTcBtn = view.findViewById(R.id.tcFragmentBtn);
        CheckBox secondaryCb = view.findViewById(R.id.tcFragmentSecondaryCb);
        titleTv.setText(mTranslationManager.getTranslationString("terms_and_conditions_title"));
        secondaryTv.setText(mTranslationManager.getTranslationString("terms_and_conditions_agree"));
        tcTv.setText(mTranslationManager.getTranslationString("terms_and_conditions_text"));
        // Runs after the text is set, since Linkify works on the current text and turns web
        // addresses in it into tappable links.
        Linkify.addLinks(tcTv, Linkify.WEB_URLS);
        // Locale.ROOT keeps the lowercasing the same on every device, whatever the user's language
        // rules are for letters such as I.
        mTcBtn.setText(mTranslationManager.getTranslationString("continue").toLowerCase(Locale.ROOT));
        // Starts disabled; unticking the box later disables it again through the same method.
        setButton(false);
        secondaryCb.setOnCheckedChangeListener(this::onAgreementChanged);
    }

    private void onAgreementChanged(CompoundButton compoundButton, boolean isChecked) { setButton(isChecked); }

    @Override
    public void onResume() {
        super.onResume();
    }
}
