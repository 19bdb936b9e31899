/*
 * Receives Bluetooth manager callbacks for the gates screen and turns them into UI changes on the
 * owning GatesFragment. It forwards adapter on and off events to the activity, shows or dismisses
 * a recovery prompt, and maps gate-open results to codes on the fragment's gate-open view model.
 * Every UI change is posted to the main thread through runOnUiThread or View.post. Each Bluetooth
 * open result is also built into a LogBody and sent through ConnectionManager, and
 * BluetoothLogResponse handles the reply.
 */
package com.dormetor.app.fragments;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dormetor.app.MainApplication;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.bodies.LogBody;

class BluetoothListener implements BLEManager.Listener {
    /**
     * The fragment's activity, view models, dialog and status manager are read and written
     * directly, both here and in the helper listener classes that receive this object.
     */
    final GatesFragment fragment;
    final Context context;

    public BluetoothListener(GatesFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void callOnBluetoothOff() {
        // When the fragment holds no activity, the event is dropped, not queued.
        if (fragment.mActivity != null) {
            fragment.mActivity.runOnUiThread(() -> runBluetoothOff());
        }
    }

    @Override
    public void callOnBluetoothOn() {
        if (fragment.mActivity != null) {
            fragment.mActivity.runOnUiThread(new BluetoothOnRunnable(BluetoothListener.this));
        }
    }

    @Override
    public void onBluetoothRecover(boolean status) {
        // Posting to the fragment's view runs the block on the UI thread; with no view, the prompt
        // is skipped entirely.
        if (fragment.getView() != null) {
            fragment.getView().post(() -> {
                // true opens a yes/no prompt that cannot be cancelled; false dismisses whatever
                // dialog fragment.alertDialog holds, if any.
                if (status) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mActivity);
                    builder.setTitle("Bluetooth Recovery");
                    builder.setMessage("Bluetooth is not working as expected, please confirm to start Bluetooth recovery");
                    builder.setCancelable(false);
                    builder.setNegativeButton(fragment.mTranslationManager.getTranslationString("no"), new BluetoothRecoveryNoListener(BluetoothListener.this));
                    builder.setPositiveButton(fragment.mTranslationManager.getTranslationString("yes"), new BluetoothRecoveryYesListener(BluetoothListener.this));
                    // The dialog is stored on the fragment so the false branch and
                    // BluetoothRecoveryNoListener can dismiss this same dialog.
                    fragment.alertDialog = builder.create();
                    fragment.alertDialog.show();
                } else {
                    if (fragment.alertDialog != null) {
                        fragment.alertDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onGateOpenFailed(boolean updateNeeded, long epochTime) {
        // The dual status manager records a Bluetooth failure for epochTime only when updateNeeded
        // is true; the view model gets code 4 either way.
        if (updateNeeded) {
            fragment.mDualOpenStatusManager.updateValue(epochTime, "BT", 4);
        }
        fragment.mActivity.runOnUiThread(() -> BluetoothListener.applyGateOpenFailedStatus(BluetoothListener.this));
    }

    @Override
    public void onGateOpened(String gateSerial, String reason, long epochTime) {
        // Serials in the second relay setting log operation sr2; all others log sr1.
        String relayNum = Utils.isInSecondRelaySetting(gateSerial) ? "sr2" : "sr1";
        String normalizedSerial = Utils.deviceIdNormalizer(gateSerial);

        // Bluetooth open logs
        LogBody btOpenLogBody = new LogBody();

        btOpenLogBody.setDeviceId(normalizedSerial);
        btOpenLogBody.setOperation(relayNum);

        // A non-numeric reason throws NumberFormatException here, before any status change or log
        // request.
        int reasonCode = Integer.parseInt(reason);
        btOpenLogBody.setLogReason(reasonCode);

        // When epochTime is 0, the log time is the device clock in whole seconds plus the stored
        // timeStampLong offset; for example, 10,500 ms with an offset of 3 gives 10 + 3 = 13. A
        // non-zero epochTime is logged as given.
        long newEpochTime = epochTime == 0 ? (System.currentTimeMillis() / 1000L + Preferences.from(context).getLong("timeStampLong")) : epochTime;
        btOpenLogBody.setTime(newEpochTime); // log time
        btOpenLogBody.setOpenBy(8);

        // Reason 0 or 61 is treated as a successful open
        if (reasonCode == 0 || reasonCode == 61) {
            // Only serials accepted by is4gBtBySerial touch the shared open state, and they pass
            // the raw epochTime, not newEpochTime.
            if (SharedUtils.is4gBtBySerial(normalizedSerial)) {
                fragment.mCurrentEpochTime = epochTime;
                fragment.mDualOpenStatusManager.updateValue(epochTime, "BT", 3);
            }
            fragment.mActivity.runOnUiThread(() -> BluetoothListener.applyOpenedStatus(BluetoothListener.this));
        } else {
            if (SharedUtils.is4gBtBySerial(normalizedSerial)) {
                fragment.mCurrentEpochTime = epochTime;
                fragment.mDualOpenStatusManager.updateValue(epochTime, "BT", 4);
            }
            // Other codes split further: 10, 11 and 12 end in status 8, 15 ends in status 12, and
            // any other code ends in status 4.
            if (reasonCode == 12 || reasonCode == 11 || reasonCode == 10) {
                fragment.mActivity.runOnUiThread(() -> BluetoothListener.applyRemoteOpenedStatus(BluetoothListener.this));
            } else if (reasonCode == 15) {
                fragment.mActivity.runOnUiThread(() -> BluetoothListener.applyTimerOpenStatus(BluetoothListener.this));
            } else {
                fragment.mActivity.runOnUiThread(() -> BluetoothListener.applyFailedOpenStatus(BluetoothListener.this));
            }
        }
        // The log is sent for every reason code, and BluetoothLogResponse saves it through
        // PendingLogsManager if the request fails.
        ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{btOpenLogBody}, new BluetoothLogResponse(BluetoothListener.this, btOpenLogBody));

    }

    /**
     * These static bridges are called by the posted lambdas, and each forwards to an instance
     * setter that writes one code to mGateOpenViewModel.
     */
    private static void applyRemoteOpenedStatus(BluetoothListener bluetoothListener) {
        bluetoothListener.setRemoteOpenedStatus();
    }

    private static void applyTimerOpenStatus(BluetoothListener bluetoothListener) {
        bluetoothListener.setTimerOpenStatus();
    }

    private static void applyOpenedStatus(BluetoothListener bluetoothListener) {
        bluetoothListener.setOpenedStatus();
    }

    private void runBluetoothOff() {
        fragment.mActivity.onBluetoothOff();
    }

    private static void applyFailedOpenStatus(BluetoothListener bluetoothListener) {
        bluetoothListener.setFailedOpenStatus();
    }

    private static void applyGateOpenFailedStatus(BluetoothListener bluetoothListener) {
        bluetoothListener.setGateOpenFailedStatus();
    }

    /**
     * This writes the same code, 4, as setFailedOpenStatus; only the callback that reaches each
     * setter differs.
     */
    private void setGateOpenFailedStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    private void setOpenedStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(3);
    }

    private void setRemoteOpenedStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(8);
    }

    private void setTimerOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(12);
    }

    private void setFailedOpenStatus() {
        fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

}
