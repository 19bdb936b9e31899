package com.dormetor.app.webRtcLib;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import androidx.core.content.ContextCompat;

import com.dormetor.app.MainApplication;

/**
 * Audio of the current call: output route, microphone mute, Bluetooth headset events and the
 * short tones of the call screen. The route goes through the call's Telecom connection when there
 * is one (set by create), otherwise through AudioManager.
 */
public class AppRTCAudioManager {
    private static final int BUSY_TONE_MS = 3000;

    private static Connection sConnection;
    private static AppRTCAudioManager sInstance;

    private final Connection mConnection;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ToneGenerator mToneGenerator;
    private BroadcastReceiver mBluetoothReceiver;
    private int mSavedAudioMode = AudioManager.MODE_INVALID;

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    private AppRTCAudioManager(Connection connection) {
        mConnection = connection;
        mContext = MainApplication.applicationContext;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Binds the audio of the next call screen to this Telecom connection.
     */
    public static void create(Connection connection) {
        sConnection = connection;
        sInstance = null;
    }

    /**
     * The shared instance; a new one after stop.
     */
    public static AppRTCAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppRTCAudioManager(sConnection);
        }
        return sInstance;
    }

    /**
     * Reports the Bluetooth headset as it is now, then its connection and SCO audio changes.
     */
    public void start(AppRTCBluetoothManager.BluetoothConnectionListener listener) {
        if (mConnection == null && mSavedAudioMode == AudioManager.MODE_INVALID) {
            mSavedAudioMode = mAudioManager.getMode();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        boolean headsetConnected = false;
        for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) headsetConnected = true;
        }
        // Reported from the main looper, as the headset profile's proxy reports it: the call
        // screen starts this before its views are bound.
        boolean connected = headsetConnected;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) listener.onHeadsetConnected();
            else listener.onHeadsetDisconnected();
        });

        if (mBluetoothReceiver != null) mContext.unregisterReceiver(mBluetoothReceiver);
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_CONNECTED) listener.onHeadsetConnected();
                    else if (state == BluetoothProfile.STATE_DISCONNECTED) listener.onHeadsetDisconnected();
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) listener.onHeadsetScoOn();
                    else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) listener.onHeadsetScoOff();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        ContextCompat.registerReceiver(mContext, mBluetoothReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Ends the headset reports, releases the tones and gives the audio mode back; the next
     * getInstance makes a new manager.
     */
    public void stop() {
        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        if (mSavedAudioMode != AudioManager.MODE_INVALID) {
            mAudioManager.setMode(mSavedAudioMode);
            mSavedAudioMode = AudioManager.MODE_INVALID;
        }
        if (sInstance == this) sInstance = null;
    }

    public void startRelaySound() {
        toneGenerator().startTone(ToneGenerator.TONE_PROP_ACK, 300);
    }

    public void startClickSound() {
        toneGenerator().startTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }

    /**
     * Plays the busy tone, then runs onDone on the main thread.
     */
    public void playBusyTone(Runnable onDone) {
        toneGenerator().startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS);
        mHandler.postDelayed(onDone, BUSY_TONE_MS);
    }

    public void setMicrophoneMute(boolean mute) {
        mAudioManager.setMicrophoneMute(mute);
    }

    /**
     * Routes the call audio to the device; NONE changes nothing.
     */
    public void setAudioDeviceInternal(AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                setRoute(CallAudioState.ROUTE_SPEAKER);
                break;
            case WIRED_HEADSET:
                setRoute(CallAudioState.ROUTE_WIRED_HEADSET);
                break;
            case EARPIECE:
                setRoute(CallAudioState.ROUTE_EARPIECE);
                break;
            case BLUETOOTH:
                setRoute(CallAudioState.ROUTE_BLUETOOTH);
                break;
            default:
                break;
        }
    }

    private void setRoute(int route) {
        if (mConnection != null) {
            mConnection.setAudioRoute(route);
            return;
        }
        mAudioManager.setSpeakerphoneOn(route == CallAudioState.ROUTE_SPEAKER);
        if (route == CallAudioState.ROUTE_BLUETOOTH) mAudioManager.startBluetoothSco();
        else mAudioManager.stopBluetoothSco();
    }

    private ToneGenerator toneGenerator() {
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        return mToneGenerator;
    }
}
