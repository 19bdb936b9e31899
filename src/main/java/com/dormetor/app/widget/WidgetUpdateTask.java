/*
 * Deferred call to PalWidget.open3gDevice. The constructor stores the widget, context, device,
 * manager, widget id, views and six strings, and run passes them back in that order, so the call
 * sees the values given at construction whenever the task runs.
 */
package com.dormetor.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.dormetor.shared.data.types.Device;

public final class WidgetUpdateTask implements Runnable {
    public final PalWidget widget;
    public final String name;
    public final Context context;
    public final String label;
    public final String address;
    public final Device device;
    public final RemoteViews views;
    public final int widgetId;
    public final AppWidgetManager manager;
    public final String text;
    public final String detail1;
    public final String detail2;

    /**
     * The parameter order matches the call in run; swapping two adjacent String parameters would
     * still compile but would put values in the wrong slots.
     */
    public WidgetUpdateTask(final PalWidget palWidget, final Context context, final Device device, final AppWidgetManager appWidgetManager, final int widgetId, final RemoteViews remoteViews, final String name, final String label, final String address, final String s, final String detail1, final String detail2) {
        this.widget = palWidget;
        this.name = name;
        this.context = context;
        this.label = label;
        this.address = address;
        this.device = device;
        this.views = remoteViews;
        this.widgetId = widgetId;
        this.manager = appWidgetManager;
        // Receives the constructor's s parameter and is passed as the tenth argument of
        // open3gDevice.
        this.text = s;
        this.detail1 = detail1;
        this.detail2 = detail2;
    }

    @Override
    public final void run() {
        PalWidget.open3gDevice(this.widget, this.context, this.device, this.manager, this.widgetId, this.views, this.name, this.label, this.address, this.text, this.detail1, this.detail2);
    }
}
