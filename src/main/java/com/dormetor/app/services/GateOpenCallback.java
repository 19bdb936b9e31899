/*
 * Handles the network-only open that PalCarScreen.OpenGate sends for non-4G devices. Each result
 * posts a reset to DONE and a redraw to the main handler. It then shows a CarToast directly rather
 * than through showMessage, so no dual-open check applies.
 */
package com.dormetor.app.services;

import androidx.car.app.HostException;
import androidx.car.app.CarToast;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.OpenGateRes;

class GateOpenCallback implements Response {

    final PalCarScreen screen;

    GateOpenCallback(PalCarScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
    }

    @Override
    public void onFailed(Object response) {
        PalCarScreen.sHandler.post(this::finishLoadingAfterFailure);
        screen.mCarToast = CarToast.makeText(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"), CarToast.LENGTH_SHORT);
        screen.mCarToast.show();
    }

    /**
     * Sets loading state 3 and then redraws, ignoring a HostException from invalidate, as the
     * other callbacks do.
     */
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
        // Outcomes are checked in order: confirmed, then group violation. Everything else,
        // including a timer event, shows the generic failure text.
        if (openGateRes.isConfirmed()) {
            screen.mCarToast = CarToast.makeText(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_success"), CarToast.LENGTH_SHORT);
            screen.mCarToast.show();
        }else if (openGateRes.isGroupViolation()) {
            screen.mCarToast = CarToast.makeText(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("3g_group_violation"), CarToast.LENGTH_SHORT);
            screen.mCarToast.show();
        }else {
            screen.mCarToast = CarToast.makeText(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("open_device_fail"), CarToast.LENGTH_SHORT);
            screen.mCarToast.show();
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
