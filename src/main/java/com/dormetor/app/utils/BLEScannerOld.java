/*
 * Scans for BLE devices through the older BluetoothAdapter.startLeScan API and forwards each hit
 * to the registered Listener. It never applies a filter, so isFilteredScanning is always false.
 * The adapter is looked up lazily. The single mLeScanCallback instance is used for both start and
 * stop, so the platform can match the stop to the running scan.
 */
package com.dormetor.app.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dormetor.shared.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@Deprecated
public class BLEScannerOld implements BLEScanner {

    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private Listener mListener;

    public BLEScannerOld(Context context) {
        mContext = context;
    }

    /**
     * Called for each advertisement. The RSSI and raw scan record go to the listener unchanged,
     * and nothing is forwarded while no listener is set.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(mListener != null)
                mListener.matchScanResultsToDb(mContext, device, rssi, scanRecord);
        }
    };

    @Override
    public  BluetoothAdapter getBluetoothAdapter() {
        // The adapter stays null when the Bluetooth system service is unavailable, and the scan
        // methods check for that.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        return mBluetoothAdapter;
    }

    @Override
    public void startScan() {
        // Without an adapter, or with Bluetooth off, no scan starts and no error is reported.
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().startLeScan(mLeScanCallback);
        }
    }

    @Override
    public void stopScan() {
        try {
            // Exceptions from stopping are caught and reported to Crashlytics with the user id, so
            // they do not reach the caller.
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                getBluetoothAdapter().stopLeScan(mLeScanCallback);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mContext).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean isFilteredScanning() {
        return false;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
