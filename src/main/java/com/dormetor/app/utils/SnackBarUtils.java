/*
 * Shows styled Material snackbars. Each show call builds a new bar with a rounded background,
 * margins, elevation and white text and action colour, then keeps it in a static field so
 * dismissSnackBar and getSnackbar act on the latest one. The three typed helpers differ only in
 * background and timeout. Bars are made indefinite: one without a click listener is dismissed by a
 * main-thread timer, and one with a listener stays until it is dismissed.
 */
package com.dormetor.app.utils;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.dormetor.app.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public class SnackBarUtils {
    /**
     * Timeouts in milliseconds for Handler.postDelayed; info and error bars stay one second longer
     * than success bars.
     */
    private static final int APPEARANCE_DURATION_SUCCESS = 2000;
    private static final int APPEARANCE_DURATION_INFO_FAIL = 3000;
    /**
     * Latest bar built; each show call overwrites it, and dismissIfShown reads it.
     */
    private static Snackbar snackbar;

    private static void addMargins(Snackbar snackbar) {
        // The cast needs the bar view to carry MarginLayoutParams; setMargins takes pixels, not
        // dp.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();
        layoutParams.setMargins(12,12,12,12);
        snackbar.getView().setLayoutParams(layoutParams);
    }

    private static void dismissIfShown() {
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
    }

    private static void setRoundBordersBg(Snackbar snackbar, int id) {
        snackbar.getView().setBackground(ContextCompat.getDrawable(snackbar.getContext(), id));
    }

    public static void showErrorSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        // The colour string is ARGB, here opaque white, used for both the action text and the
        // message text.
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_error, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_INFO_FAIL);
    }

    public static void showInfoSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_info, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_INFO_FAIL);
    }

    public static void showSuccessSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_success, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_SUCCESS);
    }

    public static void showSnackBar(View view, int resId, String message, String buttonMessage, String colorString, View.OnClickListener listener, int duration) {

        //begin generating a new bar
        // make finds the parent (a CoordinatorLayout or the content view) up from the view and
        // throws IllegalArgumentException when there is none.
        final Snackbar mSnackbar = Snackbar.make(view, message, BaseTransientBottomBar.LENGTH_INDEFINITE);

        //add the message
        TextView messageTextView = mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        messageTextView.setText(message);

        //configure length
        mSnackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);

        snackbar = mSnackbar;

        //set elevation
        ViewCompat.setElevation(snackbar.getView(), 6.0F);
        addMargins(snackbar);
        setRoundBordersBg(snackbar, resId);

        // A null button text means no action button; the listener then only decides whether the
        // timed dismissal below is set.
        if (buttonMessage != null)
            snackbar.setAction(buttonMessage, listener);

        snackbar.setActionTextColor(Color.parseColor(colorString));

        //style the text
        TextView textView = snackbar.getView().findViewById(com.google.android.material
                .R.id.snackbar_text);
        textView.setTextSize(16);
        textView.setMaxLines(10);
        textView.setTextColor(Color.parseColor(colorString));

        //show the new bar
        if (snackbar != null && !snackbar.isShown()) {
            snackbar.show();
        }

        if (listener == null) {
            // The dismissal targets this bar only, so a later bar keeps its own display time.
            new Handler(Looper.getMainLooper()).postDelayed(mSnackbar::dismiss, duration);
        }
    }

    /**
     * Hides only the bar held in the static field, and only while that bar is shown.
     */
    public static void dismissSnackBar() {
        dismissIfShown();
    }

    public static Snackbar getSnackbar() {
        return snackbar;
    }

    public enum SnackBarType {
        SuccessSnackBar,
        ErrorSnackBar,
        InfoSnackBar
    }
}
