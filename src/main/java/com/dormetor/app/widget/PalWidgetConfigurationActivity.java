/*
 * Configuration activity that lets the user bind a new home-screen widget to one of the gates
 * stored in the local database. onCreate presets a cancelled result, installs the database open
 * helper if none is set, and lists the available gates; when there are none, it shows a toast and
 * finishes. onResume offers the battery-optimization dialog whenever the app is not exempt.
 * Picking a row goes through handleWidgetSelected and selectWidget to showAppWidget, which saves
 * the widget id against the gate, redraws any widget already tied to that gate name, returns
 * RESULT_OK with the id and finishes.
 */
package com.dormetor.app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dormetor.app.R;
import com.dormetor.app.utils.CustomDialogBuilder;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PalWidgetConfigurationActivity extends Activity {


    /**
     * Built in onCreate in database order, so positions reported by the adapter index straight
     * into this list.
     */
    ArrayList<PalWidgetDataModel> dataModels;
    /**
     * Read from the launching intent in showAppWidget, and INVALID_APPWIDGET_ID until then.
     */
    int appWidgetId;
    TranslationManager mTranslationManager;
    PowerManager mPowerManager;

    /**
     * Sets the global open-helper creator only when none exists, so later launches keep the first
     * one; helpers it builds use the application context.
     */
    private void initDb(Context context) {
        if (null == OpenHelperCreator.getCreator()) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {

                @Override
                public ISQLiteOpenHelper createOpenHelper(String dbName, SquidDatabase.OpenHelperDelegate delegate, int version) {
                    return new AndroidOpenHelper(context.getApplicationContext(), dbName, delegate, version);

                }
            });
        }
    }

    public static void handleBatterySettings(PalWidgetConfigurationActivity self) {
        self.openBatterySettings();
    }

    private void openBatterySettings() {
        changeBatteryOptimization(this);
    }

    /**
     * Starts the settings screen from this activity whatever context is passed, because the
     * context only supplies the package name.
     */
    public void changeBatteryOptimization(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configuration_activity);
        // Preset so that leaving without picking a gate, including the empty-list finish below,
        // tells the launcher to cancel the widget.
        setResult(RESULT_CANCELED);
        initDb(this);
        ListView listView = findViewById(R.id.widget_listview);
        TranslationManager instance = TranslationManager.getInstance(this);
        /* init data */
        final ArrayList<DormeTorDevice> dormeTorDevices = DataBaseManager.getInstance().getAvailableGatesForWidget();

        dataModels = new ArrayList<>();
        for (DormeTorDevice dormeTorDevice : dormeTorDevices) {
            dataModels.add(new PalWidgetDataModel(dormeTorDevice.getDisplayName(), dormeTorDevice.getDeviceId()));
        }
        final PalWidgetConfigListener listener = pos -> handleWidgetSelected(this, pos);


        PalWidgetConfigAdapter adapter = new PalWidgetConfigAdapter(dataModels, getApplicationContext(), listener);
        listView.setAdapter(adapter);

        // With no gates, the toast shows no_devices for a registered user and
        // widget_user_not_registered otherwise, and the activity then finishes with the cancelled
        // result.
        if (dataModels.size() == 0) {
            Toast.makeText(this, instance.getTranslationString(Preferences.from(this).isUserRegistered()
                    ? "no_devices" : "widget_user_not_registered"), Toast.LENGTH_LONG).show();
            finish();
        }

        /* Widget text view */
        TextView widgetTextView = findViewById(R.id.widget_text_view);
        widgetTextView.setText(instance.getTranslationString("widget_text"));
    }

    private void showAppWidget(int originalPosition) {
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        //fill widget id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing or invalid id ends the activity with the cancelled result set in onCreate;
            // when the intent has no extras at all, nothing happens and the activity stays open.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            // Fetched before saveWidgetIdToGate, so it reflects the bindings as they were; the
            // checks below treat its keys as gate names and its values as widget ids.
            HashMap<String, Integer> deviceIdToWidgetIdTable =
                    DataBaseManager.getInstance().gateNamesByDeviceId(dataModels.get(originalPosition).getGateDeviceId());

            DataBaseManager.getInstance().saveWidgetIdToGate(getApplicationContext(), dataModels.get(originalPosition).getGateDeviceId(), dataModels.get(originalPosition).getGateName(), appWidgetId);
            String widgetId = dataModels.get(originalPosition).getGateDeviceId();
            // Example: if gate Front was bound to widget 12 and the new id is 20, the table maps
            // Front to 12, so widget 12 is redrawn here and widget 20 is redrawn below.
            if (deviceIdToWidgetIdTable.size() > 0 && deviceIdToWidgetIdTable.containsKey(dataModels.get(originalPosition).getGateName()) && widgetId != null) {
                Integer oldId = deviceIdToWidgetIdTable.get(dataModels.get(originalPosition).getGateName());

                // requireNonNull throws if the table maps the name to null.
                PalWidget.updateAppWidget(this, appWidgetManager, Objects.requireNonNull(oldId));
            }

            // The result carries the widget id so the host knows which widget this configuration
            // completed.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            PalWidget.updateAppWidget(this, appWidgetManager, appWidgetId);
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mTranslationManager = TranslationManager.getInstance(this);

        // Checked on every resume, so the dialog reappears after returning from Settings for as
        // long as the app is not exempt; a null PowerManager skips the check.
        if (mPowerManager != null && !mPowerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_baseline_battery_alert_24);
            DrawableCompat.setTint(drawable, getColor(R.color.colorAccent));

            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this);
            // The positive button opens the app details screen through handleBatterySettings, and
            // the negative button has a null listener.
            customDialogBuilder.setTitle(mTranslationManager.getTranslationString("battery_optimization_title"))
                    .setMsg(mTranslationManager.getTranslationString("battery_optimization_msg_widget"))
                    .setPositiveButton(mTranslationManager.getTranslationString("battery_optimization_positive"), (dialogInterface, i) -> handleBatterySettings(this))
                    .setCancelButton(true)
                    .setCancelable(true)
                    .setNegativeButton(mTranslationManager.getTranslationString("battery_optimization_negative"), null)
                    .setImage(drawable)
                    .setMsgSize(15);
            customDialogBuilder.createCustomDialog().show();
        }


    }

    public static void handleWidgetSelected(PalWidgetConfigurationActivity self, int originalPosition) {
        self.selectWidget(originalPosition);
    }

    private void selectWidget(int originalPosition) {
        showAppWidget(originalPosition);
    }
}
