/*
 * BluetoothListener posts this to the UI thread to forward the Bluetooth-on event to the
 * fragment's activity.
 */
package com.dormetor.app.fragments;

class BluetoothOnRunnable implements Runnable {
    final BluetoothListener listener;

    public BluetoothOnRunnable(BluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.mActivity.onBluetoothOn();
    }
}
