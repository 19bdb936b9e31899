/*
 * Listens for incoming SMS while the service runs. When a message body starts with the
 * verification phrase, it extracts the code, broadcasts it locally under the smsCodeReceived
 * action and stops the service. onStartCommand installs a fresh dynamically registered receiver on
 * each start, and onDestroy unregisters it.
 */
package com.dormetor.app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SmsService extends Service {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";


    private IncomingSms mSmsRcvr;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(SMS_RECEIVED);
        // Each start command replaces the receiver. Unregistering the previous one first keeps a
        // single receiver active, so one message is not handled twice.
        if (mSmsRcvr != null) {
            unregisterReceiver(mSmsRcvr);
        }
        mSmsRcvr = new IncomingSms();
        registerReceiver(mSmsRcvr, mIntentFilter);

        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it, so listening resumes only when it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(mSmsRcvr);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class IncomingSms extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the SMS message.
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            if (bundle != null) {
                // Retrieve the SMS message received.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus == null) {
                    return;
                }
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later the format extra tells createFromPdu which PDU
                        // encoding the message uses. The older single-argument overload is used
                        // below that level.
                        String format = bundle.getString("format");
                        // PDUs need to be cast to byte[] or code will break
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    if(msgs[i].getMessageBody().startsWith("Please use the code")) {
                        String[] payload = msgs[i].getMessageBody().split("Please use the code");
                        // Worked example: the body "Please use the code 1234 to sign in" splits on
                        // the phrase into "" and " 1234 to sign in". Splitting that second part on
                        // spaces gives "", "1234", "to", and so on, so index 1 is "1234".
                        String code = payload[1].split(" ")[1];
                        sendMessage(context, code);
                        // stopSelf leads to onDestroy, which unregisters this receiver, so no
                        // further messages are processed after a code is found.
                        stopSelf();

                    }

                }


            }
        }

        private void sendMessage(Context context, String smsCode) {
            Intent newIntent = new Intent("smsCodeReceived");
            newIntent.putExtra("smsCode", smsCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
        }

    }
}
