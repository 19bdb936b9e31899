/*
 * Handles the network open that PalCarScreen.open4gDevice sends for 4G+BT devices. Every outcome
 * writes a NETWORK status into DualOpenStatusManager under screen.mCurrentEpochTime, the key the
 * Bluetooth side writes too, and then posts a toast helper. showMessage compares both statuses
 * before it shows anything. A confirmed open also stores the local open time on the matching relay
 * of the device row.
 */
package com.dormetor.app.services;

import androidx.car.app.HostException;

import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.responses.OpenGateRes;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Open4gCallback implements Response {

    final PalCarScreen screen;
    final String finalRelayToOpen;
    final Device device;

    Open4gCallback(PalCarScreen screen, String finalRelayToOpen, Device device) {
        this.screen = screen;
        this.finalRelayToOpen = finalRelayToOpen;
        this.device = device;
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
        screen.androidAutoCompositeDisposable.add(disposable);
    }

    @Override
    public void onFailed(Object response) {
        // A failed request writes status 4, the same value as an unconfirmed response.
        screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "NETWORK", 4);
        PalCarScreen.sHandler.post(this::showRequestFailed);
    }

    private void showRequestFailed() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"));
    }

    @Override
    public void onResponse(Object response) {
        OpenGateRes openGateRes = (OpenGateRes) response;
        // Checked in order: confirmed, group violation, timer event. Each writes its own status
        // (3, 8, 12), and anything else writes 4.
        if (openGateRes.isConfirmed()) {
            DormeTorDevice dormeTorDevice = new DormeTorDevice();
            // Uses the device clock in a day-first, 24-hour pattern, not the server offset.
            String dateAndTime = new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(Calendar.getInstance().getTime());
            // Relay "1" fills lastOpen and any other relay fills lastOpen2. A null relay leaves
            // both unset, though the database update below still runs.
            if (finalRelayToOpen!=null) {
                if(finalRelayToOpen.equals("1")) {
                    dormeTorDevice.setLastOpen(dateAndTime);
                } else {
                    dormeTorDevice.setLastOpen2(dateAndTime);
                }
            }
            DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(device.getId()),dormeTorDevice);
            // The status is written before the helper is posted, so showMessage already sees it
            // when the helper runs.
            screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "NETWORK", 3);
            PalCarScreen.sHandler.post(this::showOpenSuccess);
        }else if (openGateRes.isGroupViolation()) {
            screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "NETWORK", 8);
            PalCarScreen.sHandler.post(this::showGroupViolation);
        }else if(openGateRes.isTimerEvent()){
            screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "NETWORK", 12);
            PalCarScreen.sHandler.post(this::showTimerEvent);
        }
        else {
            screen.mDualOpenStatusManager.updateValue(screen.mCurrentEpochTime, "NETWORK", 4);
            PalCarScreen.sHandler.post(this::showOpenFail);
        }
    }

    /**
     * Each show helper sets the state to DONE (3), redraws with HostException ignored, then passes
     * the translated text to showMessage, which may drop it.
     */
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
        } catch (HostException ignored) {

        }
        screen.showMessage(PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"));
    }
}
