package com.dormetor.app.utils;

/**
 * Status of one open attempt that runs over Bluetooth and the network at once. Each channel holds
 * the open status values (0 not started, 1 in progress, 3 succeeded, 4 failed, 8 group violation,
 * 12 timer event).
 */
public class DualOpenStatus {

    private int mBtStatus = 0;
    private int mNetworkStatus = 0;

    public DualOpenStatus() {
    }

    /**
     * 3 when either channel succeeded, 1 while either is still in progress, otherwise the network
     * status, or the Bluetooth one when the network never started.
     */
    public Integer getStatus() {
        if (mBtStatus == 3 || mNetworkStatus == 3)
            return 3;
        if (mBtStatus == 1 || mNetworkStatus == 1)
            return 1;
        return mNetworkStatus != 0 ? mNetworkStatus : mBtStatus;
    }

    public int getBtStatus() {
        return mBtStatus;
    }

    public int getNetworkStatus() {
        return mNetworkStatus;
    }

    public void setBtStatus(Integer btStatus) {
        mBtStatus = btStatus;
    }

    public void setNetworkStatus(Integer networkStatus) {
        mNetworkStatus = networkStatus;
    }

    public boolean isBtStarted() {
        return mBtStatus != 0;
    }

    public boolean isNetworkStarted() {
        return mNetworkStatus != 0;
    }
}
