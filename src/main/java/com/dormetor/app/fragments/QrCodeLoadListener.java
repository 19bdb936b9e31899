/*
 * Glide callback for the QR image: a failure sets the fragment's status to 4, while success sets
 * it to 3 and starts polling, first after 500 ms and then at a fixed rate.
 */
package com.dormetor.app.fragments;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

class QrCodeLoadListener implements RequestListener<Drawable>
{
    final DeviceLinkQrCodeFragment fragment;

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

        // The status goes through runOnUiThread because LiveData.setValue must run on the main
        // thread.
        fragment.mActivity.runOnUiThread(() -> setFailedStatus());

        // Returning false in both callbacks lets Glide put the image or the error on the ImageView
        // itself.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

        fragment.mActivity.runOnUiThread(() -> setReadyStatus());

        // Poll the link token every 30 seconds once the QR code is shown
        fragment.mPollingTimer.scheduleAtFixedRate(new LinkTokenPollTask(this), 500L, 30000L);

        return false;
    }

    public QrCodeLoadListener(DeviceLinkQrCodeFragment fragment) {

        this.fragment = fragment;
    }

    private void setReadyStatus()
    {
        fragment.mLoadStatus.setValue(3);
    }

    private void setFailedStatus()
    {
        fragment.mLoadStatus.setValue(4);
    }
}
