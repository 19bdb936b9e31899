/*
 * Continues a combined 4G/BT open once the server-time request has finished. On success it stores
 * the clock offset, sets the widget's mCurrentEpochTime and starts the openings: for a local-only
 * device the network open waits until the Bluetooth scan reports the gate in range, and otherwise
 * both start together. On failure it marks the network channel failed under a locally estimated
 * key and falls back to Bluetooth alone.
 */
package com.dormetor.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.responses.TimeStampResponse;

/**
 * Holds every value of one widget tap, because the Response interface passes only the server
 * reply.
 */
class TimeStampCallback implements Response {
    /**
     * The widget instance whose mCurrentEpochTime and dual-status store the combined open writes
     * to.
     */
    final PalWidget widget;
    final Context context;
    final Device device;
    final AppWidgetManager appWidgetManager;
    final int widgetId;
    final RemoteViews expandedView;
    final String gateName;
    final String widgetIcon;
    final String widgetColor;
    final String deviceId;
    final String userId;
    final String relayToOpen;

    @Override
    public void onFailed(Object obj) {
        // No fresh server time is available, so the key is local seconds plus the last stored
        // offset.
        widget.mCurrentEpochTime = ((System.currentTimeMillis() / 1000) + (long) Preferences.from(context).getLong("timeStampLong"));
        // Marking the network channel as failed (4) before Bluetooth starts lets
        // shouldSkipStatusUpdate judge the Bluetooth result against it.
        widget.mDualOpenStatusManager.updateValue(widget.mCurrentEpochTime, "NETWORK", 4);

        widget.openBleDevice(context, device, appWidgetManager, widgetId, expandedView, gateName, widgetIcon, widgetColor, deviceId, userId, (updateStatus) -> {
            if(!updateStatus) {
                String translationString = PalWidget.mTranslationManager.getTranslationString("open_device_fail");
                widget.postWidgetClickOperation(context, translationString, device, expandedView, widgetId, appWidgetManager, gateName, widgetIcon, widgetColor, 1);
            }
        });
    }

    @Override
    public void onResponse(Object obj) {
        Long serverTime = Long.valueOf(((TimeStampResponse) obj).getTs());
        Long timeOffset = Long.valueOf(serverTime.longValue() - (System.currentTimeMillis() / 1000));
        Preferences.from(context).setLong("timeStampLong", timeOffset.longValue());
        // Local 1000000 seconds with a server time of 1000050 gives an offset of 50 and a key of
        // 1000050, the same value passed in hex to the network open.
        widget.mCurrentEpochTime = ((System.currentTimeMillis() / 1000) + timeOffset);

        // For a local-only device, the network open is sent only when the scan finds the gate in
        // range.
        if (device.getLocalOnly()) {
            device.getId();
            widget.openBleDevice(context, device, appWidgetManager, widgetId, expandedView, gateName, widgetIcon, widgetColor, deviceId, userId, (booleanValue) -> {
                if (booleanValue) {
                    widget.open4gDevice(context, deviceId, relayToOpen, device, expandedView, widgetId, appWidgetManager, gateName, widgetIcon, widgetColor);
                }
            });
        } else {
            widget.openBleDevice(context, device, appWidgetManager, widgetId, expandedView, gateName, widgetIcon, widgetColor, deviceId, userId, scanDone -> {});
            widget.open4gDevice(context, deviceId, relayToOpen, device, expandedView, widgetId, appWidgetManager, gateName, widgetIcon, widgetColor);
        }
    }

    @Override
    public void onSubscribed(io.reactivex.rxjava3.disposables.Disposable disposable) {

    }

    public TimeStampCallback(PalWidget widget, Context context, Device device, AppWidgetManager appWidgetManager, int widgetId, RemoteViews expandedView,
                             String gateName, String widgetIcon, String widgetColor, String deviceId, String userId, String relayToOpen) {
        this.widget = widget;
        this.context = context;
        this.device = device;
        this.appWidgetManager = appWidgetManager;
        this.widgetId = widgetId;
        this.expandedView = expandedView;
        this.gateName = gateName;
        this.widgetIcon = widgetIcon;
        this.widgetColor = widgetColor;
        this.deviceId = deviceId;
        this.userId = userId;
        this.relayToOpen = relayToOpen;
    }
}
