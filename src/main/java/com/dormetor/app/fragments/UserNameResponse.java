/*
 * Handles the user name update reply. On success it stores the EditText's current text as userName
 * in Preferences and shows it on the chip. On failure it shows a translated operation_failed
 * snackbar. Both paths post load status 3 to mGateLoadViewModel, and the request's Disposable is
 * added to the fragment's composite.
 */
package com.dormetor.app.fragments;

import android.widget.EditText;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.SimpleRes;
import com.google.android.material.chip.Chip;

class UserNameResponse implements Response {
    final GatesFragment fragment;
    final EditText userNameInput;
    final Chip userChip;

    public UserNameResponse(GatesFragment fragment, EditText userNameInput, Chip userChip) {
        this.fragment = fragment;
        this.userNameInput = userNameInput;
        this.userChip = userChip;
    }

    @Override
    public void onResponse(Object o) {
        SimpleRes simpleRes = (SimpleRes) o;
        fragment.mActivity.runOnUiThread(() -> UserNameResponse.applyLoadSuccessStatus(UserNameResponse.this));
        // The text is read when the reply arrives, so edits made after the request was sent are
        // what get saved and shown.
        Preferences.from(fragment.getContext()).setString("userName", userNameInput.getText().toString());
        // The chip is updated from the callback's own thread; only the status change goes through
        // runOnUiThread.
        userChip.setText(userNameInput.getText().toString());
    }

    @Override
    public void onFailed(Object o) {
        fragment.mActivity.runOnUiThread(() -> UserNameResponse.applyLoadFailedStatus(UserNameResponse.this));
        fragment.mPalSnackBar.showSnackBarWithNoAction(
                fragment.mActivity.getTranslationManager().getTranslationString("operation_failed"),
                SnackBarUtils.SnackBarType.ErrorSnackBar
        );
    }

    private static void applyLoadFailedStatus(UserNameResponse userNameResponse) {
        userNameResponse.setLoadFailedStatus();
    }

    private static void applyLoadSuccessStatus(UserNameResponse userNameResponse) {
        userNameResponse.setLoadSuccessStatus();
    }

    private void setLoadFailedStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(3);
    }

    private void setLoadSuccessStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(3);
    }

    @Override
    public void onSubscribed(Disposable d) {
        fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
