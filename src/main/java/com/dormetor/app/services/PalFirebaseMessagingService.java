/*
 * Turns Firebase push messages into either an incoming-call service start or a plain notification.
 * On Android N and later, data messages are call invitations: a fresh one initialises MQTT,
 * validateCall moves the MQTT state to "calling", and prepareIncomingCallService builds the
 * PalCallService intent. Version 2 messages also send "vp_status" to the calling device and start
 * the service only after confirmation through the FCM listener; older messages start it at once.
 * Notification-only messages become a local notification, and new FCM tokens are stored and
 * flagged as not uploaded.
 */
package com.dormetor.app.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dormetor.app.R;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PalFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so it is shared by all instances: set from the latest call message and read later by
     * onMqttConnected, which means a message arriving in between replaces it.
     */
    private static String sCallTimeStamp = "";
    /**
     * Serial of the calling device from the latest call; also the address of the vp_status
     * message.
     */
    private static String sVpId;

    /**
     * Set by onMqttConnected on Android O and later, and started by the FCM listener once the call
     * is confirmed.
     */
    private Intent mCurrentServiceIntent;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        // A message counts as version 2 only when its "v" entry is "2", compared
        // case-insensitively; a missing or null entry selects the older flow.
        boolean isV2 = data.containsKey("v") &&
                (data.get("v") != null) &&
                (data.get("v").equalsIgnoreCase("2"));

        // Check if message contains a data payload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && data.size() > 0) {

            sCallTimeStamp = data.get("timeStamp");
            // The timestamp is in milliseconds and a call is handled only while under 22 seconds
            // old: sent 10,000 ms ago passes, 25,000 ms ago is dropped. A non-numeric value makes
            // Long.parseLong throw NumberFormatException, which is not caught here.
            if (sCallTimeStamp != null
                    && System.currentTimeMillis() - Long.parseLong(sCallTimeStamp) < 22*1000) {
                Timber.i("Incoming call notification");

                try {
                    // validateCall is the init callback, so the state change waits until MQTT
                    // initialisation calls back.
                    Utils.initMqtt(Preferences.from(this).getString("userId"), getApplicationContext(),
                            () -> validateCall(remoteMessage, isV2));
                } catch (ExceptionInInitializerError e) {
                    Timber.i("ExceptionInInitializerError - init MQTT first");
                    // After a failed static initialisation the initiated flag is cleared so the
                    // second initMqtt call starts from scratch.
                    PalMqttSignaling.setIsInitiated(false);
                    Utils.initMqtt(Preferences.from(this).getString("userId"), getApplicationContext(),
                            () -> validateCall(remoteMessage, isV2));
                }
            } else {
                Timber.i("Call came too late - ignoring");
            }
            // Data messages return here, so on these versions a notification payload sent
            // alongside them is never shown.
            return;
        } else if (remoteMessage.getNotification() != null) {
            showInputNotification(remoteMessage);

        }


    }
    private void validateCall(RemoteMessage remoteMessage, boolean isV2) {
        if (isV2) {
            // Registered before the state change; true starts the intent prepared by
            // onMqttConnected, while false returns MQTT to "online" with a callback that does
            // nothing.
            PalMqttSignaling.getInstance().setFcmListener(isValid -> {
                if (isValid) {
                    Timber.i("Received confirmation for starting a call");
                    startService(mCurrentServiceIntent);
                } else {
                    Timber.i("Didn't get confirmation for starting a call - dropping");
                    // Drop to online state
                    PalMqttSignaling.getInstance().setState("online", PalFirebaseMessagingService::confirmCall);
                }
            });

            PalMqttSignaling.getInstance().setState("calling", isValid -> onMqttConnected(this, remoteMessage, isValid));
        } else {
            // We're using MQTT for call, so we need to update its state, and only then start the service
            PalMqttSignaling.getInstance().setState("calling", isValid -> startIncomingCall(this, remoteMessage, isValid));
        }
    }
    private Intent prepareIncomingCallService(RemoteMessage remoteMessage){
        Timber.i("prepareIncomingCallService");
        Map<String, String> data = remoteMessage.getData();
        // Stored in the static field so onMqttConnected can address vp_status to the same serial.
        sVpId = data.get("vpId");
        String messageType = data.get("messageType");
        List<DormeTorDevice> dormeTorDeviceList = DataBaseManager.getInstance().getDeviceBySerial(sVpId);
        Intent serviceIntent = new Intent(getApplicationContext(), PalCallService.class);
        serviceIntent.putExtra("to", sVpId);
        serviceIntent.putExtra("from",
                Utils.getMqttServerUserId(Preferences.from(getApplicationContext()).getString("userId"), getApplicationContext()));
        serviceIntent.putExtra("type","call_p2p");
        serviceIntent.putExtra("name",data.get("name"));
        String callGroupOrder;
        // Only "call_group" changes the type; any other or missing messageType keeps "call_p2p"
        // and adds no callGroup or callOrder extras.
        if (null!=messageType && messageType.equals("call_group")){
            serviceIntent.putExtra("type","call_group");
            serviceIntent.putExtra("callGroup",data.get("callGroupId"));
            callGroupOrder = data.get("callGroupOrder");
            if (null!=callGroupOrder){
                // For example callGroupOrder "2" gives callOrder 2 and a missing value gives 0; a
                // non-numeric string throws NumberFormatException.
                int callOrder = Integer.parseInt(callGroupOrder);
                serviceIntent.putExtra("callOrder",callOrder);
            }else
                serviceIntent.putExtra("callOrder",0);
        }

        serviceIntent.setAction("incomingCallService");
        // A serial that is not stored still rings, as a device that holds only that serial as its id.
        Device vpDevice = new Device();
        vpDevice.setId(sVpId);
        // When several stored devices share the serial, the first in the returned list is used.
        serviceIntent.putExtra("vpDevice", dormeTorDeviceList.isEmpty() ? vpDevice : DataBaseManager.getInstance().convertDormeTorDeviceToDevice(dormeTorDeviceList.get(0)));
        return serviceIntent;
    }
    private void showInputNotification(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            // Uses channel id "111"; on Android O and later the notification only appears if that
            // channel exists.
            NotificationCompat.Builder eventConverted = new NotificationCompat.Builder(this, "111");
            eventConverted.setContentTitle(title);
            eventConverted.setContentText(body);
            eventConverted.setSmallIcon(R.drawable.splash_log);
            Notification notification = eventConverted.build();

            Context context = getApplicationContext();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Current time in milliseconds narrowed to int (its low 32 bits, possibly negative),
            // so notifications posted in different milliseconds do not replace one another.
            int notificationId = (int) Calendar.getInstance().getTimeInMillis();
            // NotificationManagerCompat queues notifications flagged for the side channel instead of
            // posting them directly
            notificationManager.notify(null, notificationId, notification);
        }
    }

    public static void confirmCall(boolean isValid) {
    }

    /**
     * isValid is not read; below Android O nothing is prepared or sent.
     */
    public static void onMqttConnected(PalFirebaseMessagingService FMS, RemoteMessage remoteMessage, boolean isValid) {
        Timber.i("Connected to MQTT - prepareIncomingCallService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            FMS.mCurrentServiceIntent = FMS.prepareIncomingCallService(remoteMessage);

            // Report the call status to the device over MQTT
            try {
                // The payload carries this user's MQTT id and echoes the timestamp from the call
                // message; the success and failure callbacks are empty.
                JSONObject j = new JSONObject();
                j.put("from", Utils.getMqttServerUserId(Preferences.from(FMS).getString("userId"), FMS));
                j.put("timeStamp", sCallTimeStamp);
                PalMqttSignaling.getInstance().sendMessage(
                        null, "vp_status",
                        j,
                        sVpId,
                        new PalMqttSignaling.IResult() {
                            @Override
                            public void onSuccess() { }
                            @Override
                            public void onFailed() { }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Older-protocol path: the service starts as soon as the state change calls back, without
     * waiting for a confirmation, and isValid is not checked.
     */
    public static void startIncomingCall(PalFirebaseMessagingService FMS, RemoteMessage remoteMessage, boolean isValid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            FMS.startService(FMS.prepareIncomingCallService(remoteMessage));
        }
    }
    @Override
    public void onNewToken( String s) {
        super.onNewToken(s);

        // Saving the token and resetting the uploaded flag marks this token as not yet sent.
        Preferences.from(getApplicationContext()).setString("googleAppToken",s);
        Preferences.from(getApplicationContext()).setBoolean("googleAppTokenUploaded",false);

    }

}
