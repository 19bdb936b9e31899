/*
 * Routes a finished Bluetooth scan result by kind. Kind 0 passes the flag to
 * PalWidget$2.handleScanResult, and any other kind passes it to PalWidget.ignoreBooleanResult.
 */
package com.dormetor.app.widget;

import com.dormetor.app.utils.BLEManager;

public final class BluetoothScanCallback implements BLEManager.BluetoothScanner {
    public final int kind;

    public BluetoothScanCallback(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void onBluetoothScanDone(final boolean b) {
        switch (this.kind) {
            case 0:
                PalWidget$2.handleScanResult(b);
                break;
            default:
                PalWidget.ignoreBooleanResult(b);
                break;
        }
    }
}
