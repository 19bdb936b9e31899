/*
 * Bridges a BLEManager scan result back to the car screen: the screen, device and serial are
 * captured when the scan starts, and when it finishes they are passed with the found flag to
 * PalCarScreen.open4gDeviceIfNeeded.
 */
package com.dormetor.app.services;

import com.dormetor.app.utils.BLEManager;
import com.dormetor.shared.data.types.Device;

public final class BluetoothScanCallback implements BLEManager.BluetoothScanner {
    public final Device device;
    public final String serial;
    public final PalCarScreen screen;

    public BluetoothScanCallback(PalCarScreen screen, String serial, Device device) {
        this.screen = screen;
        this.device = device;
        this.serial = serial;
    }

    @Override
    public final void onBluetoothScanDone(boolean foundSerial) {
        PalCarScreen.open4gDeviceIfNeeded(this.screen, this.device, this.serial, foundSerial);
    }
}
