package com.dormetor.app.fragments;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.GlideException;

import l4.e_2;

import m4.g_2;

/**
 * Glide request listener. Returning false from both callbacks leaves Glide to update the target
 * itself.
 */
class DeviceLinkQrCodeFragment$1 implements e_2<Drawable>
{
    final DeviceLinkQrCodeFragment fragment;

    @Override
    public boolean onLoadFailed(GlideException e, Object model, g_2<Drawable> target, boolean isFirstResource) {

        // LiveData.setValue must run on the main thread, and these callbacks are not assumed to
        // arrive there.
        fragment.mActivity.runOnUiThread(() -> setFailedStatus());

        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, g_2<Drawable> target, t3.a_2 dataSource, boolean isFirstResource) {

        fragment.mActivity.runOnUiThread(() -> setReadyStatus());

        // Poll the link token every 30 seconds once the QR code is shown
        fragment.mPollingTimer.scheduleAtFixedRate(new DeviceLinkQrCodeFragment$1$1(this), 500L, 30000L);

        return false;
    }

    public DeviceLinkQrCodeFragment$1(DeviceLinkQrCodeFragment fragment) {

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
