package com.dormetor.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dormetor.app.data.types.BGScanItem;
import com.dormetor.app.implementations.PalSpNumOfBluetoothDevices;
import com.dormetor.shared.FaceDetectNative;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.DormeTorDevice;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Bluetooth side of the gates: scans through BLEScannerNew or BLEScannerOld, keeps the gates seen
 * in range (keyed by serial) and their in-range rows in the database, and opens a gate by
 * connecting to it and writing the open command.
 *
 * Gate contract (a gate stand-in implements the other side):
 * - Advertising: the service UUID GATE_SERVICE_UUID (what the filtered scan looks for) and the
 *   gate's serial, the device id without ":2" (e.g. "bt1001" or "4G12342"), as the complete (AD
 *   type 0x09) or shortened (0x08) local name.
 * - GATT: service GATE_SERVICE_UUID with a writable command characteristic GATE_COMMAND_UUID and a
 *   notifying result characteristic GATE_RESULT_UUID (with the standard client configuration
 *   descriptor 0x2902, which the app writes to enable notifications before the command).
 * - Command: UTF-8 JSON {"userId": phone digits, "relay": 1 or 2, "time": attempt epoch in
 *   seconds (server time), "openBy": 8, "token": hex}, where token is
 *   SharedUtils.intToHexString(FaceDetectNative.getFacialLandmarks(hexToBytes(gate key), time,
 *   userId as a long, relay)).
 * - Reply: one notification on GATE_RESULT_UUID holding the log reason code as ASCII decimal: "0" or
 *   "61" opened, "10"-"12" group violation, "15" timer event, any other code refused. No reply
 *   within OPEN_TIMEOUT_MS, or a dropped connection, counts as a failed open.
 */
public class BLEManager implements BLEScanner.Listener, BGScanItem.Listener {

    public static final UUID GATE_SERVICE_UUID = UUID.fromString("9c23af10-0000-1000-8000-00805f9b1200");
    public static final UUID GATE_COMMAND_UUID = UUID.fromString("9c23af11-0000-1000-8000-00805f9b1200");
    public static final UUID GATE_RESULT_UUID = UUID.fromString("9c23af12-0000-1000-8000-00805f9b1200");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long OPEN_TIMEOUT_MS = 10000;
    private static final long REFRESH_INTERVAL_MS = 3000;
    // Refresh ticks without any scan result after which Bluetooth recovery is offered (90 s)
    private static final int RECOVERY_SILENT_TICKS = 30;
    private static final int MAX_LOG_LINES = 500;

    public interface Listener {
        void callOnBluetoothOff();

        void callOnBluetoothOn();

        void onBluetoothRecover(boolean status);

        void onGateOpenFailed(boolean updateNeeded, long epochTime);

        void onGateOpened(String gateSerial, String reason, long epochTime);
    }

    public interface WidgetListener {
        void onGateOpened(String deviceId, String reason, long time);

        void onGateOpenFailed(boolean updateNeeded);

        void onResetGates();
    }

    public interface BluetoothScanner {
        void onBluetoothScanDone(boolean found);
    }

    private static BLEManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<String, BGScanItem> mScanResults = new ConcurrentHashMap<>();
    private final ArrayDeque<String> mLogs = new ArrayDeque<>();
    private BLEScanner mBLEScanner;
    private Listener mListener;
    private WidgetListener mWidgetListener;
    private boolean mForceBluetoothToOn = false;
    private boolean mIsScanning = false;
    private boolean mRecoveryAsked = false;
    private int mScanCallBackCounter = 0;
    private int mSilentTicks = 0;
    private int mSidCounter = 0;

    private HandlerThread mRefreshThread;
    private Handler mRefreshHandler;
    private final Runnable mRefreshTask = this::refreshGates;
    // Guarded by mRefreshTask; a running tick re-posts itself only while this is set
    private boolean mRefreshing = false;

    // The open in progress; one at a time
    private BluetoothGatt mGatt;
    private DormeTorDevice mOpenDevice;
    private long mOpenEpochTime;
    private int mOpenBy;
    private boolean mOpenFromWidget;
    private final Runnable mOpenTimeout = () -> finishOpen(null);

    private BLEManager(Context context) {
        mContext = context;
    }

    public static synchronized BLEManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLEManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setWidgetListener(WidgetListener widgetListener) {
        mWidgetListener = widgetListener;
    }

    public void setForceBluetoothToOn(boolean forceBluetoothToOn) {
        mForceBluetoothToOn = forceBluetoothToOn;
    }

    public ConcurrentHashMap<String, BGScanItem> getScanResults() {
        return mScanResults;
    }

