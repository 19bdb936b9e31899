/*
 * Contract shared by BLEScannerNew and BLEScannerOld: start and stop a Bluetooth LE scan, report
 * whether it is filtered, and hand each result to a registered Listener with its device, RSSI and
 * raw advertising bytes.
 */
package com.dormetor.app.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public interface BLEScanner {

    interface Listener {

        void matchScanResultsToDb(Context context, BluetoothDevice device, int rssi, byte[] scanRecord);

        void matchScanResultsToDb(Context context, BluetoothDevice device, int rssi, int txPower, byte[] scanRecord);
    }

    BluetoothAdapter getBluetoothAdapter();
    void startScan();
    void stopScan();
    boolean isFilteredScanning();
    void setListener(Listener listener);
}
