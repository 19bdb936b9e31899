/*
 * Scans a QR code to link a secondary device. On creation it broadcasts that the next onResume
 * should be skipped, then sets up a toolbar whose button closes the screen, shows translated
 * instructions and registers itself as the reader's listener. When a code is read, the text is
 * parsed as JSON and its "id" value is returned with RESULT_OK on the launch intent before the
 * activity finishes. Malformed JSON or a missing id is recorded to Crashlytics with the stored
 * user id, and the activity stays open.
 */
package com.dormetor.app.activities;

import android.app.Activity;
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
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryDeviceDecoderActivity extends DecoderActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private Toolbar mToolbar;

    private void initToolbar() {
        IPalToolbar lIPalToolbar = new PalToolbar(this);
        lIPalToolbar.hideToolbarRightImageViewButton();
        // State 2 is paired with a click listener that finishes the activity, so the toolbar
        // button closes the scanner without setting a result.
        lIPalToolbar.setToolbarState(2, new SingleClickListener() {
            @Override
            public void performClick(View v) {
                finish();
            }
        });
        lIPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("device_linking"));
        lIPalToolbar.setToolbarRightButtonClickListener("", null);
        lIPalToolbar.setToolbarVisibility(View.VISIBLE);

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast that the next onResume should be skipped.
        Intent skipOnResumeIntent = new Intent("com.dormetor.app.skipOnResume");
        LocalBroadcastManager.getInstance(this).sendBroadcast(skipOnResumeIntent);
        initToolbar();
        TextView qrCodeInstruction = findViewById(R.id.qrCodeInstruction);
        qrCodeInstruction.setText(mTranslationManager.getTranslationString("device_linking_instructions"));
        // The listener is attached only when the base class provides a reader view.
        if(getQrCodeReaderView() != null) {
        	getQrCodeReaderView().setOnQRCodeReadListener(this);
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        try {
            // The launch intent itself is returned, so any extras it arrived with go back along
            // with "id".
            Intent returnIntent = getIntent();
            final JSONObject qrCodeJsonObject = new JSONObject(text);
            // getString throws when "id" is missing, so such codes reach the same catch as
            // malformed JSON and the activity does not finish.
            final String deviceIdFromQrCode = qrCodeJsonObject.getString("id");
            returnIntent.putExtra("id", deviceIdFromQrCode);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();

        } catch (JSONException pE) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(this).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(pE);
        }
    }

    /**
     * Builds a new PalToolbar wrapper on each call.
     */
    public void setToolbarTitle(String pTitle) {
        new PalToolbar(this).setToolbarTitle(pTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
