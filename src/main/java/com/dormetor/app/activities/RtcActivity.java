/*
 * Runs the call screen, shown over the lock screen. On creation it reads the call details from the
 * intent extras, starts a call log saved under callUUID, connects relay events from
 * PalMqttSignaling, and adds either the incoming-call fragment or the in-call fragment once call
 * permissions are granted. Relay events update a view model and are added to the same log. The
 * nested static RtcStateReceiver reacts to state broadcasts (answer, end, group answer, permission
 * end). It stamps that log, controls the static audio manager mPam and notifies registered
 * OnStopCallDelegate listeners. The log, the relay list, the delegates and mPam are static, so
 * they are shared by activity instances and the receiver and last beyond a single activity.
 */
package com.dormetor.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.fragments.RtcCallFragment;
import com.dormetor.app.fragments.RtcIncomingCallFragment;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.implementations.PalRtcStateChange;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalReceiverStateChange;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.PermissionHelper;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.RelayOpenStatusViewModel;
import com.dormetor.app.webRtcLib.AppRTCAudioManager;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.bodies.LogVpRelay;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionUtils;

public class RtcActivity extends AppCompatActivity {

    /**
     * Set from the "outgoing" extra, default false, and passed on as "epOutgoing" to the call
     * fragment and in the permission-denied broadcast.
     */
    private boolean mIsOutgoing;
    /**
     * When true, startFragment shows RtcCallFragment directly instead of first showing
     * RtcIncomingCallFragment.
     */
    private boolean mSkipIncomingCall;
    private RtcIncomingCallFragment mRtcIncomingCallFragment;
    private Device mVpDevice;
    private RtcCallFragment mRtcCallFragment;
    private String mFrom;
    private String mTo;
    private String mType;
    private String mName;
    private TranslationManager mTranslationManager;
    private IPalCommonActivityMethods mPalCommonActivityMethods;
    private PermissionHelper mPermissionHelper;
    private RelativeLayout mRtcCallRelativeLayout;
    private MotionLayout mInCallMotionView;
    private View mMainContainer;
    // Logs attributes.
    public static UUID callUUID = UUID.randomUUID();
    /**
     * One log body shared by every instance and by RtcStateReceiver; after each change it is saved
     * again under callUUID.
     */
    private static final LogBody sLogVp = new LogBody();
    /**
     * logRelayStatus adds one entry per relay event, and the whole list is copied into the log
     * each time.
     */
    private static final ArrayList<LogVpRelay> sLogVpRelayList = new ArrayList<>();
    private RelayOpenStatusViewModel mRelayOpenStatusViewModel;
    /**
     * Static so the receiver can play tones and stop it; onDestroy and the receiver's
     * stopAudioManager both set it to null, which is why every use checks for null first.
     */
    public static AppRTCAudioManager mPam;
    /**
     * Read from the extras only when the type is "call_group"; otherwise it stays null and
     * mCallOrder stays 0.
     */
    private String mCallGroup;
    private int mCallOrder;

    /**
     * Created on the first relay event and bound to the main looper.
     */
    private Handler mStatusHandler;

    // Network listener to know when relay open through pal ep.
    private final PalMqttSignaling.PalEpRelayListener mPalEpRelayListener = this::logRelayStatus;

    /**
     * Non-null once registerReceivers has run, which keeps registration from happening twice.
     */
    private IPalReceiverStateChange mRtcStateChange;
    private RtcStateReceiver mRtcChangeReceiver;
    private IPalReceiverStateChange mBluetoothStateChange;
    private IPalReceiverStateChange mBluetoothScoReceiverStateChange;
    /**
     * Returns the static list itself, so callers see the same entries the log is built from.
     */
    public ArrayList<LogVpRelay> getLogVpRelayList() {
        return sLogVpRelayList;
    }

    // Notified when a call stops or the disconnection timer is cancelled.
    public interface OnStopCallDelegate {
        void onStopCall(String message);
        void onStopDisconnectionTimer();
    }

    /**
     * Static and shared by all callers; sendOnStopCall keeps retrying until at least one delegate
     * is in it.
     */
    private static List<OnStopCallDelegate> onStopCallDelegateList = new ArrayList<>();
    /**
     * Passed to PendingLogsManager when a call ends; static, so it is shared across activity
     * instances.
     */
    private static final CompositeDisposable rtcActivityCompositeDisposable = new CompositeDisposable();

    public LogBody getLogVp() {
        return sLogVp;
    }

