/*
 * Answers the startup server-time request from PalCarScreen's main constructor. On success it
 * stores the offset and starts checkUpdates, whose onDone sets the state and loads devices. On
 * failure it only shows a long toast and resets the page, leaving sLoadingState as it was.
 */
package com.dormetor.app.services;

import androidx.car.app.CarToast;

import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.TimeStampResponse;

class TimeStampCallback implements Response {

    final PalCarScreen screen;
    final androidx.car.app.CarContext carContext;

    TimeStampCallback(PalCarScreen screen, androidx.car.app.CarContext carContext) {
        this.screen = screen;
        this.carContext = carContext;
    }

    @Override
    public void onFailed(Object response) {
        PalCarScreen.sHandler.post(this::showNoInternetToast);
    }

    private void showNoInternetToast() {
        PalCarScreen.sScreenNumber = 0;
        screen.mCarToast = CarToast.makeText(screen.getCarContext(), PalCarScreen.sTranslationManager.getTranslationString("no_internet_connection_auto"), CarToast.LENGTH_LONG);
        screen.mCarToast.show();
    }

    @Override
    public void onResponse(Object response) {
        TimeStampResponse timeStampRes = (TimeStampResponse) response;
        Long timeStampLong = System.currentTimeMillis() / 1000L;
        // The offset is server seconds minus local seconds; for example 1,000,050 against
        // 1,000,000 gives 50. OpenGate adds it when building each open key.
        PalCarScreen.sTimeStampDelta = timeStampRes.getTs() - timeStampLong;
        screen.mCurrentEpochTime = System.currentTimeMillis() / 1000L + PalCarScreen.sTimeStampDelta;
        screen.checkUpdates(carContext);
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {
        screen.androidAutoCompositeDisposable.add(disposable);
    }
}
