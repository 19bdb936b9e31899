/*
 * Tracks one scanned Bluetooth device's signal strength and last-seen time, and tells a listener
 * to stop an animation when the signal stays weak or the device stops being seen. currentRssi and
 * stamp feed readings in. setOnConnecting suspends both checks while a connection is in progress
 * and resets them when it ends.
 */
package com.dormetor.app.data.types;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

public class BGScanItem {

    private long mTimeStamp = 0;
    /**
     * Stays -1 until the first reading arrives.
     */
    private int mCurrentRSSI = -1;
    @Nullable
    private String mDeviceId;
    @Nullable
    private BluetoothDevice mDevice;
    private Listener mListener;
    private int mBadRssiCounter;
    private int mSid;
    private boolean mOnConnecting;

    public BGScanItem(@Nullable BluetoothDevice device, int sid) {
        this.mDevice = device;
        mTimeStamp = System.currentTimeMillis();
        mSid = sid;
    }

    public int getCurrentRSSI() {
        return mCurrentRSSI;
    }

    /**
     * Every reading is stored, but the weak-signal count moves only while not connecting. For
     * example, 41 readings of -85 in a row fire stopAnimation once and restart the count, while
     * any reading of -80 or stronger resets it.
     */
    public void currentRssi(final int currentRSSI) {
        this.mCurrentRSSI = currentRSSI;
        if (mOnConnecting) {
            return;
        }
        if (Math.abs(currentRSSI) > 80) {
            mBadRssiCounter++;
            if (mBadRssiCounter > 40) {
                if (mListener != null) {
                    mListener.stopAnimation(mDeviceId);
                }
                mBadRssiCounter = 0;
            }
        } else {
            mBadRssiCounter = 0;
        }
    }

    public void setOnConnecting(boolean onConnecting) {
        // Ending a connection clears the timestamp and counter, so the timeout in stamp stays off
        // until the next matching stamp.
        if (!onConnecting) {
            mTimeStamp = 0;
            mBadRssiCounter = 0;
        }
        this.mOnConnecting = onConnecting;
    }

    /**
     * A matching id refreshes the last-seen time. A different id fires stopAnimation if the last
     * refresh was over 2500 ms ago, for example 3000 ms, and a null id does nothing.
     */
    public void stamp(@Nullable final String deviceId) {
        if (mOnConnecting) {
            return;
        }
        if (deviceId != null) {
            if (deviceId.equals(mDeviceId)) {
                mTimeStamp = System.currentTimeMillis();
            } else {
                if (mTimeStamp > 0 && System.currentTimeMillis() - mTimeStamp > 2500) {
                    //TimeOut
                    if (mListener != null) {
                        mListener.stopAnimation(mDeviceId);
                    }
                }
            }
        }
    }

    @Nullable
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDeviceId(@Nullable String deviceId) {
        this.mDeviceId = deviceId;
    }

    public int getSid() {
        return mSid;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public interface Listener {
        void stopAnimation(@Nullable final String mDeviceId);
    }
}
