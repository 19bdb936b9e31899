/*
 * Maps update-check progress onto the fragment's gate load status. onLoading sets 1, onDone sets 3
 * on success or 5 otherwise, and onReloadDb sets 5. Each update is posted to the UI thread and is
 * skipped when the view model is null.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;

class GatesLoadCallback implements IOnCheckUpdatedCompletion {
    final GatesFragment fragment;

    public GatesLoadCallback(GatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDone(boolean status) {
        if (fragment.mGateLoadViewModel != null && fragment.mActivity != null) {
            // A false status and a database reload end in the same code, 5.
            fragment.mActivity.runOnUiThread(() -> fragment.mGateLoadViewModel.setGatesLoadStatus(status ? 3 : 5));
        }
    }

    @Override
    public void onLoading() {
        if (fragment.mGateLoadViewModel != null) {
            fragment.mActivity.runOnUiThread(() -> GatesLoadCallback.applyLoadingStatus(GatesLoadCallback.this));
        }
    }

    @Override
    public void onReloadDb() {
        if (fragment.mGateLoadViewModel != null && fragment.mActivity != null) {
            fragment.mActivity.runOnUiThread(() -> GatesLoadCallback.applyReloadStatus(GatesLoadCallback.this));
        }
    }

    private static void applyLoadingStatus(GatesLoadCallback gatesLoadCallback) {
        gatesLoadCallback.setLoadingStatus();
    }

    private static void applyReloadStatus(GatesLoadCallback gatesLoadCallback) {
        gatesLoadCallback.setReloadStatus();
    }

    private void setLoadingStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(1);
    }

    private void setReloadStatus() {
        fragment.mGateLoadViewModel.setGatesLoadStatus(5);
    }

}