    /**
     * Creates the helper lazily; onCreate also assigns one, so after onCreate this returns that
     * instance.
     */
    public IPalCommonActivityMethods getPalCommonActivityMethods() {
        if (mPalCommonActivityMethods == null) {
            mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        }
        return mPalCommonActivityMethods;
    }

    /**
     * The values travel as the "type" extra of RTC state broadcasts. NOT_STARTED is the receiver's
     * starting state. LOG_END_CALL has no case in onReceive, so it only changes the remembered
     * type.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({RtcReceiverActions.END_CALL, RtcReceiverActions.NOT_STARTED, RtcReceiverActions.ANSWER
            , RtcReceiverActions.PERMISSION_END_CALL, RtcReceiverActions.CALL_ANSWER_GROUP, RtcReceiverActions.CANCEL_DISCONNECTION_TIMER
            , RtcReceiverActions.LOG_END_CALL
    })
    public @interface RtcReceiverActions {
        String END_CALL = "endCall";
        String NOT_STARTED = "notStarted";
        String ANSWER = "answer";
        String PERMISSION_END_CALL = "permissionEndCall";
        String CALL_ANSWER_GROUP = "callAnswerGroup";
        String CANCEL_DISCONNECTION_TIMER = "cancelDisconnectionTimer";
        String LOG_END_CALL = "logEndCall";
    }

    /**
     * A delegate stays until it is removed; one added twice is notified twice.
     */
    public static void addOnStopCallDelegate(OnStopCallDelegate pOnStopCallDelegate) {
        onStopCallDelegateList.add(pOnStopCallDelegate);
    }

    public static void removeOnStopCallDelegate(OnStopCallDelegate pOnStopCallDelegate) {
        onStopCallDelegateList.remove(pOnStopCallDelegate);
    }

    /**
     * PermissionHelper calls this as its grant callback. The dispatcher then starts the fragment
     * at once if all three call permissions are held; otherwise it requests them and continues in
     * onRequestPermissionsResult.
     */
    private void requestPermissionsAndStartFragment() {
        PermissionUtils.hasSelfPermissions(this, "android.permission.RECORD_AUDIO");
        RtcActivityPermissionsDispatcher.startFragmentWithPermissionCheck(RtcActivity.this);
    }

    // Update the log about the relay state change.
    private void logRelayStatus(String pRelayName, String pRelayStatus, boolean pOpen) {
        // An open event also plays the relay sound when an audio manager exists.
        if (pOpen) {
            // Start relay sound.
            if (null != mPam) mPam.startRelaySound();
        }
        // Update relay status.
        if (null == mStatusHandler) mStatusHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper keeps the view model update on the main thread, whichever
        // thread calls the listener.
        mStatusHandler.post(() -> updateRelayOpenStatus(pOpen));
        // Operation is "sr" plus the relay name; for example, relay "1" gives "sr1".
        String logOperation = "sr" + pRelayName;

        // Log the ep relay activation.
        sLogVp.setOperation(logOperation);
        sLogVp.setLogReason(0);
        // Seconds since the epoch plus a stored "timeStampLong" offset: 123456 ms with an offset
        // of 4 gives 123 + 4 = 127.
        Long timeInCall = System.currentTimeMillis() / 1000 + Preferences.from(RtcActivity.this).getLong("timeStampLong");
        sLogVpRelayList.add(new LogVpRelay(timeInCall, pOpen));
        // Rebuilds the array from the whole list, so every earlier event is saved again together
        // with the new one.
        sLogVp.setRelay1Log(sLogVpRelayList.toArray(new LogVpRelay[sLogVpRelayList.size()]));
        PendingLogsManager.getInstance().saveLogToSharedPreferences(callUUID, sLogVp);
    }

    @SuppressLint("CheckResult")
    private void registerReceivers() {
        // Only the first call registers; later calls find mRtcStateChange set and do nothing.
        if (mRtcStateChange == null) {
            mRtcStateChange = new PalRtcStateChange(this);
            //Register mReceiver
            mRtcChangeReceiver = new RtcStateReceiver();
            mRtcStateChange.register(mRtcChangeReceiver);
        }
    }

    private void unRegisterReceivers() {
        // Skips unregistering when registration never happened.
        if (mRtcStateChange != null && mRtcChangeReceiver != null) {
            mRtcStateChange.unregister(mRtcChangeReceiver);
        }
    }

    /**
     * Obtained lazily because onCreate needs it before PermissionHelper is built.
     */
    public TranslationManager getTranslationManager() {
        if (mTranslationManager == null) {
            mTranslationManager = TranslationManager.getInstance(this);
        }
        return mTranslationManager;
    }


