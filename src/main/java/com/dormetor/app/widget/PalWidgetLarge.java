/*
 * A PalWidget subclass that adds nothing, so it behaves exactly like PalWidget.
 */
package com.dormetor.app.widget;

public class PalWidgetLarge extends PalWidget {}
