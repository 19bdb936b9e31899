/*
 * Runnable that captures every argument of one PalWidget.syncTimeAndOpen call at construction and
 * makes that call when run, so the call can be posted to run later on whatever thread executes it.
 * The constructor takes the values in the same order that run passes them.
 */
package com.dormetor.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.dormetor.shared.data.types.Device;

public final class WidgetRefreshTask implements Runnable {
    public final PalWidget widget;
    public final String name;
    public final Context context;
    public final Device device;
    public final AppWidgetManager manager;
    public final int widgetId;
    public final RemoteViews views;
    public final String label;
    public final String address;
    public final String text;
    public final String detail1;
    public final String detail2;

    /**
     * The fields are final, so run always uses the values given here, even if it executes after
     * the caller's own state has moved on.
     */
    public WidgetRefreshTask(final PalWidget widget, final Context context, final Device device, final AppWidgetManager manager, final int widgetId, final RemoteViews views, final String name, final String label, final String address, final String text, final String detail1, final String detail2) {
        this.widget = widget;
        this.name = name;
        this.context = context;
        this.device = device;
        this.manager = manager;
        this.widgetId = widgetId;
        this.views = views;
        this.label = label;
        this.address = address;
        this.text = text;
        this.detail1 = detail1;
        this.detail2 = detail2;
    }

    @Override
    public final void run() {
        PalWidget.syncTimeAndOpen(this.widget, this.context, this.device, this.manager, this.widgetId, this.views, this.name, this.label, this.address, this.text, this.detail1, this.detail2);
    }
}