    public BLEScanner getBLEScanner(Context context) {
        if (mBLEScanner == null) {
            mBLEScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new BLEScannerNew(context.getApplicationContext()) : new BLEScannerOld(context.getApplicationContext());
            mBLEScanner.setListener(this);
        }
        return mBLEScanner;
    }

    public boolean isLocationPermitted() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //region Scanning

    /**
     * Restarts the scan, so a change of the external-scan setting takes effect.
     */
    public void startScanWrapper(Context context) {
        BLEScanner scanner = getBLEScanner(context);
        if (mIsScanning)
            scanner.stopScan();
        mIsScanning = true;
        mRecoveryAsked = false;
        mSilentTicks = 0;
        scanner.startScan();
        log("Scan started, filtered: " + scanner.isFilteredScanning());
    }

    public void stopScanWrapper(Context context) {
        mIsScanning = false;
        getBLEScanner(context).stopScan();
        log("Scan stopped");
    }

    @Override
    public void matchScanResultsToDb(Context context, BluetoothDevice device, int rssi, byte[] scanRecord) {
        mScanCallBackCounter++;
        String serial = getSerialFromScanRecord(scanRecord);
        if (serial == null)
            return;

        BGScanItem item = mScanResults.get(serial);
        if (item == null) {
            List<DormeTorDevice> rows = DataBaseManager.getInstance().getDeviceBySerial(serial);
            if (rows == null || rows.isEmpty())
                return;
            item = new BGScanItem(device, ++mSidCounter);
            item.setDeviceId(serial);
            item.setListener(this);
            mScanResults.put(serial, item);
            setInRange(serial, true);
            log("Found " + serial + " (" + device.getAddress() + ") rssi " + rssi);
        }
        item.currentRssi(rssi);
        for (BGScanItem scanItem : mScanResults.values())
            scanItem.stamp(serial);
    }

    @Override
    public void matchScanResultsToDb(Context context, BluetoothDevice device, int rssi, int txPower, byte[] scanRecord) {
        matchScanResultsToDb(context, device, rssi, scanRecord);
    }

    /**
     * A gate left range (weak signal or no advertisement for a while).
     */
    @Override
    public void stopAnimation(@Nullable String deviceId) {
        if (deviceId == null || mScanResults.remove(deviceId) == null)
            return;
        log("Lost " + deviceId);
        // For 4G gates with Bluetooth the next refresh (toggle4gBtGates) adds the network back
        setInRange(deviceId, false);
    }

    /**
     * Forgets every gate seen and marks the Bluetooth gates out of range.
     */
    public void resetInRange() {
        mScanResults.clear();
        DataBaseManager.getInstance().turnBluetoothGatesOffline();
    }

