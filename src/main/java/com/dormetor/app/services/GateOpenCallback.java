package com.dormetor.app.services;

import androidx.car.app.HostException;
import androidx.car.app.y_2;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.OpenGateRes;

/**
 * Result of a 3G open. Messages here bypass showMessage, so they are never suppressed; the return
 * to the grid is posted to the main looper.
 */
class GateOpenCallback implements Response {

    final PalCarScreen screen;

    GateOpenCallback(PalCarScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onSubscribed(bg.b_2 disposable) {
    }

    @Override
    public void onFailed(Object response) {
        PalCarScreen.sHandler.post(this::finishLoadingAfterFailure);
        screen.mCarToast = y_2.a(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"), 0);
        screen.mCarToast.b();
    }

    private void finishLoadingAfterFailure() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored){

        }
    }

    @Override
    public void onResponse(Object response) {
        PalCarScreen.sHandler.post(this::finishLoadingAfterResponse);
        OpenGateRes openGateRes = (OpenGateRes) response;
        // Confirmed shows success, a group violation shows its own message, and anything else
        // shows the failure message.
        if (openGateRes.isConfirmed()) {
            screen.mCarToast = y_2.a(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_success"), 0);
            screen.mCarToast.b();
        }else if (openGateRes.isGroupViolation()) {
            screen.mCarToast = y_2.a(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("3g_group_violation"), 0);
            screen.mCarToast.b();
        }else {
            screen.mCarToast = y_2.a(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"), 0);
            screen.mCarToast.b();
        }
    }

    private void finishLoadingAfterResponse() {
        PalCarScreen.sLoadingState = 3;
        try {
            screen.invalidate();
        } catch (HostException ignored) {

        }
    }
}
