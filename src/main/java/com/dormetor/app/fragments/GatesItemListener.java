/*
 * Turns each gate-list action from GatesAdapter into work on the owning GatesFragment: opening a
 * gate over Bluetooth, the network or both, latching a relay behind a confirmation dialog,
 * triggering a relay over MQTT, starting an outgoing call, and fetching the unauthorized log for a
 * guest entrance. Progress is shown as status codes on the fragment's mGateOpenViewModel, and
 * delayed steps and timeouts are queued on its main-thread mStatusHandler. Replies arrive in the
 * small Response classes, which hold this listener to reach the fragment.
 */
package com.dormetor.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.MainApplication;
import com.dormetor.app.adapters.GatesAdapter;
import com.dormetor.app.data.types.BGScanItem;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.bodies.LogBody;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class GatesItemListener implements GatesAdapter.Listener {

    /**
     * Holds the handler, lock flags, dialog and view model that these actions and the response
     * classes share.
     */
    final GatesFragment fragment;

    public GatesItemListener(GatesFragment gatesFragment) {
        this.fragment = gatesFragment;
    }

    /**
     * Runs from the dialog's OK button and relies on latchOnGate having already created
     * mStatusHandler. The id's second-relay setting picks one relay: if it is set, relay2Latch
     * takes turnLatchOn, relay1Latch stays null, the id is normalized and relayNum is "2";
     * otherwise relay1Latch takes turnLatchOn, relay2Latch stays null and relayNum is "1".
     */
    private void latchOnGateConfirmed(DormeTorDevice device, Boolean turnLatchOn, DialogInterface dialog, int which) {
        this.fragment.mCurrentEpochTime = 0L;
        String deviceId = device.getDeviceId();
        Boolean relay2Latch = null;
        Boolean relay1Latch = Utils.isInSecondRelaySetting(deviceId) ? null : turnLatchOn;
        if (Utils.isInSecondRelaySetting(deviceId)) {
            relay2Latch = turnLatchOn;
        }
        String relayNum = "1";
        if (Utils.isInSecondRelaySetting(deviceId)) {
            deviceId = Utils.deviceIdNormalizer(deviceId);
            relayNum = "2";
        }
        // A second confirmation within one second sends nothing; the flag is cleared by the
        // delayed post, which is queued only while the view exists.
        if (!this.fragment.lockButton3g) {
            this.fragment.lockButton3g = true;
            if (this.fragment.getView() != null) {
                this.fragment.getView().postDelayed(() -> this.fragment.lockButton3g = false, 1000L);
            }
            ConnectionManager.getInstance().deviceLatchGate3G(MainApplication.applicationContext, deviceId, relayNum, relay1Latch, relay2Latch, new LatchGate3GResponse(this, device, turnLatchOn));
            // Any reply in LatchGate3GResponse clears the whole handler queue, and that is what
            // removes the 15-second failure post below.
            this.fragment.mStatusHandler.post(() -> this.fragment.mGateOpenViewModel.setGatesOpenStatus(1));
            // No answer within the timeout counts as a failed latch
            this.fragment.mStatusHandler.postDelayed(() -> {
                this.fragment.mGateOpenViewModel.setGatesOpenStatus(6);
                this.fragment.showGateLatchFailedMessage();
            }, 15000L);
        }
    }

    private void openGateOptions(DormeTorDevice device) {
        Fragment gateOptionsFragment = new GateOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", this.fragment.getDB().convertDormeTorDeviceToDevice(device));
        gateOptionsFragment.setArguments(bundle);
        this.fragment.mActivity.getPalCommonActivityMethods().beginTransaction(gateOptionsFragment, true, "GateOptionsFragment");
    }

    /**
     * Runs 8 seconds after openVpRelay. The time is in server-adjusted seconds: 1,000,500 ms gives
     * 1000 s, and a stored timeStampLong of -3 makes it 997. Status 4 is set as soon as the upload
     * starts, without waiting for VpRelayLogResponse, which keeps a failed log as pending.
     */
    private void logVpRelayOpen(DormeTorDevice device) {
        LogBody logBody = new LogBody();
        logBody.setDeviceId(device.getDeviceId());
        logBody.setOperation("sr1");
        logBody.setLogReason(3);
        logBody.setTime((System.currentTimeMillis() / 1000) + Preferences.from(this.fragment.mActivity).getLong("timeStampLong"));
        ConnectionManager.getInstance().userLogDB(MainApplication.applicationContext, new LogBody[]{logBody}, new VpRelayLogResponse(this, logBody));
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(4);
    }

    /**
     * Runs on the main thread after setGuestEntrance has set lockButtonLpr. The request drops the
     * id's first five characters, so an id shorter than five makes substring throw. The lock is
     * released one second after the request starts, not on its reply, and only if the view exists.
     */
    private void fetchUnauthorizedLog(DormeTorDevice device) {
        this.fragment.mGateOpenViewModel.setGatesOpenStatus(1);
        ConnectionManager.getInstance().deviceGetUnauthorizedLog(MainApplication.applicationContext, device.getDeviceId().substring(5), new UnauthorizedLogResponse(this, device));
        if (this.fragment.getView() != null) {
            this.fragment.getView().postDelayed(() -> this.fragment.lockButtonLpr = false, 1000L);
        }
    }

    /**
     * The dialog ignores back and outside taps. Only Cancel, which dismisses it, or OK, which
     * sends the latch, closes it. The dialog is kept on the fragment and shown only if the
     * activity isn't finishing.
     */
    @Override
    public void latchOnGate(DormeTorDevice device, Boolean turnLatchOn) {
        // Created lazily on the main looper because the OK path posts its status and timeout here.
        if (this.fragment.mStatusHandler == null) {
            this.fragment.mStatusHandler = new Handler(Looper.getMainLooper());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.mActivity);
        String translationString = this.fragment.mTranslationManager.getTranslationString("warning");
        builder.setTitle(translationString);
        builder.setMessage(this.fragment.mTranslationManager.getTranslationString("latch_continue"));
        builder.setCancelable(false);
        builder.setNegativeButton(this.fragment.mTranslationManager.getTranslationString("cancel"), (dialog, which) -> this.fragment.alertDialog.dismiss());
        builder.setPositiveButton(this.fragment.mTranslationManager.getTranslationString("ok"), (dialog, which) -> latchOnGateConfirmed(device, turnLatchOn, dialog, which));
        this.fragment.alertDialog = builder.create();
        if (!this.fragment.mActivity.isFinishing()) {
            this.fragment.alertDialog.show();
        }
    }

    /**
     * Stops BLE scanning and gate refresh and clears the in-range state before leaving the list.
     * Navigation is posted to the view so it runs after the current message; with no view, nothing
     * opens.
     */
    @Override
    public void onSettingsClicked(DormeTorDevice device) {
        BLEManager.getInstance(this.fragment.mActivity.getApplicationContext()).stopScanWrapper(this.fragment.mActivity.getApplicationContext());
        BLEManager.getInstance(this.fragment.mActivity.getApplicationContext()).resetInRange();
        BLEManager.getInstance(this.fragment.mActivity.getApplicationContext()).stopRefreshGates();
        this.fragment.resetGatesAnimation();
        if (this.fragment.getView() != null) {
            this.fragment.getView().post(() -> openGateOptions(device));
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        ItemTouchHelper itemTouchHelper = this.fragment.mItemTouchHelper;
        // A drag starts only if drag flags allow it and the holder belongs to the controlled
        // RecyclerView.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void openGate(DormeTorDevice device) {
        this.fragment.mCurrentEpochTime = 0L;
        this.fragment.openBtBasedDevice(device, 0L);
    }

    @Override
    public void openGate3G(DormeTorDevice device) {
        this.fragment.mCurrentEpochTime = 0L;
        this.fragment.openNetBasedDevice(device);
    }

    /**
     * Opens over the network and Bluetooth with one server-adjusted timestamp, also kept in
     * mCurrentEpochTime. A device is in range when its normalized id is a key of the scan results;
     * a null map counts as out of range. Local-only devices get both opens when in range and
     * nothing otherwise; other devices always get the network open, plus Bluetooth when in range.
     */
    @Override
    public void openGate4gBt(DormeTorDevice device) {
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        long epochTime = currentTimeSeconds + Preferences.from(this.fragment.getContext()).getLong("timeStampLong");
        this.fragment.mCurrentEpochTime = epochTime;
        ConcurrentHashMap<String, BGScanItem> scanResults = BLEManager.getInstance(MainApplication.applicationContext).getScanResults();
        boolean inScanRange = false;
        if (scanResults != null && scanResults.containsKey(Utils.deviceIdNormalizer(device.getDeviceId()))) {
            inScanRange = true;
        }
        if (device.isLocalOnly()) {
            device.getDeviceId();
            if (inScanRange) {
                device.getDeviceId();
                this.fragment.openNetBasedDevice(device, Long.valueOf(epochTime));
                this.fragment.openBtBasedDevice(device, epochTime);
                return;
            }
            return;
        }
        device.getDeviceId();
        this.fragment.openNetBasedDevice(device, Long.valueOf(epochTime));
        if (inScanRange) {
            device.getDeviceId();
            this.fragment.openBtBasedDevice(device, epochTime);
        }
    }

    /**
     * Starts PalCallService with action "outgoingCallService". The device id fills both vpDeviceId
     * and to, from is the MQTT user id derived from the stored userId, and name is the stored
     * userName.
     */
    @Override
    public void openVpCall(DormeTorDevice device) {
        Intent intent = new Intent(MainApplication.applicationContext, PalCallService.class);
        device.getDeviceId();
        Bundle bundle = new Bundle();
        bundle.putString("vpDeviceId", device.getDeviceId());
        bundle.putString("to", device.getDeviceId());
        bundle.putString("type", "call_p2p");
        bundle.putBoolean("skipIncomingCall", true);
        bundle.putBoolean("outgoing", true);
        String mqttServerUserId = Utils.getMqttServerUserId(Preferences.from(this.fragment.getContext()).getString("userId"), this.fragment.getContext());
        String string = Preferences.from(this.fragment.getContext()).getString("userName");
        bundle.putString("from", mqttServerUserId);
        bundle.putString("name", string);
        intent.putExtras(bundle);
        intent.setAction("outgoingCallService");
        this.fragment.mActivity.startService(intent);
    }

    /**
     * The 8-second log step is queued before the MQTT send, so it still runs if building the
     * message throws or, below API 24, nothing is sent. VpRelayOpenResult ignores the send
     * outcome, so status 4 and the log follow regardless.
     */
    @Override
    public void openVpRelay(DormeTorDevice device) {
        device.getDeviceId();
        this.fragment.mCurrentEpochTime = 0L;
        if (this.fragment.mStatusHandler == null) {
            this.fragment.mStatusHandler = new Handler(Looper.getMainLooper());
        }
        this.fragment.mStatusHandler.post(() -> this.fragment.mGateOpenViewModel.setGatesOpenStatus(1));
        this.fragment.mStatusHandler.postDelayed(() -> logVpRelayOpen(device), 8000L);
        try {
            JSONObject jsonObject = new JSONObject();
            // The relay number is read from the raw id, while the message is addressed to the
            // normalized id.
            String relayNum = Utils.isInSecondRelaySetting(device.getDeviceId()) ? "2" : "1";
            String mqttServerUserId = Utils.getMqttServerUserId(Preferences.from(this.fragment.mActivity).getString("userId"), this.fragment.mActivity);
            jsonObject.put("relayNum", relayNum);
            jsonObject.put("from", mqttServerUserId);
            jsonObject.put("duringCall", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PalMqttSignaling.getInstance().sendMessage(null, "open_relay", jsonObject, Utils.deviceIdNormalizer(device.getDeviceId()), new VpRelayOpenResult(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataChangedNotificationsEnabled(boolean value) {
        this.fragment.getDB().setDataChangedNotificationsEnabled(value);
    }

    /**
     * Taps are ignored while lockButtonLpr is set; fetchUnauthorizedLog clears it a second after
     * its request starts.
     */
    @Override
    public void setGuestEntrance(DormeTorDevice device) {
        if (!this.fragment.lockButtonLpr) {
            this.fragment.lockButtonLpr = true;
            new Handler(Looper.getMainLooper()).post(() -> fetchUnauthorizedLog(device));
        }
    }

    /**
     * resourceName is a translation key, resolved through the fragment's translation manager
     * before the snackbar is shown.
     */
    @Override
    public void showFailedSnackBar(String resourceName) {
        this.fragment.mPalSnackBar.showSnackBarWithNoAction(this.fragment.mTranslationManager.getTranslationString(resourceName), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    /**
     * A 200 ms one-shot at default amplitude. API 26+ uses VibrationEffect and older versions use
     * the millisecond overload; a missing vibrator service means no vibration.
     */
    @Override
    public void vibrate() {
        Vibrator vibrator = (Vibrator) this.fragment.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200L);
            }
        }
    }

    @Override
    public void vpCallNotSupported() {
        this.fragment.mPalSnackBar.showSnackBarWithNoAction(this.fragment.mTranslationManager.getTranslationString("vp_minimum_api"), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }
}
