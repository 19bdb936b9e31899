/*
 * Collects dialog settings through chained setters and builds a Dialog on dialog_layout in
 * createCustomDialog; the caller shows the result. The build fills the views from the fields and
 * hides the image and each button whose value was never set. The text values are read during the
 * build, but the click lambdas read the action fields only when clicked, so actions set on this
 * builder later still apply. Buttons dismiss while the close icon cancels, so only the icon, back
 * or an outside touch reach the cancel listener.
 */
package com.dormetor.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetor.app.R;

/**
 * Builds a dialog on the app's dialog_layout (title, image, message, close icon, OK and cancel
 * buttons), the layout HomeScreenBatteryOptimizationDialog shows as an activity.
 */
public class CustomDialogBuilder {

    private final Context mContext;
    private String mTitle;
    private String mMsg;
    /**
     * Null keeps the layout's own text size; otherwise setTextSize reads the value in sp.
     */
    private Integer mMsgSize;
    private Drawable mImage;
    private boolean mCancelable = true;
    private boolean mCancelButton = true;
    private boolean mBackOnCancel = false;
    private String mPositiveText;
    private String mNegativeText;
    /**
     * Both positive forms can be set at once, since each overload replaces only its own action; an
     * OK click then runs this Runnable first and the listener second.
     */
    private Runnable mPositiveRunnable;
    private Runnable mNegativeRunnable;
    private DialogInterface.OnClickListener mPositiveListener;

    public CustomDialogBuilder(Context context) {
        mContext = context;
    }

    public CustomDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CustomDialogBuilder setMsg(String msg) {
        mMsg = msg;
        return this;
    }

    public CustomDialogBuilder setMsgSize(int msgSize) {
        mMsgSize = msgSize;
        return this;
    }

    /**
     * Whether back and a touch outside close the dialog.
     */
    public CustomDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * Whether the close icon in the corner is shown.
     */
    public CustomDialogBuilder setCancelButton(boolean cancelButton) {
        mCancelButton = cancelButton;
        return this;
    }

    /**
     * Whether closing the dialog without a button (back, outside touch or the close icon) runs the
     * negative action.
     */
    public CustomDialogBuilder setBackOnCancel(boolean backOnCancel) {
        mBackOnCancel = backOnCancel;
        return this;
    }

    public CustomDialogBuilder setImage(Drawable image) {
        mImage = image;
        return this;
    }

    public CustomDialogBuilder setPositiveButton(String text, Runnable action) {
        mPositiveText = text;
        mPositiveRunnable = action;
        return this;
    }

    public CustomDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    /**
     * A null action only closes the dialog.
     */
    public CustomDialogBuilder setNegativeButton(String text, Runnable action) {
        mNegativeText = text;
        mNegativeRunnable = action;
        return this;
    }

    public Dialog createCustomDialog() {
        Dialog dialog = new Dialog(mContext);
        // Must come before setContentView, because the window rejects feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setCancelable(mCancelable);
        // Outside touches follow the same flag as back, so one setting governs both.
        dialog.setCanceledOnTouchOutside(mCancelable);

        TextView titleTv = dialog.findViewById(R.id.title_dialog_layout_tv);
        TextView msgTv = dialog.findViewById(R.id.dialog_layout_tv);
        ImageView imageIv = dialog.findViewById(R.id.layout_image_iv);
        ImageView closeIv = dialog.findViewById(R.id.image_close_iv);
        Button okButton = dialog.findViewById(R.id.dialog_layout_ok);
        Button cancelButton = dialog.findViewById(R.id.dialog_layout_cancel);

        titleTv.setText(mTitle);
        msgTv.setText(mMsg);
        if (mMsgSize != null)
            msgTv.setTextSize(mMsgSize);
        if (mImage != null)
            imageIv.setImageDrawable(mImage);
        else
            imageIv.setVisibility(View.GONE);

        closeIv.setVisibility(mCancelButton ? View.VISIBLE : View.GONE);
        // Uses cancel rather than dismiss so the negative action below also runs from the icon;
        // the click is wired even when the icon is hidden.
        closeIv.setOnClickListener(v -> dialog.cancel());
        if (mBackOnCancel)
            dialog.setOnCancelListener(d -> {
                // Read when the dialog is cancelled, so a null action only closes it.
                if (mNegativeRunnable != null)
                    mNegativeRunnable.run();
            });

        if (mPositiveText != null) {
            okButton.setText(mPositiveText);
            okButton.setOnClickListener(v -> {
                // Dismiss does not fire the cancel listener, so with setBackOnCancel on, the
                // negative action is not run a second time.
                dialog.dismiss();
                if (mPositiveRunnable != null)
                    mPositiveRunnable.run();
                if (mPositiveListener != null)
                    mPositiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            });
        } else {
            // Without positive text the OK button is hidden, even when an action was given.
            okButton.setVisibility(View.GONE);
        }

        if (mNegativeText != null) {
            cancelButton.setText(mNegativeText);
            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (mNegativeRunnable != null)
                    mNegativeRunnable.run();
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        return dialog;
    }
}
