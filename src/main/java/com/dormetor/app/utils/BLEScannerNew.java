/*
 * Scans for BLE devices through the BluetoothLeScanner API and forwards each result to the
 * registered Listener. The adapter, scanner and scan settings are created lazily on first use.
 * startScan chooses between a single service-UUID filter and no filter, and isFilteredScanning
 * reports that choice. The same ScanCallback instance goes to both startScan and stopScan, which
 * lets the platform match the stop to the running scan. Failures while starting or stopping are
 * sent to Crashlytics with the user id as a custom key.
 */
package com.dormetor.app.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.dormetor.shared.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class BLEScannerNew implements BLEScanner  {

    private BluetoothLeScanner mLeScanner;
    private ScanSettings.Builder settings;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The list is refilled in place on each startScan: empty for an unfiltered scan, otherwise one
     * service-UUID filter. It stays empty until the first start.
     */
    private final List<ScanFilter> filters;
    private final Context mContext;
    private Listener mListener;

    {
        filters = new ArrayList<>();
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Only the raw advertising bytes and the RSSI go to the listener. requireNonNull
            // throws if the result has no scan record.
            byte[] scanRecord = Objects.requireNonNull(result.getScanRecord()).getBytes();

            // Results that arrive before setListener, or after setListener(null), are dropped.
            if(mListener != null)
                mListener.matchScanResultsToDb(mContext, result.getDevice(), result.getRssi(), scanRecord);

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                String deviceString = sr.toString();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Timber.e("Error Code: %s", errorCode);
        }
    };

    public BLEScannerNew(Context context) {
        mContext = context;
    }

    private BluetoothLeScanner getLeScanner() {
        if (mLeScanner == null) {
            mLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
            // The settings builder is created together with the scanner, so settings stays null
            // until this method has run once.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }

        return mLeScanner;
    }

    @Override
    public  BluetoothAdapter getBluetoothAdapter() {
        // The adapter stays null when there is no Bluetooth system service, so startScan and
        // stopScan check for null before using it.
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
    @SuppressLint("MissingPermission")
    public void startScan() {
        // With no adapter, or with Bluetooth off, nothing happens and filters keep their previous
        // content.
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {

            try {
                if(Utils.isBluetoothScanExternally(mContext)) {
                    Timber.i("Starting scan with filter");
                    filters.clear();
                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("9c23af10-0000-1000-8000-00805f9b1200")).build());
                } else {
                    Timber.i("Starting unfiltered scan");
                    filters.clear();
                }

                // Java evaluates getLeScanner() before the arguments, so settings is already
                // created when settings.build() runs.
                getLeScanner().startScan(filters, settings.build(), mScanCallback);
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mContext).getString("userId"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void stopScan() {
        try {
            // When Bluetooth is off, no stop request is sent.
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                getLeScanner().stopScan(mScanCallback);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mContext).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);

            String userId = Preferences.from(mContext).getString("userId");
            FirebaseCrashlytics.getInstance().log("Failed to stop Bluetooth scan on user " + userId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean isFilteredScanning() {
        return !filters.isEmpty();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
