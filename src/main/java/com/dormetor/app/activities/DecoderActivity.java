/*
 * Base screen for QR scanning. onCreate sets the layout and translation manager, sends a local
 * skipOnResume broadcast, wires a torch toggle, colors the status bar and asks the permission
 * dispatcher to create the reader view, which happens only once camera permission is held. The
 * camera starts in onResume and stops in onPause whenever that view exists; subclasses reach it
 * through getQrCodeReaderView.
 */
package com.dormetor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.R;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.shared.TranslationManager;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class DecoderActivity extends AppCompatActivity {

  protected TranslationManager mTranslationManager;
  private boolean isFlashOn = false;
  private FrameLayout mQrReaderViewFrame;
  private QRCodeReaderView mQrCodeReaderView;
  private ImageButton flashButton;

  /**
   * Called by the dispatcher only once camera permission is held, and needs mQrReaderViewFrame to
   * be set. Autofocus runs every 2000 ms on camera id 0.
   */
  public void initQRCodeReaderView() {
    ViewGroup contentFrame = mQrReaderViewFrame;
    // With attachToRoot true, inflate returns the frame itself, so the lookup below searches the
    // whole frame.
    View content = getLayoutInflater().inflate(R.layout.qr_reader_view, contentFrame, true);

    mQrCodeReaderView = content.findViewById(R.id.qr_reader_view);
    mQrCodeReaderView.setAutofocusInterval(2000L);
    mQrCodeReaderView.setPreviewCameraId(0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_decoder);
    mTranslationManager = TranslationManager.getInstance(this);

    Intent i = new Intent("com.dormetor.app.skipOnResume");
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);


    flashButton = findViewById(R.id.flash);
    flashButton.setImageResource(R.drawable.ic_baseline_flash_on_24);
    SingleClickListener singleClickListener = new SingleClickListener() {
      @Override
      public void performClick(View v) {
        // Before the reader view exists a tap changes nothing, so the flag and icon stay in step
        // with the torch.
        if (mQrCodeReaderView == null) {
          return;
        }
        isFlashOn = !isFlashOn;
        mQrCodeReaderView.setTorchEnabled(isFlashOn);
        // The icon shows the next action: flash-off while the torch is on.
        if (isFlashOn) {
          flashButton.setImageResource(R.drawable.ic_baseline_flash_off_24);

        } else {
          flashButton.setImageResource(R.drawable.ic_baseline_flash_on_24);
        }
      }
    };

    //Set a click listener
    flashButton.setOnClickListener(singleClickListener);

    // Assigned before the dispatcher call below, which can call initQRCodeReaderView right away.
    mQrReaderViewFrame = findViewById(R.id.qr_reader_view_frame);

    Window window = this.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

    DecoderActivityPermissionsDispatcher.initQRCodeReaderViewWithPermissionCheck(
        DecoderActivity.this);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mQrCodeReaderView != null) {
      mQrCodeReaderView.stopCamera();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Forwarded so the dispatcher can create the reader view once the camera grant arrives.
    DecoderActivityPermissionsDispatcher.onRequestPermissionsResult(
        DecoderActivity.this, requestCode, grantResults);
  }


  @Override
  public void onResume() {
    super.onResume();

    if (mQrCodeReaderView != null) {
      mQrCodeReaderView.startCamera();
    }
  }

  public QRCodeReaderView getQrCodeReaderView() {
    return mQrCodeReaderView;
  }
}
