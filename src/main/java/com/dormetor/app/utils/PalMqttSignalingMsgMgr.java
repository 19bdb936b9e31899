package com.dormetor.app.utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that remembers string values keyed by UUID for a limited time (20 s by default) so
 * repeated signaling messages can be recognised. add stores only the first value for a UUID and
 * schedules its removal on a Timer thread; doesExists reports whether a UUID is still held. The
 * map is concurrent because the timer thread removes entries while other threads add and query.
 */
public class PalMqttSignalingMsgMgr {
    private static PalMqttSignalingMsgMgr mPalMqttSignalingMsgMgr = null;
    private final ConcurrentHashMap<UUID,String> mManager;

    private final Timer mTimer;
    /**
     * Read each time a timer is scheduled, so a new value affects only entries added later.
     */
    private static int mRecordTimeoutInMills = 20000;

    private PalMqttSignalingMsgMgr() {
        this.mManager = new ConcurrentHashMap<>();
        mTimer = new Timer();
    }

    public static PalMqttSignalingMsgMgr getInstance() {
        if(mPalMqttSignalingMsgMgr == null) {
            mPalMqttSignalingMsgMgr = new PalMqttSignalingMsgMgr();
        }

        return mPalMqttSignalingMsgMgr;
    }

    private void print() {
        for (Map.Entry<UUID, String> entryElement : mManager.entrySet()) {
            entryElement.getKey(); //uuid
            entryElement.getValue();
        }
    }

    public String add(UUID uuid, String word) {
        String result = null;
        if(uuid != null) {
            // Returns the value already held for a duplicate UUID; its expiry timer is not
            // restarted. A null word throws, as ConcurrentHashMap rejects null values.
            result = mManager.putIfAbsent(uuid, word);
            if(result == null) {
                startTimer(uuid);
            }
        }
        // Null means either that the value was stored or that uuid was null.
        return result;
    }

    public static void setRecordTimeoutInMills(int recordTimeout) {
        mRecordTimeoutInMills = recordTimeout;
    }

    private void startTimer(UUID uuid) {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mManager.remove(uuid);
            }
        },mRecordTimeoutInMills);
    }

    public boolean doesExists(UUID uuid) {
        return (uuid != null && mManager.containsKey(uuid));
    }

    public ConcurrentHashMap<UUID, String> getManager() {
        return mManager;
    }
}
