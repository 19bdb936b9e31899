/*
 * Callback that receives the position of the row the user picked in the adapter's list.
 */
package com.dormetor.app.widget;

public interface PalWidgetConfigListener {
    void onWidgetSelected(int originalPosition);
}
