/*
 * Shows a snackbar by message and type, with an optional action button text and click listener.
 */
package com.dormetor.app.interfaces;

import android.view.View;

import com.dormetor.app.utils.SnackBarUtils;

public interface IPalSnackBar {
    void showSnackBar(String PmMessage, SnackBarUtils.SnackBarType PmSnackBarType, String PmActionButtonText, View.OnClickListener PmOnClickListener);
    void showSnackBarWithNoAction(String PmMessage, SnackBarUtils.SnackBarType PmSnackBarType);
}
