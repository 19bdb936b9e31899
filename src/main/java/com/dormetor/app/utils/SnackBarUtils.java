package com.dormetor.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dormetor.app.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import m0.a_2;

import w0.b0_2;

/**
 * Holds only the most recently built bar in a static field. dismissSnackBar and getSnackbar act on
 * that field.
 */
public class SnackBarUtils {
    private static final int APPEARANCE_DURATION_SUCCESS = 2000;
    private static final int APPEARANCE_DURATION_INFO_FAIL = 3000;
    private static Snackbar snackbar;

    private static void addMargins(Snackbar snackbar) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();
        // These margins are raw pixels, not dp.
        layoutParams.setMargins(12,12,12,12);
        snackbar.getView().setLayoutParams(layoutParams);
    }

    private static void dismissIfShown() {
        if (snackbar != null && snackbar.h())
            snackbar.dismiss();
    }

    private static void setRoundBordersBg(Snackbar snackbar, int id) {
        snackbar.getView().setBackground(a_2.c_2.b(snackbar.getContext(), id));
    }

    public static void showErrorSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_error, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_INFO_FAIL);
    }

    public static void showInfoSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_info, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_INFO_FAIL);
    }

    public static void showSuccessSnackBar(View anchor, String message, String buttonMessage, View.OnClickListener listener) {
        showSnackBar(anchor, R.drawable.rounded_bg_snackbar_success, message, buttonMessage, "#ffffffff", listener, APPEARANCE_DURATION_SUCCESS);
    }

    public static void showSnackBar(View view, int resId, String message, String buttonMessage, String colorString, View.OnClickListener listener, int duration) {

        // Generate a layout to re-build the view
        int[] themeAttrs = Snackbar.C;
        ViewGroup targetParent = null;
        // Travers up the view hierarchy until we find a suitable target parent
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                targetParent = (ViewGroup) view;
                break;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    targetParent = (ViewGroup) view;
                    break;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    targetParent = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);
        if (targetParent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view."
            );
        }
        final Context context = targetParent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        TypedArray a = context.obtainStyledAttributes(themeAttrs);
        // -1 marks a style missing from the theme. Indices 0 and 1 follow the order of themeAttrs.
        int snackbarButtonStyleResId = a.getResourceId(0, -1);
        int snackbarTextViewStyleResId = a.getResourceId(1, -1);
        a.recycle();
        // Use the material layout only when the theme defines both snackbar styles
        final SnackbarContentLayout content =
                (SnackbarContentLayout) inflater.inflate(
                        snackbarButtonStyleResId != -1 && snackbarTextViewStyleResId != -1
                                ? R.layout.mtrl_layout_snackbar_include
                                : R.layout.design_layout_snackbar_include,
                        targetParent,
                        false
                );

        //begin generating a new bar
        final Snackbar mSnackbar = new Snackbar(context, targetParent, content, content);

        //add the message
        SnackbarContentLayout layout = (SnackbarContentLayout) mSnackbar.getView().getChildAt(0);
        TextView messageTextView = layout.getMessageView();
        messageTextView.setText(message);

        //configure length
        mSnackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);

        snackbar = mSnackbar;

        //set elevation
        b0_2.i_2.s(snackbar.getView(), 6.0F);
        addMargins(snackbar);
        setRoundBordersBg(snackbar, resId);

        // A null buttonMessage leaves the bar without an action button.
        if (buttonMessage != null)
            snackbar.setAction(buttonMessage, listener);

        // Color.parseColor throws IllegalArgumentException on a malformed string. The callers
        // above pass opaque white.
        snackbar.setActionTextColor(Color.parseColor(colorString));

        //style the text
        TextView textView = snackbar.getView().findViewById(com.google.android.material
                .R.id.snackbar_text);
        // A size without a unit is in sp.
        textView.setTextSize(16);
        textView.setMaxLines(10);
        textView.setTextColor(Color.parseColor(colorString));

        //show the new bar
        if (snackbar != null && !snackbar.h()) {
            snackbar.show();
        }

        if (listener == null) {
            // The dismissal reads the static field when it fires. If a later bar has been built by
            // then, that later bar is dismissed.
            new Handler(Looper.getMainLooper()).postDelayed(SnackBarUtils::dismissSnackBar, duration);
        }
    }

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
