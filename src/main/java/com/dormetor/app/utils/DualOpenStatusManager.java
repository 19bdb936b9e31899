/*
 * Tracks, per numeric id (logged as an epoch time), the BT and NETWORK status of a dual-channel
 * operation held in a shared singleton map. Either updateValue overload creates the entry the
 * first time an id appears and schedules its removal on a Timer thread after a per-call timeout or
 * the static default. Status reads and writes are synchronized on the instance, and the timer task
 * takes the same monitor before removing, so an entry cannot disappear halfway through a check or
 * update. doesCompletedSuccessfully reports true once either channel holds status 3.
 */
package com.dormetor.app.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class DualOpenStatusManager {
    private static DualOpenStatusManager mDualOpenStatusManager = null;
    private final HashMap<Long,DualOpenStatus> mManager;

    private final Timer mTimer;
    /**
     * Default lifetime in milliseconds; it is read when a timer is scheduled, so changing it
     * affects only entries added afterwards.
     */
    private static int mRecordTimeoutInMills = 16000;

    private DualOpenStatusManager() {
        this.mManager = new HashMap<>();
        mTimer = new Timer();
    }

    private void add(Long id, Integer recordTimeoutInMillis) {
        // A null id is ignored. The timer starts only when put reports no previous entry, and
        // callers check containsKey first, so each id gets one removal timer.
        if(id != null && mManager.put(id, new DualOpenStatus()) == null) {
            startTimer(id, recordTimeoutInMillis);
        }
    }

    public static DualOpenStatusManager getInstance() {
        if(mDualOpenStatusManager == null) {
            mDualOpenStatusManager = new DualOpenStatusManager();
        }

        return mDualOpenStatusManager;
    }

    private void print() {
        for (Map.Entry<Long, DualOpenStatus> entryElement : mManager.entrySet()) {
           entryElement.getKey();
           entryElement.getValue().getStatus();
        }
    }
    private void startTimer(Long id, Integer recordTimeoutInMillis) {
        Timber.i("Starting timer for %s", id);
        // One-shot task; the delay is the caller's timeout when non-null, otherwise the static
        // default.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Timber.i("Removing element with epochTime of: %s", id);

                // Same monitor as the synchronized methods, so removal waits for any update or
                // check in progress.
                synchronized (DualOpenStatusManager.this) {
                    mManager.remove(id);
                }
            }
        },recordTimeoutInMillis != null ?  recordTimeoutInMillis : mRecordTimeoutInMills);
    }

    public synchronized boolean doesCompletedSuccessfully(Long id) {
        // Both lookups run under the lock after doesExists, so the timer cannot remove the entry
        // between them.
        return doesExists(id) && (mManager.get(id).getNetworkStatus() == 3 || mManager.get(id).getBtStatus() == 3);
    }

    public synchronized void updateValue(Long id, String type, Integer value) {
        // A null id fails this check, add ignores it, and the later get returns null, so nothing
        // is updated.
        if(!mManager.containsKey(id)){
            add(id, null);
        }
        try {
            Timber.i("epochTime: %s Updating value %s for %s",id, Utils.getLoadString(value), type);
            if(mManager.get(id)!=null) {
                // A null type throws inside the switch and is caught below; types other than BT
                // and NETWORK change nothing.
                switch (type) {
                    case "BT":
                        mManager.get(id).setBtStatus(value);
                        break;
                    case "NETWORK":
                        mManager.get(id).setNetworkStatus(value);
                        break;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "epochTime: %s Failed to update value for %s", id, type);
        }
        print();
    }

    /**
     * The timeout only matters when this call creates the entry; an existing entry keeps the
     * removal time it was given at creation.
     */
    public synchronized void updateValue(Long id, String type, Integer value, Integer timeout) {
        if(!mManager.containsKey(id)) {
            add(id, timeout);
        }
        try {
            Timber.i("epochTime: %s Updating value %s for %s",id, Utils.getLoadString(value), type);
            if (mManager.get(id) != null) {
                switch (type) {
                    case "BT":
                        mManager.get(id).setBtStatus(value);
                        break;
                    case "NETWORK":
                        mManager.get(id).setNetworkStatus(value);
                        break;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "epochTime: %s Failed to update value for %s", id, type);
        }
        print();
    }

    public static int getRecordTimeoutInMills() {
        return mRecordTimeoutInMills;
    }

    public static void setRecordTimeoutInMills(int recordTimeoutInMills) {
        mRecordTimeoutInMills = recordTimeoutInMills;
    }

    public synchronized boolean doesExists(Long id) {
        return (id != null && mManager.containsKey(id));
    }

    /**
     * Returns the live map, not a copy, so reads and writes through it bypass the instance lock
     * and the timers.
     */
    public HashMap<Long, DualOpenStatus> getManager() {
        return mManager;
    }
}
