/*
 * Shows a camera QR scanner and, when a scanned code parses as a JSON object with "sn" and "code"
 * fields, copies both into the launching intent and returns it with RESULT_OK. onCreate builds the
 * toolbar, instruction text and flash toggle, then hands camera-permission checking to the
 * generated dispatcher. The reader view is inflated only once that permission is granted, so
 * mQrCodeReaderView stays null until then and the flash handler, onResume and onPause all guard
 * against null.
 */
package com.dormetor.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.utils.TranslationManager;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class DecoderActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener {

    private QRCodeReaderView mQrCodeReaderView;
    private Toolbar mToolbar;
    private FrameLayout mQrReaderViewFrame;
    private ImageButton flashButton;
    /**
     * Local mirror of the torch state; it starts false, so the first tap enables the torch and
     * switches to the "flash off" icon.
     */
    private boolean isFlashOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);

        // send broadcast to activities to skip onResume behaviour while in current activity
        Intent skipOnResumeIntent = new Intent("com.dormetor.app.skipOnResume");
        LocalBroadcastManager.getInstance(this).sendBroadcast(skipOnResumeIntent);

        TranslationManager translationManager = TranslationManager.getInstance(this);
        mToolbar = findViewById(R.id.toolbar);
        // Both the right text button and the navigation icon use this activity's onClick, which
        // closes the screen.
        mToolbar.findViewById(R.id.rightButtonTv).setOnClickListener(this);
        mToolbar.setNavigationOnClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);

        TextView rightBtn = (TextView) mToolbar.findViewById(R.id.rightButtonTv);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(translationManager.getTranslationString("manual"));

        TextView qrCodeInstruction = (TextView) findViewById(R.id.qrCodeInstruction);
        qrCodeInstruction.setText(translationManager.getTranslationString("point_camera_qr"));

        setToolbarTitle(translationManager.getTranslationString("add_new_gate"));

        flashButton = (ImageButton) findViewById(R.id.flash);
        flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the camera permission is granted are ignored, since no reader view
                // exists yet to drive the torch.
                if (mQrCodeReaderView == null) return;
                isFlashOn = !isFlashOn;
                mQrCodeReaderView.setTorchEnabled(isFlashOn);
                if (isFlashOn) {
                    flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
                }
            }
        });

        mQrReaderViewFrame = (FrameLayout) findViewById(R.id.qr_reader_view_frame);


        Window window = this.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Must run after mQrReaderViewFrame is assigned, because initQRCodeReaderView inflates
        // into that frame. If the permission is already held it runs synchronously here; otherwise
        // it runs from onRequestPermissionsResult after the user grants it.
        DecoderActivityPermissionsDispatcher.initQRCodeReaderViewWithPermissionCheck(this);
    }

    /**
     * The dispatcher calls this only with the camera permission held. Inflating with attachToRoot
     * true returns the frame itself, so the lookup below searches the frame for the reader view.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void initQRCodeReaderView() {
        View contentView = getLayoutInflater()
                .inflate(R.layout.qr_reader_view, mQrReaderViewFrame, true);

        mQrCodeReaderView = (QRCodeReaderView) contentView.findViewById(R.id.qr_reader_view);
        mQrCodeReaderView.setOnQRCodeReadListener(this);

        // change the autofocus interval
        mQrCodeReaderView.setAutofocusInterval(2000L);

        // use the back camera preview
        mQrCodeReaderView.setBackCamera();
    }

    /**
     * Example: text {"sn":"A1","code":"42"} adds extras sn=A1 and code=42 and closes the screen.
     * Non-JSON text or a missing key throws JSONException, which is only logged, so the screen
     * stays open and waits for the next read. The launching intent is reused as the result, so any
     * extras it already carried are returned too.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        try {
            Intent gotQrIntent = getIntent();
            JSONObject qrCodeContent = new JSONObject(text);
            gotQrIntent.putExtra("sn", qrCodeContent.getString("sn"));
            gotQrIntent.putExtra("code", qrCodeContent.getString("code"));
            setResult(RESULT_OK, gotQrIntent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Starting here and stopping in onPause keeps the preview running only while the screen is in
     * the foreground. When the permission was already held at creation, the view exists by the
     * first onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // the reader view exists only once the camera permission is granted
        if (mQrCodeReaderView != null) {
            mQrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mQrCodeReaderView != null) {
            mQrCodeReaderView.stopCamera();
        }
    }


    /**
     * No setResult call is made on this path, so the caller receives RESULT_CANCELED and no sn or
     * code.
     */
    @Override
    public void onClick(View v) {
        finish();
    }


    /**
     * Requires mToolbar to be assigned and the toolbar layout to contain a TextView with id title.
     */
    public void setToolbarTitle(String title) {
        ((TextView) mToolbar.findViewById(R.id.title)).setText(title);
    }

    /**
     * If the user denies the camera, the dispatcher does nothing, so the scanner is never created
     * and only the toolbar buttons remain usable.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        DecoderActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
