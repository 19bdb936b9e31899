/*
 * Wraps a non-cancelable, untitled Dialog built from permission_layout that asks the user to
 * continue or postpone a permission step. Each button dismisses the dialog before running its
 * callback, and the setters change the message, continue label and icon while the view is held.
 * The continue label has no default here, so callers set it with setContinueButton before
 * showPermissionDialog.
 */
package com.dormetor.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetor.app.R;
import com.dormetor.shared.TranslationManager;

public class PermissionDialog {
    private Dialog mDialog;

    private TextView mTextView;
    private Button mContinueButton;
    private ImageView mImageView;


    public PermissionDialog (Context context,  TranslationManager translationManager, Runnable onContinueClickRunnable, Runnable onCancelClickRunnable) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close it, so the dialog ends only through a
        // button or dismissPermissionDialog.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.permission_layout);

        mTextView = mDialog.findViewById(R.id.permission_layout_tv);

        mContinueButton = mDialog.findViewById(R.id.permission_layout_ok);
        mContinueButton.setOnClickListener(view -> {
            mDialog.dismiss();
            // Run without a null check, so the continue callback is required, unlike the optional
            // cancel callback.
            onContinueClickRunnable.run();
        });

        Button cancelButton = mDialog.findViewById(R.id.permission_layout_cancel);
        // Only the cancel label is translated here, using the "not_now" key.
        cancelButton.setText(translationManager.getTranslationString("not_now"));
        cancelButton.setOnClickListener(view -> {
            mDialog.dismiss();
            if (onCancelClickRunnable != null) {
                onCancelClickRunnable.run();
            }
        });

        mImageView = mDialog.findViewById(R.id.permission_layout_iv);
    }

    public void dismissPermissionDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void setContinueButton(String text) {
        if(mContinueButton != null) {
            mContinueButton.setText(text);
        }
    }

    public void setImageView(Drawable imageView) {
        if(mImageView != null) {
            mImageView.setImageDrawable(imageView);
            // Tints the drawable white whatever its original colors.
            mImageView.setColorFilter(Color.WHITE);
        }
    }

    public void setMessage(String text) {
        if(mTextView != null) {
            mTextView.setText(text);
        }
    }

    public boolean isShowingPermissionDialog(){
        return mDialog != null && mDialog.isShowing();
    }

    public void showPermissionDialog() {
        // Safe to call without a guard only because the constructor always creates mDialog.
        mDialog.show();
    }
}
