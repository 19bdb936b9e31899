/*
 * Scans a QR code to add a device. The parent class sets up the layout, translation manager and
 * camera view; this subclass adds a toolbar and instruction text and registers itself as the scan
 * listener. A scanned JSON payload's "sn" and "code" are written onto the launching intent and
 * returned with RESULT_OK.
 */
package com.dormetor.app.activities;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.R;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceDecoderActivity extends DecoderActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private Toolbar mToolbar;
    protected IPalToolbar mPalToolbar;


    private void initToolbar(TranslationManager translationManager) {
        mPalToolbar = new PalToolbar(this);
        mPalToolbar.setToolbarTitle(translationManager.getTranslationString("add_new_device"));
        mPalToolbar.setToolbarState(2, new SingleClickListener() {
            @Override
            public void performClick(View v) {
                AddDeviceDecoderActivity.this.finish();
            }
        });
        mPalToolbar.hideToolbarRightImageViewButton();
        mPalToolbar.hideToolbarRightTextViewButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first because the parent sets the content view and mTranslationManager used below,
        // and creates the reader view when camera permission is already held.
        super.onCreate(savedInstanceState);
        Intent i = new Intent("com.dormetor.app.skipOnResume");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        initToolbar(mTranslationManager);
        TextView qrCodeInsturciton = findViewById(R.id.qrCodeInstruction);
        qrCodeInsturciton.setText(mTranslationManager.getTranslationString("point_camera_qr"));

        // The reader view is null until camera permission is granted, since the parent creates it
        // only then.
        if (getQrCodeReaderView() != null) {
            getQrCodeReaderView().setOnQRCodeReadListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        try {
            // Reusing the launching intent returns its existing extras along with the new ones;
            // for example {"sn":"A1","code":"7"} adds sn "A1" and code "7".
            Intent data = getIntent();
            JSONObject json = new JSONObject(text);
            data.putExtra("sn", json.getString("sn"));
            data.putExtra("code", json.getString("code"));
            setResult(RESULT_OK, data);
            finish();
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance()
                    .setCustomKey("user", Preferences.from(this).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setToolbarTitle(String title) {
        // mPalToolbar is only set once onCreate has run initToolbar.
        mPalToolbar.setToolbarTitle(title);
    }
}
