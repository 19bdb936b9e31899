/*
 * Handles the Google Home request for GatesFragment. On success it sets open status 2, then opens
 * GoogleAssistantFragment with the returned code and the exists flag as arguments. On failure it
 * sets the same status 2 and shows an error snackbar with the translated operation_failed text.
 * The request's Disposable is added to the fragment's composite.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.GoogleHomeRes;

class GoogleHomeResponse implements Response {
    final GatesFragment fragment;

    public GoogleHomeResponse(GatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object o) {
        // The status change is posted to the UI thread, while the fragment transaction below
        // starts directly from this callback's thread.
        fragment.mActivity.runOnUiThread(() -> GoogleHomeResponse.applyOpenSuccessStatus(GoogleHomeResponse.this));
        GoogleHomeRes ghomeRes = (GoogleHomeRes) o;

        // googleCode and isGoogleExists are the argument keys under which the new fragment
        // receives these values.
        Bundle b = new Bundle();
        b.putString("googleCode", ghomeRes.getCode());
        b.putBoolean("isGoogleExists", ghomeRes.getGoogleHomeExists());

        Fragment googleAssistantFragment = new GoogleAssistantFragment();
        googleAssistantFragment.setArguments(b);
        fragment.mActivity.getPalCommonActivityMethods().beginTransaction(googleAssistantFragment, true, "GoogleAssistantFragment");
    }

    @Override
    public void onFailed(Object o) {
        fragment.mActivity.runOnUiThread(() -> GoogleHomeResponse.applyOpenFailedStatus(GoogleHomeResponse.this));
        // The snackbar is shown from the callback's thread; only the status change is posted.
        fragment.mPalSnackBar.showSnackBarWithNoAction(
                fragment.mTranslationManager.getTranslationString("operation_failed"),
                SnackBarUtils.SnackBarType.ErrorSnackBar
        );
    }

    private static void applyOpenFailedStatus(GoogleHomeResponse googleHomeResponse) {
        googleHomeResponse.setOpenFailedStatus();
    }

    private static void applyOpenSuccessStatus(GoogleHomeResponse googleHomeResponse) {
        googleHomeResponse.setOpenSuccessStatus();
    }

    private void setOpenFailedStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(2);
    }

    private void setOpenSuccessStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(2);
    }

    @Override
    public void onSubscribed(Disposable d) {
        fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
