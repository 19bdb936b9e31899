/*
 * Re-enables the three resend actions once the fragment's resend countdown animation finishes. The
 * fragment attaches one instance to each progress animator it starts; when that animation ends,
 * the SMS, WhatsApp and call-me controls get full colour and opacity and fresh click listeners.
 * Each click greys the controls again through resetResendMethods and asks the fragment to send a
 * new code with the matching activation type, which starts a new countdown and so a new listener.
 */
package com.dormetor.app.fragments;

import android.animation.Animator;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dormetor.app.R;

class ResendAnimatorListener implements Animator.AnimatorListener {
    final VerifyPhoneFragment fragment;

    ResendAnimatorListener(VerifyPhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The animation can run up to 30 seconds, so the fragment's view or context may already be
        // gone when it ends; then nothing is touched.
        if (fragment.mCallMe == null || fragment.mResendSms == null || fragment.mResendSmsImage == null || fragment.mCallMeImage == null || fragment.mResendWhatsApp == null || fragment.mResendWhatsAppImage == null || fragment.getContext() == null)
            return;

        fragment.mCallMe.setClickable(true);
        fragment.mResendSms.setClickable(true);
        fragment.mResendWhatsApp.setClickable(true);

        fragment.mCallMe.isClickable();

        fragment.mCallMe.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.grey_text_color));
        fragment.mResendSms.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.grey_text_color));
        fragment.mResendSmsImage.setImageAlpha(255);

        fragment.mResendWhatsApp.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.grey_text_color));
        fragment.mResendWhatsAppImage.setImageAlpha(255);

        fragment.mCallMeImage.setImageAlpha(255);

        // Listeners are installed only here, so the resend actions stay inert until each countdown
        // completes.
        fragment.mResendSms.setOnClickListener(view -> ResendAnimatorListener.this.onResendSmsClick(view));
        fragment.mResendWhatsApp.setOnClickListener(view -> ResendAnimatorListener.this.onResendWhatsAppClick(view));
        fragment.mCallMe.setOnClickListener(view -> ResendAnimatorListener.this.onCallMeClick(view));
    }

    private void onResendSmsClick(View view) {
        if (VerifyPhoneFragment.fullNumber != null) {
            fragment.resetResendMethods();
            // false keeps the view flipper on the pin code page instead of advancing it again.
            fragment.verifyPhone(VerifyPhoneFragment.fullNumber, "sms", false);
        }
    }

    private void onResendWhatsAppClick(View view) {
        if (VerifyPhoneFragment.fullNumber != null) {
            fragment.resetResendMethods();
            fragment.verifyPhone(VerifyPhoneFragment.fullNumber, "wa", false);
        }
    }

    private void onCallMeClick(View view) {
        fragment.resetResendMethods();

        // verifyPhone skips its generic wait dialog for "pn", so the call-specific dialog is shown
        // here instead.
        fragment.mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(fragment.mTranslationManager.getTranslationString("call_me"), fragment.mTranslationManager.getTranslationString("please_wait_call"));
        fragment.verifyPhone(VerifyPhoneFragment.fullNumber, "pn", false);
    }
}
