package com.dormetor.app.webRtcLib;

/**
 * Bluetooth headset events of a call (reported by AppRTCAudioManager).
 */
public class AppRTCBluetoothManager {
    public interface BluetoothConnectionListener {
        void onHeadsetConnected();

        void onHeadsetDisconnected();

        void onHeadsetScoOff();

        void onHeadsetScoOn();
    }
}
