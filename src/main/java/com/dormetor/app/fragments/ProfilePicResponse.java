/*
 * Handles the profile picture upload result. On success, mPalPhotoManager encodes the new Bitmap
 * and saves it to preferences, and the drawer header is refreshed. On failure, the drawers close
 * on the UI thread and an error snackbar shows the message that handleSimpleResException derives
 * from the failure object.
 */
package com.dormetor.app.fragments;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Response;

class ProfilePicResponse implements Response {
    final Bitmap newProfilePic;
    final GatesFragment fragment;

    public ProfilePicResponse(GatesFragment fragment, Bitmap newProfilePic) {
        this.fragment = fragment;
        this.newProfilePic = newProfilePic;
    }

    @Override
    public void onResponse(Object o) {
        // The server reply is not read; the bitmap held since the request is what gets saved.
        String encodedProfilePic = fragment.mPalPhotoManager.encodeImage(newProfilePic);
        fragment.mPalPhotoManager.saveImageToPreferences(encodedProfilePic);
        // This runs on the callback's thread, while the failure path posts to the UI thread.
        fragment.setNavigationDrawerHeader();
    }

    @Override
    public void onFailed(Object o) {
        fragment.mActivity.runOnUiThread(() -> ProfilePicResponse.showUpdateError(ProfilePicResponse.this, o));
    }

    private static void showUpdateError(ProfilePicResponse profilePicResponse, Object o) {
        profilePicResponse.showErrorSnackBar(o);
    }

    private void showErrorSnackBar(Object o) {
        fragment.mDrawerLayout.closeDrawers();
        String message = fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(o);
        fragment.mPalSnackBar.showSnackBarWithNoAction(message, SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    @Override
    public void onSubscribed(Disposable d) {
        fragment.gatesFragmentCompositeDisposable.add(d);
    }

}
