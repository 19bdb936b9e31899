/*
 * Turns the outcome of one Bluetooth gate-open attempt, as BLEManager reports it, into a
 * car-screen toast, a Bluetooth status in the shared DualOpenStatusManager and a server log.
 * PalCarScreen.openBleDevice builds one listener per attempt. Every callback first clears
 * screen.isBluetoothOngoing, so the next tap can start a new attempt. UI work is posted to
 * PalCarScreen.sHandler. Logs for 4G+BT devices upload at once, while other logs first wait for a
 * server time through BleTimeStampCallback.
 */
package com.dormetor.app.services;

import android.content.Context;

import androidx.car.app.HostException;

import com.dormetor.app.MainApplication;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.bodies.LogBody;

class BleGateListener implements BLEManager.WidgetListener {

    final PalCarScreen screen;
    final Context context;
    final Device device;
    final String userId;

    BleGateListener(PalCarScreen screen,Context context,Device device, String userId) {
        this.screen = screen;
        this.context = context;
        this.device = device;
        this.userId = userId;
    }

    @Override
    public void onGateOpenFailed(boolean updateStatus) {
        screen.isBluetoothOngoing = false;
        if(updateStatus){
            // With updateStatus false the shared entry is left as it is; with true it gets status
            // 4, the same value that rejected opens write below.
            screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "BT", 4);
        }
        PalCarScreen.sHandler.post(this::showGateOpenFailed);
    }

    @Override
    public void onGateOpened(String serial, String reason, long openTime) {
        screen.isBluetoothOngoing = false;
        String operationTxt = !Utils.isInSecondRelaySetting(serial) ? "sr1" : "sr2";
        String deviceId = Utils.deviceIdNormalizer(serial);
        LogBody pendingLog = new LogBody();
        pendingLog.setDeviceId(deviceId);
        pendingLog.setOperation(operationTxt);
        // reason must be a decimal string, or parseInt throws before any toast is posted or any
        // log is sent.
        int logReason = Integer.parseInt(reason);
        pendingLog.setLogReason(logReason);
        // A zero openTime becomes local seconds plus the stored server offset; for example
        // 1,000,000 plus an offset of 30 gives 1,000,030.
        if(openTime == 0L) {
            long currentEpoch = System.currentTimeMillis() / 1000L + Preferences.from(context).getLong("timeStampLong");
            pendingLog.setTime(currentEpoch);
        }
        else
            pendingLog.setTime(openTime);
        pendingLog.setOpenBy(8);
        Utils.getLogReasonString(logReason);
        boolean is4g = SharedUtils.is4gBtBySerial(deviceId);
        if(logReason == 0 || logReason == 61){
            // Only 4G+BT serials write a status, because OpenGate gives only those devices a
            // parallel network open under the same key.
            if(is4g){
                screen.mCurrentEpochTime = openTime;
                screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "BT", 3);
            }
            PalCarScreen.sHandler.post(this::showOpenSuccess);
        }else{
            if(is4g){
                screen.mCurrentEpochTime = openTime;
                screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "BT", 4);
            }
            // Reasons 10 to 12 show the group-violation text, 15 shows the timer-event text, and
            // any other reason shows the generic failure text.
            switch (logReason) {
                case 12:
                case 11:
                case 10:
                    PalCarScreen.sHandler.post(this::showGroupViolation);
                    break;
                case 15:
                    PalCarScreen.sHandler.post(this::showTimerEvent);
                    break;
                default:
                    PalCarScreen.sHandler.post(this::showOpenFail);
                    break;
            }
        }
        // If the direct upload fails, BleLogCallback queues the log.
        if(Utils.is4gBtDevice(device)){
            ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{pendingLog}, new BleLogCallback(this, pendingLog));
        }
        else
            ConnectionManager.getInstance().getTimeStamp(userId.replaceAll("[^0-9]",""), new BleTimeStampCallback(this, pendingLog));
    }

    @Override
    public void onResetGates() {
        screen.isBluetoothOngoing = false;
        BLEManager.getInstance(context.getApplicationContext()).resetInRange();
    }

    /**
     * Each show helper sets the state to DONE (3), redraws the grid, then calls showMessage, which
     * may drop the toast for dual opens. A HostException from invalidate is ignored so the toast
     * still shows.
     */
    private void showGateOpenFailed() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"));
    }

    private void showOpenSuccess() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("open_device_success"));
    }

    private void showGroupViolation() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("3g_group_violation"));
    }

    private void showTimerEvent() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("timer_event_enabled"));
    }

    private void showOpenFail() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored){

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"));
    }
}
