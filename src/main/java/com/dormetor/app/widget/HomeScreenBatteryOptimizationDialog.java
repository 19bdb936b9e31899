/*
 * Android activity shown as a dialog that asks the user to lift battery optimization for the app.
 * onCreate fills a shared dialog layout with translated title, message and button labels, then
 * wires the close image and the OK and Cancel buttons to static handlers that call private methods
 * on this instance. OK opens the app's system details screen and finishes, while close and Cancel
 * finish and remove the task. The activity also removes itself in onPause and onStop, so it never
 * survives losing the foreground.
 */
package com.dormetor.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dormetor.app.R;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.TranslationManager;

public class HomeScreenBatteryOptimizationDialog extends AppCompatActivity {


    /**
     * The activity serves as its own Context for resources, translations and dp conversion.
     */
    private final Context mContext = this;

    public void changeBatteryOptimization(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The data URI names this app's package, for example package:com.example.app for that
        // package name, so Settings opens this app's details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);

    }

    /**
     * setMargins unboxes the Integer arguments, so a null argument throws NullPointerException;
     * width and height both wrap content.
     */
    public LinearLayout.LayoutParams changeMargin(Integer l, Integer t, Integer r, Integer b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(l, t, r, b);
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_layout);
        TranslationManager translationManager = TranslationManager.getInstance(mContext);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_battery_alert_24);


        TextView titleDialogTv = findViewById(R.id.title_dialog_layout_tv);
        TextView dialogTextTv = findViewById(R.id.dialog_layout_tv);
        ImageView imageX = findViewById(R.id.layout_image_iv);
        ImageView imageClose = findViewById(R.id.image_close_iv);
        Button okButton = findViewById(R.id.dialog_layout_ok);
        Button cancelButton = findViewById(R.id.dialog_layout_cancel);

        dialogTextTv.setTextSize(15);
        titleDialogTv.setPadding(0, 0, 0, 0);
        // Padding values are pixels converted from dp: 8dp on the left, top and right, and 12dp at
        // the bottom.
        dialogTextTv.setPadding(Utils.dpToPx(mContext, 8), Utils.dpToPx(mContext, 8), Utils.dpToPx(mContext, 8), Utils.dpToPx(mContext, 12));
        titleDialogTv.setText(translationManager.getTranslationString("battery_optimization_title"));
        dialogTextTv.setText(translationManager.getTranslationString("battery_optimization_msg_widget_widget"));
        imageX.setImageDrawable(drawable);

        // Only the horizontal 8dp margins are applied to the message; top and bottom stay at 0.
        LinearLayout.LayoutParams lp = changeMargin(Utils.dpToPx(mContext, 8), 0, Utils.dpToPx(mContext, 8), 0);
        titleDialogTv.setGravity(Gravity.CENTER);
        titleDialogTv.setSingleLine(true);
        dialogTextTv.setLayoutParams(lp);

        imageClose.setOnClickListener(v -> handleClose(this, v));
        okButton.setText(translationManager.getTranslationString("battery_optimization_positive"));
        okButton.setTextSize(12);
        okButton.setOnClickListener(v -> operateOnPositive(this, v));

        cancelButton.setText(translationManager.getTranslationString("battery_optimization_negative"));
        cancelButton.setTextSize(12);
        cancelButton.setOnClickListener(v -> handleNegative(this, v));
    }

    public static void operateOnPositive(HomeScreenBatteryOptimizationDialog dialog, View view) {
        dialog.openBatterySettings(view);
    }

    private void openBatterySettings(View view) {
        changeBatteryOptimization(mContext);
        // finish after startActivity closes the dialog behind the settings screen, and onPause
        // would also close it once Settings comes to the front.
        finish();
    }

    public static void handleClose(HomeScreenBatteryOptimizationDialog dialog, View view) {
        dialog.closeDialog(view);
    }

    private void closeDialog(View view) {
        // Close and Cancel both end the activity and drop its task.
        finishAndRemoveTask();
    }

    public static void handleNegative(HomeScreenBatteryOptimizationDialog dialog, View view) {
        dialog.closeDialogFromNegative(view);
    }

    private void closeDialogFromNegative(View view) {
        finishAndRemoveTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any interruption, such as opening Settings or switching apps, closes the dialog, so it
        // is never resumed and has to be launched again to reappear.
        finishAndRemoveTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        finishAndRemoveTask();
    }
}
