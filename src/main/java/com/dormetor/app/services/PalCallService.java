/*
 * Runs one self-managed Telecom video call whose signaling goes over MQTT. Intents reach
 * onStartCommand and are chosen by action: incoming and outgoing actions register a self-managed
 * phone account and ask Telecom to add or place a call, and Telecom then calls back
 * onCreate*Connection, which builds the PalConnection kept in palConnection. A 20 s
 * timeoutRunnable ends the call unless a CONNECTED action cancels it first. Stop, decline and
 * hang-up actions send an MQTT message and then run stopServiceOperation. That method clears the
 * call notification, unregisters the account, broadcasts an endCall state, disconnects the
 * connection, updates presence and stops the service.
 */
package com.dormetor.app.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.utils.XiaomiUtils;
import com.dormetor.app.webRtcLib.AppRTCAudioManager;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PalCallService extends ConnectionService {

    public static final String STOP_SERVICE = "stopCallService";
    public static final String STOP_SERVICE_WITH_MESSAGE = "stopCallWithMessageService";
    public static final String STOP_SERVICE_GROUP = "stopCallServiceGroup";
    public static final String INCOMING_CALL_SERVICE = "incomingCallService";
    public static final String OUTGOING_CALL_SERVICE = "outgoingCallService";
    public static final String ANSWERED_CALL_SERVICE = "answeredCallService";
    public static final String CONNECTED_CALL_SERVICE = "connectedCallService";
    public static final String DECLINE_CALL_SERVICE = "declineCallService";
    /**
     * The one live connection, replaced each time Telecom asks for a new connection; read by the
     * notification, routing and stop paths, which do nothing with it while it is null.
     */
    private PalConnection palConnection;
    /**
     * Pending 20 s call timeout posted through Utils.runOnUIThreadDelayed; cancelled and nulled on
     * CONNECTED, in stopServiceOperation and in onDestroy so it cannot fire after the call has
     * ended.
     */
    private Runnable timeoutRunnable;
    private AudioManager audioManager;
    private PowerManager.WakeLock cpuWakelock;
    /**
     * Pending 2 s step that moves an outgoing connection to DIALING; the CONNECTED action cancels
     * it.
     */
    private Runnable delayedStartOutgoingCall;
    /**
     * Static so the account registered by the last acknowledge call can be unregistered later by
     * stopServiceOperation.
     */
    private static PhoneAccount sPhoneAccount;
    private TranslationManager mTranslationManager;
    /**
     * True only while the connection is ACTIVE; onDestroy marks the connection disconnected only
     * when this is set.
     */
    private boolean mIsConnected;
    /**
     * Reloaded from each start intent's "message" extra, with null turned into empty; the endCall
     * broadcast carries it only when it is not empty.
     */
    private String mMessage = "";
    /**
     * Read in getConnectionAndStartCall to decide whether to schedule the delayed dialing step.
     */
    private boolean isOutgoing = false;
    private int previousAudioOutput = -1;
    public static final int AUDIO_ROUTE_EARPIECE = 0;
    public static final int AUDIO_ROUTE_SPEAKER = 1;
    public static final int AUDIO_ROUTE_BLUETOOTH = 2;
    private int audioRouteToSet = AUDIO_ROUTE_BLUETOOTH;
    /**
     * Main-looper handler that stopServiceOperation uses to defer teardown to a later message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Obtained in onCreate from TELECOM_SERVICE and used for account registration and call
     * placement.
     */
    private TelecomManager sTelephonyManager;
    private boolean needSwitchToBluetoothAfterScoActivates;
    private boolean bluetoothScoActive;
    private boolean bluetoothScoConnecting;
    private boolean isBtHeadsetConnected;
    private boolean isHeadsetPlugged;
    private boolean speakerphoneStateToSet;


    /**
     * Returns true only when Telecom was asked to add the incoming call; on false, onStartCommand
     * stops the service with BUSY. On MIUI, when the XiaomiUtils custom permission check fails and
     * the keyguard is locked, the service stops itself at once. When another call is in progress
     * or Telecom refuses, a "busy" reply goes to the caller and a missed-call notification
     * follows.
     */
    private boolean acknowledgeIncomingCall(Intent intent) {
        if (XiaomiUtils.isMIUI()) {
            if (!XiaomiUtils.isCustomPermissionGranted(10020)) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    stopSelf();

                    return false;
                }
            }
        }
        // Without extras there is no caller id to build an account from, so the call is not
        // acknowledged.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Works on a deep copy, so the extras handed to Telecom do not share nested bundles
            // with the start intent.
            Bundle bundle = extras.deepCopy();
            String from = bundle.getString("from", "");
            String to = bundle.getString("to", "");
            String type = bundle.getString("type", "");
            // The account handle id is the caller's "from" value, so each distinct caller gets its
            // own self-managed account.
            PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(getApplicationContext(), PalCallService.class),
                    from);
            PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, from).setCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING | PhoneAccount.CAPABILITY_SELF_MANAGED);
            PhoneAccount sPhoneAccount = builder.build();
            PalCallService.sPhoneAccount = sPhoneAccount;
            if (sTelephonyManager != null) {
                sTelephonyManager.registerPhoneAccount(sPhoneAccount);
            }

            // The original extras are nested under EXTRA_INCOMING_CALL_EXTRAS;
            // createIncomingCallNotification looks for a nested bundle under that same key in the
            // connection's extras.
            Bundle newBundle = new Bundle();
            Uri generatedUri = Uri.fromParts(PhoneAccount.SCHEME_TEL, bundle.getString("to"), null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                newBundle.putBoolean("android.telecom.extra.ALWAYS_USE_VOIP_AUDIO_MODE", true);
            }
            newBundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, generatedUri);
            newBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            newBundle.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, bundle);
            // Normally the call is added only if Telecom permits it and no call is ongoing. If
            // those checks throw SecurityException, the catch retries with the permission check
            // alone and skips the in-call test.
            try {
                if (sTelephonyManager.isIncomingCallPermitted(phoneAccountHandle) && !sTelephonyManager.isInCall()) {
                    sTelephonyManager.addNewIncomingCall(phoneAccountHandle, newBundle);
                    return true;
                } else {
                    // The missed-call notification is posted only after the busy send reports
                    // back, and sendInCallMessage skips it for "call_group" calls.
                    sendInCallMessage(from, to, type, () -> presentMissedCallFromIntent(this, intent));
                }
            } catch (SecurityException e) {
                // When the call is added here, the method returns true.
                if (sTelephonyManager.isIncomingCallPermitted(phoneAccountHandle)) {
                    sTelephonyManager.addNewIncomingCall(phoneAccountHandle, newBundle);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers an account keyed by "vpDeviceId" and asks Telecom to place a call to the "from"
     * address. The call starts on speakerphone with receive-only video, and the original extras
     * are nested under EXTRA_OUTGOING_CALL_EXTRAS. Returns false when extras are missing, when
     * placing is not permitted or when a call is already ongoing.
     */
    private boolean acknowledgeOutgoingCall( Intent intent) {

        if (intent.getExtras() != null) {
            Intent incomingCallIntent = intent;

            Bundle bundle = incomingCallIntent.getExtras();
            String vpDeviceId = bundle.getString("vpDeviceId", "");
            String from = bundle.getString("from", "");
            PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(getApplicationContext(), PalCallService.class),
                    vpDeviceId);
            PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, vpDeviceId).setCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING | PhoneAccount.CAPABILITY_SELF_MANAGED);
            PhoneAccount sPhoneAccount = builder.build();
            PalCallService.sPhoneAccount = sPhoneAccount;
            if (sTelephonyManager != null) {
                sTelephonyManager.registerPhoneAccount(sPhoneAccount);
            }

            Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, from, null);
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_RX_ENABLED);
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, bundle);

            // Telecom answers placeCall through onCreateOutgoingConnection or
            // onCreateOutgoingConnectionFailed.
            if (sTelephonyManager.isOutgoingCallPermitted(phoneAccountHandle) && !sTelephonyManager.isInCall()) {
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
                sTelephonyManager.placeCall(uri, extras);
                return true;
            }
        }
        return false;
    }
    /**
     * Static entry used by the lambda that getConnectionAndStartCall schedules 2 s after creating
     * an outgoing connection.
     */
    public static void startDelayedOutgoingCall(PalCallService palService, Bundle bundle) {
        palService.startDelayedOutgoingCallBody(bundle);
    }

    /**
     * Clears the field before dialing, so a later CONNECTED cancel finds no pending step.
     */
    private void startDelayedOutgoingCallBody(Bundle bundle) {
        delayedStartOutgoingCall = null;
        startOutgoingCall(bundle);
    }

    /**
     * Runs when the 20 s incoming-call timeout expires; the message set here reaches the UI in the
     * endCall broadcast.
     */
    public static void onReceiveTimeout(PalCallService palService) {
        palService.onReceiveTimeoutBody();
    }

    private void onReceiveTimeoutBody() {
        Timber.i("INCOMING_CALL_SERVICE VP_CALL_RECEIVE_TIMEOUT Occurred");
        mMessage = "Unable to start call, try again";
        stopServiceOperation(DisconnectCause.CANCELED);
    }

    /**
     * Run after a decline's reject message has been handled; ends the connection with
     * DisconnectCause.REJECTED.
     */
    public static void stopServiceWithReasonSix(PalCallService palService) {
        palService.stopServiceWithReasonSixBody();
    }

    private void stopServiceWithReasonSixBody() {
        stopServiceOperation(DisconnectCause.REJECTED);
    }

    /**
     * Runs when the 20 s outgoing-call timeout expires without a CONNECTED action; same message
     * and cause as the incoming timeout.
     */
    public static void failUnableToStartCall(PalCallService palService) {
        palService.failUnableToStartCallBody();
    }

    private void failUnableToStartCallBody() {
        mMessage = "Unable to start call, try again";
        stopServiceOperation(DisconnectCause.CANCELED);
    }
    /**
     * Sends requestType with json to "to" through the PalMqttSignaling instance and runs callback
     * after either success or failure; a JSONException is rethrown unchecked.
     */
    public static void sendEndCallMessageWithRetry(
            PalCallService palService,
            String requestType,
            JSONObject json,
            String to,
            Runnable callback
    ) {
        palService.sendEndCallMessageBody(requestType, json, to, callback);
    }

    private void sendEndCallMessageBody(String requestType, JSONObject json, String to, Runnable callback) {
        try {
            PalMqttSignaling.getInstance().sendMessage(
                    null,
                    requestType,
                    json,
                    to,
                    new PalMqttSignaling.IResult() {
                        @Override
                        public void onSuccess() {
                            if (callback != null) callback.run();
                        }

                        @Override
                        public void onFailed() {
                            if (callback != null) callback.run();
                        }
                    }
            );
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Result sink for the presence update in stopServiceOperation, whose outcome is not acted on.
     */
    public static void onNoOpResult(boolean success) {
        onNoOpResultBody(success);
    }

    private static void onNoOpResultBody(boolean success) {
        // intentionally no-op
    }

    /**
     * Callback target for a busy reply sent while acknowledging an incoming call.
     */
    public static void presentMissedCallFromIntent(PalCallService palService, Intent intent) {
        palService.presentMissedCallFromIntentBody(intent);
    }

    private void presentMissedCallFromIntentBody(Intent intent) {
        presentMissedCallNotification(intent);
    }

    /**
     * The title is the display name of the first stored device matching the "vpName" serial, or
     * the "missed_call" translation when none is found. The text is the "call_answered"
     * translation followed by "fromName". Tag and id match the missed-call notification, so each
     * replaces the other.
     */
    private void presentCallAnsweredNotification(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int notificationId = 38;
        String name = "";
        String deviceId = intent.getStringExtra("vpName");
        List<DormeTorDevice> vpDevices = DataBaseManager.getInstance().getDeviceBySerial(deviceId);

        // An empty lookup leaves name empty, which selects the fallback title below.
        if (!vpDevices.isEmpty())
            name = vpDevices.get(0).getDisplayName();


        String messageBody = mTranslationManager.getTranslationString("call_answered") + " " + intent.getStringExtra("fromName");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "110")
                .setSmallIcon(R.drawable.ic_baseline_call_made_24)
                .setAutoCancel(true)
                .setContentTitle(name.isEmpty() ? mTranslationManager.getTranslationString("missed_call") : name)
                .setContentText(messageBody)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
        String channelId = "113";
        // Channels exist only from API 26; there the builder's "110" channel is replaced by "113".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Missed call channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        String TAG = "callMissedCallNotification";
        notificationManager.notify(TAG, notificationId, builder.build());
    }

    /**
     * The title comes from the intent's "name" extra, or is empty when it is absent; it shares tag
     * "callMissedCallNotification" and id 38 with the answered notification.
     */
    private void presentMissedCallNotification(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        String name = intent.getStringExtra("name");
        if (name == null)
            name = "";
        builder = new NotificationCompat.Builder(getApplicationContext(), "110")
                .setSmallIcon(R.drawable.ic_notification_pal_logo)
                .setContentTitle(name)
                .setContentText(mTranslationManager.getTranslationString("missed_call"))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
        String channelId = "113";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Missed call channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        String TAG = "callMissedCallNotification";
        int notificationId = 38;
        notificationManager.notify(TAG, notificationId, builder.build());
    }
    /**
     * Moves the current connection to DIALING; does nothing when there is no connection.
     */
    private void startOutgoingCall(Bundle extraBundle) {
        if (palConnection != null)
            palConnection.setDialing();
    }

    /**
     * Cancels every notification of the app, then posts the ongoing-call notification under the
     * incoming-call tag and id 37, so stopServiceOperation's cancel also removes it. Tapping it
     * reopens RtcActivity with the call bundle. The "Hang up" action starts this service with
     * STOP_SERVICE_WITH_MESSAGE and reason LOCAL.
     */
    private void presentOngoingCallNotification(Bundle data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "110")
                .setSmallIcon(R.drawable.ic_baseline_phone_24)
                .setAutoCancel(false)
                .setContentTitle(data.getString("name", data.getString("from", "")))
                .setContentText("Ongoing video call")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setColorized(true)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("110", "VP channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("110");
        }
        // REORDER_TO_FRONT brings an existing RtcActivity forward instead of stacking a new one.
        Intent notificationIntent = new Intent(this, RtcActivity.class);
        notificationIntent.putExtra("outgoingCallBundle", data);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        notificationIntent.setClass(this, RtcActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        builder.setContentIntent(pendingIntent);

        // Carries only the fields that sendEndCallMqttMessage reads.
        Intent pendingIntentWithIntent = new Intent(this, PalCallService.class);
        pendingIntentWithIntent.putExtra("reason", DisconnectCause.LOCAL);

        Bundle newBundle = new Bundle();

        // From and to are swapped, so the end_call message is addressed to the other party and
        // names this side as sender.
        newBundle.putString("from", data.getString("to", ""));
        newBundle.putString("to", data.getString("from", ""));
        newBundle.putString("callGroup", data.getString("callGroup", ""));
        newBundle.putInt("callOrder", data.getInt("callOrder", 0));

        pendingIntentWithIntent.putExtras(newBundle);

        pendingIntentWithIntent.setAction(STOP_SERVICE_WITH_MESSAGE);

        PendingIntent pendingIntentWithServiceAction = null;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
        // the new extras.
        int newRequestCode = new Random().nextInt(543254);
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentWithServiceAction = PendingIntent.getService(this, newRequestCode, pendingIntentWithIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentWithServiceAction = PendingIntent.getService(this, newRequestCode, pendingIntentWithIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        builder.addAction(R.drawable.ic_baseline_call_end_24, "Hang up", pendingIntentWithServiceAction);

        notificationManager.notify("callIncomingNotification", 37, builder.build());
    }

    /**
     * Sends "reject" to the "to" extra, with from, callOrder and callGroup; DeclineResultCallback
     * runs runnable after the send, on success or failure. With no extras or no signaling instance
     * nothing is sent and runnable never runs.
     */
    private void sendDeclineMqttMessage(Intent intent, Runnable runnable) {
        Bundle newBundle = intent.getExtras();
        if (newBundle != null) {
            String to = newBundle.getString("to", "");
            String from = newBundle.getString("from", "");
            int callOrder = newBundle.getInt("callOrder", 0);
            String callGroup = newBundle.getString("callGroup", "");
            try {
                JSONObject jObj = new JSONObject();
                if (from != null)
                    jObj.put("from", from);
                jObj.put("callOrder", callOrder);
                jObj.put("callGroup", callGroup);
                PalMqttSignaling instance = PalMqttSignaling.getInstance();

                if (instance != null)
                    instance.sendMessage(null, "reject", jObj, to, new DeclineResultCallback(this, instance, runnable));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sends "end_call" with the same fields plus reasonCode, and runs runnable after either
     * outcome. If getInstance throws ExceptionInInitializerError, the signaling is marked not
     * initiated and MQTT is set up again for the stored "userId", with the message, target and
     * callback handed to EndCallRunnable.
     */
    private void sendEndCallMqttMessage(Intent intent, int reasonCode, Runnable runnable) {
        Bundle newBundle = intent.getExtras();
        if (newBundle != null) {
            String to = newBundle.getString("to", "");
            String from = newBundle.getString("from", "");
            int callOrder = newBundle.getInt("callOrder", 0);
            String callGroup = newBundle.getString("callGroup", "");
            try {
                JSONObject jObj = new JSONObject();
                if (from != null)
                    jObj.put("from", from);
                jObj.put("callOrder", callOrder);
                jObj.put("callGroup", callGroup);
                jObj.put("reason", reasonCode);
                try {
                    PalMqttSignaling instance = PalMqttSignaling.getInstance();
                    if (instance != null)
                        instance.sendMessage(null, "end_call", jObj, to, new PalMqttSignaling.IResult() {
                            @Override
                            public void onSuccess() {
                                if (runnable != null)
                                    runnable.run();
                            }

                            @Override
                            public void onFailed() {
                                if (runnable != null)
                                    runnable.run();
                            }
                        });
                } catch (ExceptionInInitializerError e) {
                    PalMqttSignaling.setIsInitiated(false);
                    Utils.initMqtt(Preferences.from(this).getString("userId"), getApplicationContext(), new EndCallRunnable(this, jObj, to, runnable));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sends "busy" with from and type to "to". The callback is skipped when type is "call_group",
     * so no missed-call notification follows a busy group call.
     */
    private void sendInCallMessage(String from, String to, String type, Runnable callback) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("from", from);
            jObj.put("type", type);
            PalMqttSignaling instance = PalMqttSignaling.getInstance();
            if (instance != null)
                instance.sendMessage(null, "busy", jObj, to, new PalMqttSignaling.IResult() {
                    @Override
                    public void onSuccess() {
                        if (callback != null && !type.equals("call_group")) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (callback != null && !type.equals("call_group")) {
                            callback.run();
                        }
                    }
                });
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Ends the call in a fixed order: clear the call notification, unregister the account,
     * broadcast endCall (except for ANSWERED_ELSEWHERE), and cancel the timeout. Then, on a later
     * main-thread message, disconnect and destroy the connection, publish presence, and stop the
     * service.
     */
    private void stopServiceOperation(int reason) {
        Timber.i("stopServiceOperation with reason %s", reason);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Tag and id 37 are shared by the incoming and the ongoing notification, so this one call
        // removes whichever is showing.
        notificationManager.cancel("callIncomingNotification", 37);
        if (sTelephonyManager != null && sPhoneAccount != null)
            sTelephonyManager.unregisterPhoneAccount(sPhoneAccount.getAccountHandle());
        // A call answered on another device ends without the endCall broadcast.
        if (reason != DisconnectCause.ANSWERED_ELSEWHERE) {
            Intent mIntent = new Intent("com.dormetor.app.rtcState");
            if (!mMessage.isEmpty())
                mIntent.putExtra("message", mMessage);

            mIntent.putExtra("type", "endCall");
            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
        }

        if (timeoutRunnable != null) {
            Utils.cancelRunOnUIThread(timeoutRunnable);
            timeoutRunnable = null;
        }

        // The zero delay still defers teardown until after the current main-thread message, so it
        // runs after the broadcast above has been sent.
        mHandler.postDelayed(() -> {

            if (palConnection != null) {
                DisconnectCause disconnectCause = new DisconnectCause(reason);
                Timber.i("Setting Connection to Disconnected with cause: %s", disconnectCause.toString());
                palConnection.setDisconnected(disconnectCause);
                palConnection.destroy();
            }
            // Presence becomes "online" only when the app is both opened and in the foreground;
            // otherwise it becomes "offline".
            boolean isAppOpen = MainApplication.isAppOpened() && MainApplication.isAppInForeground();
            try {
                PalMqttSignaling instance = PalMqttSignaling.getInstance();
                if (instance != null) {
                    instance.setState(isAppOpen ? "online" : "offline", isSuccess -> onNoOpResult(isSuccess));
                }
            } catch (ExceptionInInitializerError e) {
                Timber.i(e);
            }
            stopForeground(true);
            stopSelf();
        }, 0);
    }

    /**
     * Maps a CallAudioState route to an AudioDeviceInfo type for API 31 routing. Routes without a
     * case, such as ROUTE_WIRED_OR_EARPIECE, fall back to the built-in speaker.
     */
    private int callAudioStateToAudioDeviceInfoType(int audioRoute) {
        switch (audioRoute){
            case CallAudioState.ROUTE_EARPIECE:
                return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            case CallAudioState.ROUTE_SPEAKER:
                return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            case CallAudioState.ROUTE_BLUETOOTH:
                return AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            case CallAudioState.ROUTE_WIRED_HEADSET:
                return AudioDeviceInfo.TYPE_WIRED_HEADSET;
            default:
                return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
    }

    /**
     * Picks the first available communication device whose type equals the requested one, and
     * accepts a USB headset when a wired headset is asked for. When none matches, the current
     * communication device is left unchanged.
     */
    private void setAudioRouteApi31(int type) {
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            int audioDeviceType = audioDeviceInfo.getType();
        }
        AudioDeviceInfo mDeviceToSet = null;
        for (AudioDeviceInfo device:devices) {
            if(device.getType() == type || (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET && type == AudioDeviceInfo.TYPE_WIRED_HEADSET)){
                mDeviceToSet = device;
                int audioDevice = mDeviceToSet.getType();
                break;
            }
        }
        // Select the desired communication device.
        if (mDeviceToSet != null) {
            audioManager.setCommunicationDevice(mDeviceToSet);
        }
    }

    /**
     * From API 31 routing goes through AudioManager's communication device; below that it goes
     * through the Connection's setAudioRoute and needs a live palConnection.
     */
    public void setAudioRoute(int audioRoute) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setAudioRouteApi31(callAudioStateToAudioDeviceInfoType(audioRoute));
        } else {
            if (palConnection != null) {
                String strCallAudio = CallAudioState.audioRouteToString(audioRoute);
                String strAudioMode = Utils.audioModeToString(audioManager.getMode());
                palConnection.setAudioRoute(audioRoute);

                if (palConnection.getCallAudioState() != null) {
                    String strCallAudioState = CallAudioState.audioRouteToString(palConnection.getCallAudioState().getRoute());
                    String strAudioModeState = Utils.audioModeToString(audioManager.getMode());
                }
            }
        }
    }

    /**
     * Fetches the services later methods depend on: audio, translation and Telecom managers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock with a 2 * 60 * 1000 = 120000 ms timeout, so it releases itself
            // after two minutes; any failure while taking it is ignored.
            cpuWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dormetor:vp");
            cpuWakelock.acquire(2 * 60 * 1000L);
        } catch (Exception e) {

        }

        mTranslationManager = TranslationManager.getInstance(getApplicationContext());
        sTelephonyManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

    }

    /**
     * Dispatches on the intent action. A null intent, or one without an action, stops the service
     * with CANCELED. START_NOT_STICKY keeps the system from restarting the service with a null
     * intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            // Read before dispatch, so every action's stop path uses this intent's message rather
            // than an earlier one.
            mMessage = intent.getStringExtra("message");
            if (mMessage == null)
                mMessage = "";
            String action = intent.getAction();
            switch (action) {
                // The call is up: stop the 20 s timeout, drop the pending dialing step and mark
                // the connection ACTIVE.
                case CONNECTED_CALL_SERVICE:
                    Timber.i(CONNECTED_CALL_SERVICE);
                    if (timeoutRunnable != null) {
                        Utils.cancelRunOnUIThread(timeoutRunnable);
                        timeoutRunnable = null;
                    }
                    // A call connected within 2 s is not put back to dialing by the pending dialing step.
                    Utils.cancelRunOnUIThread(delayedStartOutgoingCall);
                    if (palConnection != null)
                        palConnection.setActive();
                    break;
                case INCOMING_CALL_SERVICE:
                    Timber.i(INCOMING_CALL_SERVICE);
                    if (acknowledgeIncomingCall(intent)) {
                        // Telecom accepted the call; if no CONNECTED action arrives within 20000
                        // ms, onReceiveTimeout ends it.
                        timeoutRunnable = () -> onReceiveTimeout(this);
                        Utils.runOnUIThreadDelayed(timeoutRunnable, 20000);
                    } else {
                        stopServiceOperation(DisconnectCause.BUSY);
                    }
                    break;
                case OUTGOING_CALL_SERVICE:
                    Timber.i(OUTGOING_CALL_SERVICE);
                    // Set before placing the call, so getConnectionAndStartCall schedules the
                    // dialing step when Telecom creates the connection.
                    isOutgoing = true;
                        if (acknowledgeOutgoingCall(intent)) {
                            timeoutRunnable = () -> failUnableToStartCall(this);
                            Utils.runOnUIThreadDelayed(timeoutRunnable, 20000);
                        } else {
                            stopServiceOperation(DisconnectCause.BUSY);
                        }
                    break;
                // The UI reports the call as answered; only the ongoing-call notification is
                // posted here.
                case ANSWERED_CALL_SERVICE:
                    Timber.i(ANSWERED_CALL_SERVICE);
                    presentOngoingCallNotification(intent.getExtras());
                    break;
                case STOP_SERVICE:
                    Timber.i(STOP_SERVICE);
                    stopServiceOperation(intent.getIntExtra("reason", DisconnectCause.CANCELED));
                    break;
                // Reason defaults to LOCAL; the service stops only after the end_call send reports
                // back.
                case STOP_SERVICE_WITH_MESSAGE:{
                    Timber.i(STOP_SERVICE_WITH_MESSAGE);
                    int reason = intent.getIntExtra("reason", DisconnectCause.LOCAL);
                    sendEndCallMqttMessage(intent, reason, () -> stopServiceOperation(reason));
                    break;
                }
                // Another member of the call group answered; the answered notification is shown
                // before the call ends.
                case STOP_SERVICE_GROUP:
                    Timber.i(STOP_SERVICE_GROUP);
                    presentCallAnsweredNotification(intent);
                    stopServiceOperation(intent.getIntExtra("reason", DisconnectCause.CANCELED));
                    break;
                // Decline from the notification action; the reject message goes out first, then
                // the connection ends as REJECTED.
                case DECLINE_CALL_SERVICE:
                    Timber.i(DECLINE_CALL_SERVICE);
                    sendDeclineMqttMessage(intent, () -> stopServiceWithReasonSix(this));
                    break;
            }
        } else {
            stopServiceOperation(DisconnectCause.CANCELED);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs when Telecom could not create the incoming or outgoing connection.
     */
    public void callFailedFromConnectionService() {
        stopServiceOperation(DisconnectCause.ERROR);
    }

    /**
     * Replaces palConnection with a new connection in the INITIALIZING state. For outgoing calls
     * it schedules the move to DIALING 2000 ms later, which a CONNECTED action within that time
     * cancels.
     */
    public PalConnection getConnectionAndStartCall(Bundle bundle) {
        palConnection = new PalConnection(MainApplication.applicationContext, bundle);
        palConnection.setInitializing();
        if (isOutgoing) {
            delayedStartOutgoingCall = () -> startDelayedOutgoingCall(this, bundle);
            Utils.runOnUIThreadDelayed(delayedStartOutgoingCall, 2000);
        }

        return palConnection;
    }

    /**
     * Telecom calls this after addNewIncomingCall succeeds; the request extras become the
     * connection's bundle.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccountHandle, ConnectionRequest request) {
        super.onCreateIncomingConnection(connectionManagerPhoneAccountHandle, request);
        return getConnectionAndStartCall(request.getExtras());
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccountHandle, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccountHandle, request);
        callFailedFromConnectionService();
    }

    /**
     * Marks the call outgoing, opens RtcActivity in a new task with the call details, and returns
     * the new connection. The device is the first stored entry for "vpDeviceId", so at least one
     * stored device must match that serial, or get(0) throws.
     */
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        super.onCreateOutgoingConnection(phoneAccountHandle, request);
        setOutgoing(true);
        Intent intent = new Intent(getApplicationContext(), RtcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = request.getExtras();
        if (extras != null) {
            String vpDeviceId = extras.getString("vpDeviceId");
            DataBaseManager instance = DataBaseManager.getInstance();
            Device device = instance.convertDormeTorDeviceToDevice(instance.getDeviceBySerial(vpDeviceId).get(0));
            intent.putExtra("vpDevice", device);
            intent.putExtra("to", extras.getString("to"));
            intent.putExtra("type", extras.getString("type"));
            intent.putExtra("skipIncomingCall", extras.getBoolean("skipIncomingCall"));
            intent.putExtra("outgoing", extras.getBoolean("outgoing"));
            intent.putExtra("from", extras.getString("from"));
            intent.putExtra("name", extras.getString("name"));
            getApplicationContext().startActivity(intent);
        }
        return getConnectionAndStartCall(request.getExtras());
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccountHandle, ConnectionRequest request) {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccountHandle, request);
        callFailedFromConnectionService();
    }

    /**
     * On API 33+ every self-managed account this app owns is unregistered, not just the last one.
     * The timeout is cancelled, and a connection that was ACTIVE is marked disconnected with OTHER
     * before it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sTelephonyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<PhoneAccountHandle> ownAccounts = sTelephonyManager.getOwnSelfManagedPhoneAccounts();
            if (ownAccounts != null && !ownAccounts.isEmpty()) {
                for (PhoneAccountHandle accountHandle : ownAccounts) {
                    sTelephonyManager.unregisterPhoneAccount(accountHandle);
                }
            }
        }
        if (timeoutRunnable != null) {
            Utils.cancelRunOnUIThread(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (palConnection != null) {
            Timber.i("Destroying palConnection");
            if (mIsConnected)
                palConnection.setDisconnected(new DisconnectCause(DisconnectCause.OTHER));
            palConnection.destroy();
        }
    }

    /**
     * A non-static inner class, so it reads and writes the service's palConnection, mIsConnected
     * and audioManager. It declares itself self-managed and in VoIP audio mode.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public class PalConnection extends Connection {
        private final Context mContext;
        private final Bundle mBundle;
        /**
         * Route to restore on disconnect. It is read in the constructor, before the service
         * assigns this object to palConnection, so it comes from the previous connection or
         * defaults to ROUTE_WIRED_OR_EARPIECE.
         */
        private final int mSavedAudioRoute;

        public PalConnection(Context context, Bundle bundle) {
            mContext = context;
            mBundle = bundle;
            Timber.i("PalCallConnection bundle %s", Utils.bundleToString(bundle));
            setConnectionProperties(PROPERTY_SELF_MANAGED);
            setAudioModeIsVoip(true);
            mSavedAudioRoute = getCurrentAudioRoute();
            AppRTCAudioManager.create(this);
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            String strState = state.toString();
            super.onCallAudioStateChanged(state);
        }

        @Override
        public void onDisconnect() {
            super.onDisconnect();
            Timber.i("[onDisconnect]");
        }

        @Override
        public void onAnswer() {
            super.onAnswer();
        }

        /**
         * Telecom asks a self-managed call to show its own incoming UI: the current connection is
         * set ringing and the incoming notification is posted with tag and id 37, unless it could
         * not be built.
         */
        @Override
        public void onShowIncomingCallUi() {
            if (palConnection != null)
                palConnection.setRinging();
            NotificationManager notificationManager = mContext
                    .getSystemService(NotificationManager.class);

            Notification notification = createIncomingCallNotification();
            if (notification != null) {
                notificationManager.notify("callIncomingNotification", 37, notification);
            }
        }

        /**
         * Turns an AudioDeviceInfo type into a call route; any other type, including the 0 used
         * when nothing was found, leaves the route unchanged.
         */
        private void audioRouteResolver(int audioDeviceType) {
            switch (audioDeviceType) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
                    break;
            }
        }

        /**
         * Limits the device search in onStateChanged to the four types audioRouteResolver can
         * route.
         */
        private boolean isResolvableType(int audioDeviceType) {
            switch (audioDeviceType) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Builds the incoming-call notification from the nested INCOMING_CALL_EXTRAS bundle and
         * returns null without it. The ringtone channel "110" plays with voice-communication
         * usage. The full-screen and content intent opens RtcActivity with skipIncomingCall false.
         * Answer opens it with true, and Decline starts this service with DECLINE_CALL_SERVICE.
         */
        private Notification createIncomingCallNotification() {

            Bundle bundle = mBundle.getBundle("android.telecom.extra.INCOMING_CALL_EXTRAS");
            if (bundle != null) {
                Bundle newBundle = bundle.deepCopy();
                // Sets Device's class loader so any Device parcelable in the extras can be
                // unparcelled.
                newBundle.setClassLoader(Device.class.getClassLoader());
                Timber.i("createIncomingCallNotification after deepCopy: %s", Utils.bundleToString(newBundle));
                String notificationChannelId = "110";
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, "VP channel", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build();
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), att);

                NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);

                Intent fullScreenIntent = new Intent(Intent.ACTION_VIEW, null);
                fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                fullScreenIntent.setClass(mContext, RtcActivity.class);
                Bundle fullScreenBundle = newBundle.deepCopy();
                Timber.i("createIncomingCallNotification fullScreenBundle: %s", Utils.bundleToString(fullScreenBundle));
                // The full-screen copy is taken before newBundle is changed below, so it alone
                // keeps skipIncomingCall false.
                fullScreenBundle.putBoolean("skipIncomingCall", false);
                fullScreenIntent.putExtras(fullScreenBundle);

                // Activity request code 1 and the ACTION_VIEW action keep this PendingIntent apart
                // from the answer one (code 0), since extras do not count when PendingIntents are
                // matched.
                PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(mContext, 1,
                        fullScreenIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


                Notification.Builder incomingCallNotificationBuilder = new Notification.Builder(mContext)
                        .setOngoing(true)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setContentIntent(fullScreenPendingIntent)
                        .setFullScreenIntent(fullScreenPendingIntent, true)
                        .setSmallIcon(R.drawable.ic_notification_pal_logo)
                        .setLargeIcon(Icon.createWithResource(mContext, R.mipmap.ic_launcher_palgate_foreground))
                        .setContentTitle(newBundle.getString("name", newBundle.getString("to")))
                        .setContentText("Incoming voice call");
                Intent answerIntent = new Intent(mContext, RtcActivity.class);
                // Answer and Decline both carry the bundle with skipIncomingCall true.
                newBundle.putBoolean("skipIncomingCall", true);
                answerIntent.putExtras(newBundle);

                PendingIntent answerPendingIntent = PendingIntent.getActivity(mContext, 0,
                        answerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                Intent declineCallIntent = new Intent(mContext, PalCallService.class);
                declineCallIntent.setAction(DECLINE_CALL_SERVICE);
                declineCallIntent.putExtras(newBundle);
                PendingIntent declineCallPendingIntent = PendingIntent.getService(mContext, 1,
                        declineCallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                Notification notification = incomingCallNotificationBuilder.setChannelId(notificationChannelId).addAction(new Notification.Action.Builder(
                                Icon.createWithResource(mContext,
                                        R.drawable.ic_baseline_phone_24
                                ), Utils.getNotificationActionText(mContext, "Answer", R.color.gate_green)
                                , answerPendingIntent).build())
                        .addAction(new Notification.Action.Builder(Icon.createWithResource(mContext,
                                        R.drawable.ic_baseline_block_24
                                ), Utils.getNotificationActionText(mContext, "Decline", R.color.gate_red_jelly)
                                , declineCallPendingIntent)
                                .build())
                        .build();
                // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or
                // opened; FLAG_ONGOING_EVENT keeps it from being swiped away.
                notification.flags = notification.flags | Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
                return notification;
            }
            return null;
        }

        /**
         * On ACTIVE it marks the call connected and routes audio to the highest-numbered routable
         * device type. The AudioDeviceInfo values are speaker 2, wired 3, Bluetooth SCO 7 and USB
         * headset 22. With a speaker and a Bluetooth SCO headset present, max is 7 and audio goes
         * to ROUTE_BLUETOOTH. On DISCONNECTED it clears the flag and restores the saved route.
         */
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            String stateString = Connection.stateToString(state);
            if (state != Connection.STATE_DISCONNECTED) {
                if (state == Connection.STATE_ACTIVE) {
                    mIsConnected = true;
                    // route audio by the highest available routable device type
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Stays 0 when no routable device is present, in which case
                        // audioRouteResolver changes nothing.
                        int deviceType = 0;
                        List<AudioDeviceInfo> availableDevices = audioManager.getAvailableCommunicationDevices();
                        for (AudioDeviceInfo device:availableDevices) {
                            if (isResolvableType(device.getType()))
                                deviceType = Math.max(deviceType, device.getType());
                        }
                        audioRouteResolver(deviceType);
                    } else {
                        // Before API 31 there is no communication-device list, so all output
                        // devices are searched instead.
                        AudioDeviceInfo[] audioDevices = ((AudioManager) getSystemService(AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                        int maxDeviceType = 0;
                        for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                            if (isResolvableType(audioDeviceInfo.getType()))
                                maxDeviceType = Math.max(maxDeviceType, audioDeviceInfo.getType());
                        }
                        audioRouteResolver(maxDeviceType);
                    }
                }
            } else {
                mIsConnected = false;
                setAudioRoute(mSavedAudioRoute);
            }
        }

        /**
         * Reads the service's current connection, not necessarily this one; it falls back to
         * ROUTE_WIRED_OR_EARPIECE when there is no connection or no audio state.
         */
        public int getCurrentAudioRoute(){
            if (palConnection != null && palConnection.getCallAudioState() != null) {
                return palConnection.getCallAudioState().getRoute();
            }
            return CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        }

    }

    /**
     * Set from onCreateOutgoingConnection, so getConnectionAndStartCall schedules dialing even if
     * the OUTGOING action did not set it.
     */
    public void setOutgoing(boolean outgoing) {
        isOutgoing = outgoing;
    }

}
