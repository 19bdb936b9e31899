/*
 * Holds one untyped target and adapts it to several callback interfaces; each callback casts the
 * target to the type it needs, so an instance works only for callbacks matching the object it was
 * built with.
 */
package com.dormetor.app.widget;

import com.canhub.cropper.CropOverlayView;

import java.util.concurrent.ExecutorService;

import x6.g_2;
import x6.h_2;

import x8.t0_2;

public final class WidgetSelectionHandler implements PalWidgetConfigListener, CropOverlayView.a_2, x6.a_2 {
    public final Object target;

    // Forwards the task's result or exception to the wrapped completion source.
    @Override
    public final Object g(g_2 task) {
        // The cast throws ClassCastException if the target was built from another type.
        h_2 completionSource = (h_2) this.target;
        ExecutorService executor = t0_2.a;
        if (task.n()) {
            completionSource.d(task.j());
        } else if (task.i() != null) {
            completionSource.c(task.i());
        }
        return null;
    }

    public WidgetSelectionHandler(Object target) {
        this.target = target;
    }

    @Override
    public final void onWidgetSelected(int appWidgetId) {
        // Passes the target as the activity instance to the static handler, so this callback needs
        // a PalWidgetConfigurationActivity target.
        PalWidgetConfigurationActivity.applyWidgetSelection((PalWidgetConfigurationActivity)this.target, appWidgetId);
    }
}