    private void setInRange(String serial, boolean inRange) {
        DormeTorDevice values = new DormeTorDevice();
        values.setIsInRange(inRange);
        DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(serial), values);
        DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(serial + ":2"), values);
    }

    /**
     * The local name in the advertisement: AD structures of [length][type][data].
     */
    @Nullable
    private static String getSerialFromScanRecord(byte[] scanRecord) {
        if (scanRecord == null)
            return null;
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length)
                break;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x09 || type == 0x08)
                return new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8).trim();
            i += length + 1;
        }
        return null;
    }
    //endregion

    //region Refreshing the gates in range

    /**
     * Every REFRESH_INTERVAL_MS: gates not seen for a while time out, 3G gates follow the network,
     * 4G gates with Bluetooth follow the network or the scan.
     */
    public void startRefreshGates(Context context) {
        if (mRefreshThread == null) {
            mRefreshThread = new HandlerThread("BleRefreshGates");
            mRefreshThread.start();
            mRefreshHandler = new Handler(mRefreshThread.getLooper());
        }
        synchronized (mRefreshTask) {
            mRefreshing = true;
            mRefreshHandler.removeCallbacks(mRefreshTask);
            mRefreshHandler.post(mRefreshTask);
        }
    }

    public void stopRefreshGates() {
        synchronized (mRefreshTask) {
            mRefreshing = false;
            if (mRefreshHandler != null)
                mRefreshHandler.removeCallbacks(mRefreshTask);
        }
    }

    private void refreshGates() {
        // A non-matching stamp times out the gates not seen for the last 2.5 s
        for (BGScanItem item : mScanResults.values())
            item.stamp("");

        BluetoothAdapter adapter = getBLEScanner(mContext).getBluetoothAdapter();
        boolean bluetoothOn = adapter != null && adapter.isEnabled();
        boolean online = isNetworkAvailable();
        DataBaseManager.getInstance().toggle3gGates(online);
        DataBaseManager.getInstance().toggle4gBtGates(online, bluetoothOn);

        checkBluetoothHealth(bluetoothOn);
        synchronized (mRefreshTask) {
            if (mRefreshing)
                mRefreshHandler.postDelayed(mRefreshTask, REFRESH_INTERVAL_MS);
        }
    }

    /**
     * An unfiltered scan with Bluetooth on normally hears some device; when it stays silent for
     * RECOVERY_SILENT_TICKS while the user has Bluetooth gates, recovery (turning Bluetooth off and
     * on) is offered once.
     */
    private void checkBluetoothHealth(boolean bluetoothOn) {
        if (mIsScanning && bluetoothOn && !getBLEScanner(mContext).isFilteredScanning() && mScanCallBackCounter == 0) {
            mSilentTicks++;
        } else {
            mSilentTicks = 0;
        }
        mScanCallBackCounter = 0;
        if (!mRecoveryAsked && mSilentTicks >= RECOVERY_SILENT_TICKS && new PalSpNumOfBluetoothDevices(mContext).read() > 0) {
            mRecoveryAsked = true;
            log("No scan results, offering Bluetooth recovery");
            Listener listener = mListener;
            if (listener != null)
                mMainHandler.post(() -> listener.onBluetoothRecover(true));
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    //endregion

    //region Bluetooth on and off

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
                return;
            Listener listener = mListener;
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    log("Bluetooth off");
                    resetInRange();
                    if (mWidgetListener != null)
                        mWidgetListener.onResetGates();
                    if (mForceBluetoothToOn) {
                        // Recovery: Bluetooth was turned off to be turned on again
                        getBLEScanner(context).getBluetoothAdapter().enable();
                    } else if (listener != null) {
                        listener.callOnBluetoothOff();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    log("Bluetooth on");
                    if (mForceBluetoothToOn) {
                        mForceBluetoothToOn = false;
                        if (listener != null)
                            listener.onBluetoothRecover(false);
                    }
                    if (listener != null)
                        listener.callOnBluetoothOn();
                    if (mIsScanning)
                        startScanWrapper(context);
                    break;
            }
        }
    };

    public BroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }
    //endregion

    //region Opening a gate

    /**
     * Opens the gate seen in the scan (or, when it was not seen, at the MAC address stored for it).
     * The result goes to the widget listener when the open was started from the widget, the car
     * screen or auto-open (Utils.setBluetoothOpenFromWidget), otherwise to the listener.
     */
    public void connect(Context context, long epochTime, int openBy, DormeTorDevice device) {
        BGScanItem item = mScanResults.get(Utils.deviceIdNormalizer(device.getDeviceId()));
        BluetoothDevice bluetoothDevice = item != null ? item.getDevice() : null;
        if (bluetoothDevice == null && !TextUtils.isEmpty(device.getMacAddress()))
            bluetoothDevice = getBLEScanner(context).getBluetoothAdapter().getRemoteDevice(device.getMacAddress());
        connect(context, epochTime, openBy, device, bluetoothDevice);
    }

    /**
     * Opens the gate at the given MAC address (auto-open knows it from the beacon).
     */
    public void connect(Context context, long epochTime, int openBy, DormeTorDevice device, String mac) {
        connect(context, epochTime, openBy, device, getBLEScanner(context).getBluetoothAdapter().getRemoteDevice(mac));
    }

    @SuppressLint("MissingPermission")
    private synchronized void connect(Context context, long epochTime, int openBy, DormeTorDevice device, @Nullable BluetoothDevice bluetoothDevice) {
        boolean fromWidget = Utils.isBluetoothOpenFromWidget(context);
        if (mOpenDevice != null) {
            // Another open is still running; this request is dropped and leaves its status alone
            log("Open of " + device.getDeviceId() + " dropped, busy with " + mOpenDevice.getDeviceId());
            notifyOpenFailed(fromWidget, false, epochTime);
            return;
        }
        if (bluetoothDevice == null) {
            log("Open of " + device.getDeviceId() + " failed, gate not found");
            notifyOpenFailed(fromWidget, true, epochTime);
            return;
        }
        mOpenDevice = device;
        mOpenEpochTime = epochTime;
        mOpenBy = openBy;
        mOpenFromWidget = fromWidget;
        BGScanItem item = mScanResults.get(Utils.deviceIdNormalizer(device.getDeviceId()));
        if (item != null)
            item.setOnConnecting(true);
        log("Connecting to " + device.getDeviceId() + " (" + bluetoothDevice.getAddress() + ")");
        mMainHandler.postDelayed(mOpenTimeout, OPEN_TIMEOUT_MS);
        mGatt = bluetoothDevice.connectGatt(context.getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                log("Connected, discovering services");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("Disconnected, status " + status);
                finishOpen(null);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(GATE_SERVICE_UUID);
            BluetoothGattCharacteristic result = service != null ? service.getCharacteristic(GATE_RESULT_UUID) : null;
            if (status != BluetoothGatt.GATT_SUCCESS || result == null) {
                log("Gate service not found, status " + status);
                finishOpen(null);
                return;
            }
            gatt.setCharacteristicNotification(result, true);
            BluetoothGattDescriptor config = result.getDescriptor(CLIENT_CONFIG_UUID);
            if (config == null) {
                writeOpenCommand(gatt);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeOpenCommand(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("Open command not written, status " + status);
                finishOpen(null);
            }
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            if (GATE_RESULT_UUID.equals(characteristic.getUuid()))
                finishOpen(new String(value, StandardCharsets.UTF_8).trim());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (GATE_RESULT_UUID.equals(characteristic.getUuid()) && characteristic.getValue() != null)
                finishOpen(new String(characteristic.getValue(), StandardCharsets.UTF_8).trim());
        }
    };

    @SuppressLint("MissingPermission")
    private void writeOpenCommand(BluetoothGatt gatt) {
        DormeTorDevice device = mOpenDevice;
        BluetoothGattService service = gatt.getService(GATE_SERVICE_UUID);
        BluetoothGattCharacteristic command = service != null ? service.getCharacteristic(GATE_COMMAND_UUID) : null;
        if (device == null || command == null) {
            log("Open command characteristic not found");
            finishOpen(null);
            return;
        }
        byte[] payload;
        try {
            payload = buildOpenCommand(device, mOpenEpochTime, mOpenBy).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            finishOpen(null);
            return;
        }
        log("Writing open command to " + device.getDeviceId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(command, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            command.setValue(payload);
            command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(command);
        }
    }

    /**
     * The open command (see the class comment). An epoch of 0 (a Bluetooth-only open) becomes now
     * in server time, seconds.
     */
    private JSONObject buildOpenCommand(DormeTorDevice device, long epochTime, int openBy) throws JSONException {
        String userId = Preferences.from(mContext).getString("userId");
        long time = epochTime != 0 ? epochTime : System.currentTimeMillis() / 1000 + Preferences.from(mContext).getLong("timeStampLong");
        int relay = Utils.isInSecondRelaySetting(device.getDeviceId()) ? 2 : 1;
        String key = device.getKey() == null ? "" : device.getKey();
        String token = SharedUtils.intToHexString(FaceDetectNative.getInstance().getFacialLandmarks(
                SharedUtils.hexStringToByteArray(key), time, userId.equals("") ? 0 : Long.parseLong(userId), relay));
        JSONObject command = new JSONObject();
        command.put("userId", userId);
        command.put("relay", relay);
        command.put("time", time);
        command.put("openBy", openBy);
        command.put("token", token);
        return command;
    }

    /**
     * Ends the open in progress with the gate's reason code, or as failed when reason is null.
     */
    @SuppressLint("MissingPermission")
    private synchronized void finishOpen(@Nullable String reason) {
        DormeTorDevice device = mOpenDevice;
        if (device == null)
            return;
        mOpenDevice = null;
        mMainHandler.removeCallbacks(mOpenTimeout);
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        BGScanItem item = mScanResults.get(Utils.deviceIdNormalizer(device.getDeviceId()));
        if (item != null)
            item.setOnConnecting(false);
        long epochTime = mOpenEpochTime;
        boolean fromWidget = mOpenFromWidget;
        if (reason == null) {
            log("Open of " + device.getDeviceId() + " failed");
            notifyOpenFailed(fromWidget, true, epochTime);
        } else {
            log("Gate " + device.getDeviceId() + " replied " + reason);
            String deviceId = device.getDeviceId();
            mMainHandler.post(() -> {
                if (fromWidget) {
                    if (mWidgetListener != null)
                        mWidgetListener.onGateOpened(deviceId, reason, epochTime);
                } else if (mListener != null) {
                    mListener.onGateOpened(deviceId, reason, epochTime);
                }
            });
        }
    }

    private void notifyOpenFailed(boolean fromWidget, boolean updateNeeded, long epochTime) {
        mMainHandler.post(() -> {
            if (fromWidget) {
                if (mWidgetListener != null)
                    mWidgetListener.onGateOpenFailed(updateNeeded);
            } else if (mListener != null) {
                mListener.onGateOpenFailed(updateNeeded, epochTime);
            }
        });
    }
    //endregion

    //region Log for the Bluetooth log upload

    private void log(String line) {
        Timber.d(line);
        synchronized (mLogs) {
            mLogs.addLast(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
            if (mLogs.size() > MAX_LOG_LINES)
                mLogs.removeFirst();
        }
    }

    public String getLogs() {
        synchronized (mLogs) {
            return TextUtils.join("\n", mLogs);
        }
    }
    //endregion
}