    @Override
    public void onBackPressed() {
        // An empty back stack counts as zero, and then the default back handling runs.
        int count = getSupportFragmentManager().getBackStackEntryCount(); // Getting the count for the back stack.
        if (count > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the call screen appear over the lock screen, wake the display and keep
        // it on during the call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // Hides the navigation bar; sticky immersive mode shows it briefly after a swipe and then
        // hides it again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        setContentView(R.layout.rtc_main);
        mPalCommonActivityMethods = new PalCommonActivityMethods(this);
        mMainContainer = findViewById(R.id.main_container);
        // Scoped to this activity; updateRelayOpenStatus writes the relay state into it.
        mRelayOpenStatusViewModel = new ViewModelProvider(this).get(RelayOpenStatusViewModel.class);
        // Handles the call permissions.
        mPermissionHelper = new PermissionHelper(RtcActivity.this,
                "palManageOwnCalls",
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE},
                getTranslationManager(),
                this::requestPermissionsAndStartFragment, this::showDeniedForCalls);

        // Registered here and unregistered in onDestroy, so the receiver lasts as long as this
        // activity instance.
        registerReceivers();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing extras leave these fields null; without an extras bundle no log entry is
                // started here.
                mTo = extras.getString("to");
                mFrom = extras.getString("from");
                mType = extras.getString("type");
                mName = extras.getString("name");
                mIsOutgoing = extras.getBoolean("outgoing", false);
                mSkipIncomingCall = extras.getBoolean("skipIncomingCall", false);
                mVpDevice = extras.getParcelable("vpDevice");
                // For example, type "call_group" with no "callOrder" extra gives an order of 1.
                if (mType != null && mType.equals("call_group")) {
                    mCallGroup = extras.getString("callGroup");
                    mCallOrder = extras.getInt("callOrder", 1);
                }
                if (mVpDevice != null) {
                    sLogVp.setDeviceId(mVpDevice.getId());
                }
                // Starts the log with operation "no" and reason 0 before any relay event; the
                // device id is set only when a device was passed.
                sLogVp.setOperation("no");
                sLogVp.setLogReason(0);
                PendingLogsManager.getInstance().saveLogToSharedPreferences(callUUID, sLogVp);
            }
        }
        //set a phone ep responder
        try {
            // If PalMqttSignaling's static initialization fails, the signaling is marked
            // uninitiated and MQTT is set up again for the stored user id. startCallingState then
            // runs as the callback and installs the relay listener afterwards.
            PalMqttSignaling.getInstance().setEpRelayRtcListener(mPalEpRelayListener);
        } catch (ExceptionInInitializerError pE) {
            PalMqttSignaling.setIsInitiated(false);
            Utils.initMqtt(Preferences.from(this).getString("userId"), getApplicationContext(), this::startCallingState);
        }

        // If it is null, just create a new instance of it.
        if (mPam == null) {
            // Keeps an audio manager already held in the static field; otherwise takes the shared
            // instance.
            mPam = AppRTCAudioManager.getInstance();
        }

        // Re-write the denied permission state to false.
        mPermissionHelper.writePermissionsDeniedStatus(RtcActivity.this, false);
        // The denied flag is reset just above; permissions are asked only on first creation, not
        // when the activity is recreated with saved state.
        if (null == savedInstanceState) {
            // Ask for the call permissions.
            mPermissionHelper.askForPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which starts the fragment or reports the denial.
        RtcActivityPermissionsDispatcher.onRequestPermissionsResult(RtcActivity.this, requestCode, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and clears the static audio manager, so a later onCreate takes a fresh instance
        // from getInstance.
        if (null != mPam) {
            mPam.stop();
            mPam = null;
        }
        unRegisterReceivers();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The call fragment exists only after the skip-incoming path ran; otherwise nothing is
        // adjusted.
        if (mRtcCallFragment != null) {
            mRtcCallFragment.adjustVideoToPip(isInPictureInPictureMode);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Runs when the user leaves the activity, for example by pressing Home, so the call
        // continues in a picture-in-picture window.
        enterPictureInPictureMode();
        super.onUserLeaveHint();
    }

    // Receiver for the RTC state broadcasts.
    public static class RtcStateReceiver extends BroadcastReceiver {

        // Last handled action, to skip repeated broadcasts.
        private String mRtcType = RtcReceiverActions.NOT_STARTED;

        public RtcStateReceiver() {
        }

        // Send on stop end call delegation.
        private void sendOnStopCall(String pReason) {
            if (onStopCallDelegateList.isEmpty()) {
                // If the delegate list is empty, it's not initialized yet. Wait 2 seconds, and try again.
                Timer timer = new Timer();
                // Each retry uses a new Timer that cancels itself once its task runs. The task
                // runs on the timer's background thread, so delayed delegates are called off the
                // main thread. Retries repeat every 2 seconds while the list stays empty.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        sendOnStopCall(pReason);
                    }
                };
                timer.schedule(timerTask, 2000);
            } else {
                // Notify the delegate that a stop end call was invoked.
                for (OnStopCallDelegate pOnStopCallDelegate :
                        onStopCallDelegateList) {
                    pOnStopCallDelegate.onStopCall(pReason);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras may be missing: a null type is ignored, and a null message is passed on
            // as a null reason.
            final String type = intent.getStringExtra("type");
            final String stopCallReason = intent.getStringExtra("message");
            // Avoid from doing the same operation more than once.
            if (type != null && !mRtcType.equals(type)) {
                // Example: END_CALL then END_CALL handles only the first; END_CALL, ANSWER,
                // END_CALL handles all three. The remembered type belongs to this receiver
                // instance.
                mRtcType = type;
                String from = "";
                switch (type) {
                    case RtcReceiverActions.ANSWER:
                        // saving the time the user picks up a call
                        Long timeInCall = System.currentTimeMillis() / 1000 + Preferences.from(context).getLong("timeStampLong");
                        sLogVp.setCallStart(timeInCall);
                        sLogVp.setTime(timeInCall);
                        PendingLogsManager.getInstance().saveLogToSharedPreferences(callUUID, sLogVp);
                        break;
                    case RtcReceiverActions.CALL_ANSWER_GROUP:
                        // from stays "" when the extra is missing, and that empty string is the
                        // reason passed to delegates.
                        if (intent.getStringExtra("from") != null) {
                            from = intent.getStringExtra("from");
                        }
                        // Report the online state.
                        PalMqttSignaling.getInstance().setState("online", isStateSet -> doNothing(isStateSet));

                        // Stops and clears the static audio manager before the delegates are told
                        // to stop.
                        stopAudioManager();
                        sendOnStopCall(from);
                        break;
                    case RtcReceiverActions.END_CALL:
                        // saving the time the call end
                        sLogVp.setCallEnd(System.currentTimeMillis() / 1000 + Preferences.from(context).getLong("timeStampLong"));
                        PendingLogsManager.getInstance().saveLogToSharedPreferences(callUUID, sLogVp);
                        PendingLogsManager.getInstance().handlePendingHistoryLogs(rtcActivityCompositeDisposable);
                        // With a message, the busy tone plays and the audio manager stops in the
                        // tone's callback. A normal end plays only the click sound and leaves mPam
                        // running.
                        if (stopCallReason != null) {
                            if (null != mPam) mPam.playBusyTone(() -> stopAudioManager());
                        } else {
                            // Play the click sound.
                            if (null != mPam) mPam.startClickSound();
                        }

                        // The reason is null for a normal end.
                        sendOnStopCall(stopCallReason);
                        break;
                    case RtcReceiverActions.PERMISSION_END_CALL:
                        Intent rejectCallIntent = new Intent(MainApplication.applicationContext, PalCallService.class);
                        // getExtras is non-null here because the type extra was read from it; the
                        // deep copy passes all call details on to the decline request.
                        rejectCallIntent.putExtras(intent.getExtras().deepCopy());
                        rejectCallIntent.setAction("declineCallService");
                        MainApplication.applicationContext.startService(rejectCallIntent);

                        // Delegates receive the fixed reason "No Permissions!".
                        sendOnStopCall("No Permissions!");
                        break;
                    case RtcReceiverActions.CANCEL_DISCONNECTION_TIMER:
                        // Delegates are notified directly with no retry, so if none is registered
                        // yet the cancellation is dropped.
                        for (OnStopCallDelegate pOnStopCallDelegate :
                                onStopCallDelegateList) {
                            pOnStopCallDelegate.onStopDisconnectionTimer();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private static void doNothing(boolean pAvailable) {
            // Nothing to do here.
        }

        private void onAudioManagerDevicesChanged(
                final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
            String mAudioDevice = "onAudioManagerDevicesChanged: " + availableDevices + ", "
                    + "selected: " + device;
        }

        /**
         * Static so the receiver can use it without an activity; a call after the manager was
         * cleared does nothing.
         */
        private static void stopAudioManager() {
            if (null != mPam) {
                mPam.stop();
                mPam = null;
            }
        }
    }

    /**
     * Used by startCallingState after MQTT re-initialization has set the "calling" state.
     */
    private void setEpRelayListener() {
        PalMqttSignaling.getInstance().setEpRelayRtcListener(mPalEpRelayListener);
    }

    // MQTT send message method.
    public void sendMqttMessage(JSONObject pPayload, String pType, PalMqttSignaling.IResult pResult) {
        try {
            // The target is mFrom when Utils.isVpBySerial accepts it, otherwise mTo; a
            // JSONException is printed and not passed on.
            PalMqttSignaling.getInstance().sendMessage(null, pType, pPayload, Utils.isVpBySerial(mFrom) ? mFrom : mTo, pResult);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void showDeniedForCalls() {
        // Records the denial before notifying the rest of the app.
        mPermissionHelper.writePermissionsDeniedStatus(true);
        Intent errorIntent = new Intent("com.dormetor.app.rtcState");
        errorIntent.putExtra("to", mTo);
        errorIntent.putExtra("from", mFrom);
        errorIntent.putExtra("type", mType);
        errorIntent.putExtra("callOrder", mCallOrder);
        errorIntent.putExtra("callGroup", mCallGroup);
        errorIntent.putExtra("vpDevice", mVpDevice);
        errorIntent.putExtra("name", mName);
        errorIntent.putExtra("epOutgoing", mIsOutgoing);
        // Uses the same key as the earlier "type" put, so this value replaces mType and the
        // broadcast carries PERMISSION_END_CALL.
        errorIntent.putExtra("type", RtcReceiverActions.PERMISSION_END_CALL);
        // If RtcStateReceiver receives this, its PERMISSION_END_CALL case copies these extras into
        // the decline request for PalCallService and then ends the call for the delegates.
        LocalBroadcastManager.getInstance(RtcActivity.this).sendBroadcast(errorIntent);
        // Finishing waits one second instead of happening at once.
        Utils.runOnUIThreadDelayed(this::finish, 1000);

        // Open the app settings from the dialog's positive button.
        mPermissionHelper.setPositiveRunnable(this::openAppSettingsFromDenied);
    }

    private void openAppSettingsFromDenied() {
        Utils.openApplicationSettings(this);
    }

    private void updateRelayOpenStatus(boolean pOpen) {
        // Set relay open status.
        mRelayOpenStatusViewModel.setRelayOpenStatus(pOpen ? 2 : 3);
    }

    public void startFragment() {
        // With skip set, the call fragment is shown directly; otherwise the incoming-call fragment
        // comes first.
        if (mSkipIncomingCall) {
            if (mRtcCallFragment == null) {
                mRtcCallFragment = new RtcCallFragment();
            }
            // The isAdded check prevents a second add when startFragment runs again, for example
            // from both the direct path and a permission result.
            if (!mRtcCallFragment.isAdded()) {
                Bundle arguments = new Bundle();
                // To and from are swapped for the call fragment: extras to=A, from=B give the
                // fragment to=B, from=A. The incoming fragment gets them as received.
                arguments.putString("to", mFrom);
                arguments.putString("from", mTo);
                arguments.putString("type", mType);
                arguments.putInt("callOrder", mCallOrder);
                arguments.putString("callGroup", mCallGroup);
                arguments.putParcelable("vpDevice", mVpDevice);
                arguments.putString("name", mName);
                arguments.putBoolean("epOutgoing", mIsOutgoing);
                mRtcCallFragment.setArguments(arguments);
                // Uses the helper assigned in onCreate; the fragment is added under the tag
                // "RtcCallFragment".
                mPalCommonActivityMethods.beginTransaction(mRtcCallFragment, false, "RtcCallFragment");
            }
        } else {
            if (mRtcIncomingCallFragment == null) {
                mRtcIncomingCallFragment = new RtcIncomingCallFragment();
            }
            if (!mRtcIncomingCallFragment.isAdded()) {
                Bundle arguments = new Bundle();
                arguments.putString("to", mTo);
                arguments.putString("from", mFrom);
                arguments.putString("type", mType);
                arguments.putInt("callOrder", mCallOrder);
                arguments.putString("callGroup", mCallGroup);
                arguments.putParcelable("vpDevice", mVpDevice);
                arguments.putString("name", mName);
                mRtcIncomingCallFragment.setArguments(arguments);
                mPalCommonActivityMethods.beginTransaction(mRtcIncomingCallFragment, false,"RtcIncomingCallFragment");
            }
        }
    }

    private void startCallingState() {
        // Reports "calling" first and installs the relay listener only in its callback.
        PalMqttSignaling.getInstance().setState("calling", isStateSet -> {
            setEpRelayListener();
        });
    }
}
