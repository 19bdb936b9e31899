/*
 * Keeps one app-wide MQTT 5 connection, over a TLS WebSocket, that carries JSON call-signaling
 * messages between this app and devices, and tracks an app-level device state next to the
 * library's own connection state. The static setters must run before getInstance builds the client
 * from them. Callers then drive the connection through setState, whose transitions connect,
 * subscribe to the configured topics or disconnect as needed. Incoming messages are parsed,
 * deduplicated by uuid and handled by type and current state; they reach the registered listeners,
 * local broadcasts or the call service. sendMessage wraps a payload and publishes it to a topic
 * chosen by its type, while the disconnect listener schedules token-refreshing reconnects with
 * exponential backoff on its own thread.
 */
package com.dormetor.app.webRtcLib;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.PalMqttSignalingMsgMgr;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.MqttWebSocketConfig;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

// MQTT "signaling" for webRTC
public class PalMqttSignaling {
    /**
     * The single shared instance, created lazily by getInstance; the listener setters and the
     * relay-result branch of onMessageArrived write and read through it rather than through this.
     */
    private static PalMqttSignaling sInstance;
    /**
     * These configuration statics are read when the constructor builds the client, so changing
     * them after the first getInstance call does not change the existing client's identifier,
     * host, port or user name.
     */
    private static String sClientId;
    private static String sServerName;
    private static Integer sPort;
    /**
     * Password bytes that only the constructor's builder reads; connection attempts made through
     * setState(CONNECTING) fetch and send a fresh token instead.
     */
    private static byte[] sPassword;
    /**
     * Topic filters subscribed on the way to ONLINE; getInstance refuses to run while this is
     * null, and an empty set counts as a successful subscription.
     */
    private static HashSet<String> sTopicsArray;
    private static boolean sIsInitiated;
    /**
     * Compared with the answering user id in group-answer messages, to tell this user's own answer
     * from another user's.
     */
    private static String sUserId;
    private static String sUserName;

    /**
     * Built once per instance and never replaced; connects and disconnects all happen on this same
     * client through setState.
     */
    private final Mqtt5AsyncClient mClient;
    private PalPeerListener mPalPeerListener;
    private PalFcmListener mPalFcmListener;
    private PalEpRelayListener mPalEpRelayListener;
    /**
     * App-level state, one of the DeviceState strings, starting at OFFLINE; the transitions read
     * it alongside mClient.getState(), and the two can disagree, for example ONLINE here while the
     * library has already dropped the connection.
     */
    private String state = DeviceState.OFFLINE;
    /**
     * Set true only when every subscription of one subscribeToTopics run succeeded, and set back
     * to false whenever an OFFLINE transition completes.
     */
    private boolean isSubscribed = false;
    /**
     * Shared by reconnectWithBackoff, which draws retry delays from it, and onConnected, which
     * resets it after a successful connection.
     */
    private ExponentialBackOff mDisconnectionBackOff;
    /**
     * A dedicated looper thread, so disconnect handling and delayed retries run one at a time off
     * the main thread.
     */
    private HandlerThread mBackOffThread;
    private Handler mBackoffHandler;

    private PalMqttSignalingMsgMgr mPalMqttSignalingMsgMgr;
    private final Handler mConnectionDelayHandler = new Handler(Looper.getMainLooper());

    /**
     * The backoff timer and message manager are set up before the client, because the client's
     * listeners use both. buildAsync only creates the client; no connection is made until setState
     * reaches the CONNECTING transition.
     */
    private PalMqttSignaling() {
        initBackoffTimer();
        initMsgMgr();

        // Removes any leading slashes so the WebSocket path is given without them; "/app-mq" and
        // "app-mq" both end up as "app-mq".
        String serverPath = "app-mq".replaceAll("^/+", "");
        MqttWebSocketConfig transportConfig = MqttWebSocketConfig.builder().serverPath(serverPath).build();
        Mqtt5ClientBuilder clientBuilder = MqttClient.builder().useMqttVersion5();
        clientBuilder.identifier(sClientId);
        Mqtt5SimpleAuthBuilder.Nested<? extends Mqtt5ClientBuilder> connectBuilder = clientBuilder.webSocketConfig(transportConfig)
                .serverHost(sServerName)
                .serverPort(sPort)
                .simpleAuth();
        connectBuilder.username(sUserName);
        // The connected and disconnected listeners registered here fire for every connect and
        // disconnect of this client, including ones started by setState.
        mClient = connectBuilder.password(sPassword).applySimpleAuth().sslWithDefaultConfig()
                .addConnectedListener(this::onConnected).addDisconnectedListener(this::onDisconnected).buildAsync();
        // Marks the static flag that isInitiated reports; it is only set here, once a client has
        // been built.
        setIsInitiated(true);
    }

    /**
     * Preconditions: setClientId, setServerName and setTopics must have run, or this throws
     * ExceptionInInitializerError, an Error that catch (Exception) blocks do not catch. setPort
     * must also run before the first call, because the builder unboxes sPort. The first successful
     * call builds the instance, and every later call returns that same object whatever the statics
     * hold then.
     */
    public static PalMqttSignaling getInstance() {
        if (sClientId == null || sServerName == null || sTopicsArray == null) {
            throw new ExceptionInInitializerError(
                    new Throwable("ClientID/ServerName/Password/Topics Not Configured"));
        }
        if (sInstance == null) {
            sInstance = new PalMqttSignaling();
        }
        return sInstance;
    }

    /**
     * With a 1000 ms initial interval, later intervals grow by the library's multiplier up to the
     * 5000 ms cap (before random jitter). Once more than 20000 ms have passed since the build or
     * the last reset, nextBackOffMillis returns -1 instead of a delay.
     */
    private void initBackoffTimer() {
        // Prepare backoff policy for reconnection
        ExponentialBackOff.Builder backOffBuilder = new ExponentialBackOff.Builder();
        backOffBuilder.setInitialIntervalMillis(1000);
        backOffBuilder.setMaxIntervalMillis(5000);
        backOffBuilder.setMaxElapsedTimeMillis(20000);
        mDisconnectionBackOff = backOffBuilder.build();

        // init backoff thread
        if (mBackOffThread == null || !mBackOffThread.isAlive()) {
            mBackOffThread = new HandlerThread("BackoffThread");
            mBackOffThread.start();
            mBackoffHandler = new Handler(mBackOffThread.getLooper());
        }
    }

    private void initMsgMgr() {
        if (mPalMqttSignalingMsgMgr == null) {
            mPalMqttSignalingMsgMgr = PalMqttSignalingMsgMgr.getInstance();
        }
    }

    /**
     * Runs on a library thread on each disconnect the client reports. It only reacts while the app
     * is open and in the foreground, so disconnects in the background are not retried from here.
     */
    private void onDisconnected(MqttClientDisconnectedContext disconnectedContext) {
        getState();
        disconnectedContext.getCause();
        if (MainApplication.isAppOpened() && MainApplication.isAppInForeground()) {
            // Go offline first, then reconnect with backoff.
            mBackoffHandler.post(() -> setState(DeviceState.OFFLINE, this::reconnectWithBackoff));
        }
    }

    /**
     * Refreshes the stored token and then posts one delayed ONLINE transition on the backoff
     * thread. The succeeded flag from the preceding OFFLINE transition is passed in, and the retry
     * is scheduled whatever its value.
     */
    private void reconnectWithBackoff(boolean succeeded) {
        try {
            // The token is fetched again on each retry; any exception from fetching or encoding it
            // skips scheduling and lands in the catch block below.
            byte[] pwdBytes =
                    SharedUtils.getToken(
                            MainApplication.applicationContext,
                            SharedUtils.getTokenType(MainApplication.applicationContext))
                            .getBytes(StandardCharsets.UTF_8);
            setPassword(pwdBytes);

            // Example: early retries wait roughly 1000 ms, then longer, up to about 5000 ms each.
            // After 20000 ms without a reset, this returns -1.
            long backoff = mDisconnectionBackOff.nextBackOffMillis();
            if (backoff == -1L) {
                // No retries anymore - start a new backoff sequence.
                initBackoffTimer();

                // The rebuilt timer starts a new elapsed-time window, so this first delay is back
                // at roughly 1000 ms and retries keep going instead of stopping.
                long restartedBackoff = mDisconnectionBackOff.nextBackOffMillis();
                // When the ONLINE transition succeeds, every pending callback on the backoff
                // handler is dropped, including retries queued by other disconnect events, so no
                // stale retry runs later. On failure nothing is posted from here.
                mBackoffHandler.postDelayed(() -> setState(DeviceState.ONLINE, online -> {
                    if (online) {
                        mBackoffHandler.removeCallbacksAndMessages(null);
                    }
                }), restartedBackoff);

            } else {
                // Same as the restarted case, but with the delay drawn from the running sequence.
                mBackoffHandler.postDelayed(() -> setState(DeviceState.ONLINE, online -> {
                    if (online) {
                        mBackoffHandler.removeCallbacksAndMessages(null);
                    }
                }), backoff);
            }
        } catch (Exception e) {
            // The exception is logged and recorded; no further retry is scheduled from this call.
            FirebaseCrashlytics.getInstance().log("general");
            FirebaseCrashlytics.getInstance().log("mqttFailure");
            FirebaseCrashlytics.getInstance().log("Got exception in MQTT");
            FirebaseCrashlytics.getInstance().log("CTOR");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs after every successful connect, whether from a retry or a direct setState.
     */
    private void onConnected(MqttClientConnectedContext connectedContext) {
        connectedContext.getClientConfig().getClientIdentifier();
        connectedContext.getClientConfig().getConnectionConfig().get().getKeepAlive();
        // Reset the reconnection backoff
        ExponentialBackOff backOff = mDisconnectionBackOff;
        // Resetting restarts both the interval and the 20000 ms elapsed window, so the next
        // disconnect retries after roughly 1000 ms again.
        backOff.reset();
    }

    /* Reports whether a requested state change succeeded. */
    public interface ICompletion {
        void completion(boolean succeeded);
    }

    /**
     * Used by subscribeToTopics and sendMessage; both call it from the thread that completes the
     * library futures.
     */
    public interface IResult {
        void onSuccess();

        void onFailed();
    }

    /**
     * Gets call-signaling messages: to is the second segment of the arriving topic, and payload is
     * null for INIT_P2P and the nested SDP or candidate object otherwise.
     */
    public interface PalPeerListener {
        void onPeerAction(String from, String to, String type, JSONObject payload);
    }

    /**
     * Gets the isOk flag of a VP_STATUS message, which is false when the flag is absent.
     */
    public interface PalFcmListener {
        void okToRing(boolean okToRing);
    }

    /**
     * Gets the relay number, sender and success flag of an OPEN_RELAY_RESULT message.
     */
    public interface PalEpRelayListener {
        void onRelayOpened(String relayNum, String from, boolean success);
    }

    /**
     * Returns the app-level state string, not the library's connection state; use
     * isClientConnected for the latter.
     */
    public String getState() {
        return this.state;
    }

    /**
     * Moves the app-level state toward stateTo, performing the connect, subscribe or disconnect
     * steps the current state needs, and reports the outcome through completion. Transitions often
     * recurse through intermediate states; for example ONLINE to CALLING while the connection is
     * down goes OFFLINE (disconnect), then CALLING from OFFLINE, then ONLINE via CONNECTING
     * (connect) and subscribing, then CALLING. The single-argument overload only assigns the
     * field.
     */
    @SuppressLint("NewApi")
    public void setState(
            @DeviceState String stateTo,
            ICompletion completion) {
        mClient.getState().toString();
        // A stateTo that matches no case falls through the whole switch, and completion is never
        // called.
        switch (stateTo) {
            // Connectivity state is taken from the mqtt library:
            // If it's connected in the library and there is no subscription - subscribe.
            // If it's not connected in the library, try to connect to it.

            case DeviceState.ONLINE:
                // The target is ONLINE; the path depends on the current state, and every path that
                // reaches ONLINE by connecting also subscribes first.
                switch (state) {
                    case DeviceState.OFFLINE:
                        // From OFFLINE: connect through the CONNECTING transition, then subscribe,
                        // and only set ONLINE once every topic has subscribed.
                        setState(DeviceState.CONNECTING, succeeded -> {
                            // The library state is checked again because a successful CONNECTING
                            // transition only reflects the moment it completed.
                            if (succeeded && mClient.getState().isConnected()) {
                                subscribeToTopics(new IResult() {
                                    @Override
                                    public void onSuccess() {
                                        // The single-argument overload assigns the field directly,
                                        // skipping the transition rules.
                                        PalMqttSignaling.this.setState(DeviceState.ONLINE);
                                        completion.completion(true);
                                    }

                                    @Override
                                    public void onFailed() {
                                        FirebaseCrashlytics.getInstance().log("general");
                                        FirebaseCrashlytics.getInstance().log("mqttFailure");
                                        FirebaseCrashlytics.getInstance()
                                                .log("Got exception while MQTT subscribing");
                                        completion.completion(false);
                                    }
                                });
                            } else {
                                completion.completion(false);
                            }
                        });
                        break;
                    case DeviceState.CONNECTING:
                        // Already connected at library level, so only the subscriptions are
                        // missing.
                        if (mClient.getState().isConnected()) {
                            subscribeToTopics(new IResult() {
                                @Override
                                public void onSuccess() {
                                    PalMqttSignaling.this.setState(DeviceState.ONLINE);
                                    completion.completion(true);
                                }

                                @Override
                                public void onFailed() {
                                    FirebaseCrashlytics.getInstance().log("general");
                                    FirebaseCrashlytics.getInstance().log("mqttFailure");
                                    FirebaseCrashlytics.getInstance()
                                            .log("Got exception while MQTT subscribing");
                                    completion.completion(false);
                                }
                            });
                        } else {
                            // Still in CONNECTING but not connected: run the connect step again,
                            // then subscribe if it succeeded.
                            setState(
                                    DeviceState.CONNECTING,
                                    succeeded -> {
                                        if (succeeded) {
                                            subscribeToTopics(new IResult() {
                                                @Override
                                                public void onSuccess() {
                                                    PalMqttSignaling.this.setState(DeviceState.ONLINE);
                                                    completion.completion(true);
                                                }

                                                @Override
                                                public void onFailed() {
                                                    FirebaseCrashlytics.getInstance().log("general");
                                                    FirebaseCrashlytics.getInstance().log("mqttFailure");
                                                    FirebaseCrashlytics.getInstance()
                                                            .log("Got exception while MQTT subscribing");
                                                    completion.completion(false);
                                                }
                                            });
                                        } else {
                                            completion.completion(false);
                                        }
                                    });
                        }
                        break;
                    case DeviceState.ONLINE:
                        // Reports success only if both the library connection and the
                        // subscriptions are in place; an ONLINE state alone is not trusted.
                        if (mClient.getState().isConnected() && isSubscribed()) {
                            completion.completion(true);
                        } else {
                            // Otherwise it resets through OFFLINE, which disconnects and clears
                            // isSubscribed, then retries ONLINE. Because the state is then
                            // OFFLINE, the retry takes the connect-and-subscribe path and cannot
                            // loop back here.
                            setState(
                                    DeviceState.OFFLINE,
                                    succeeded -> {
                                        if (succeeded) {
                                            setState(DeviceState.ONLINE, completion);
                                        } else {
                                            completion.completion(false);
                                        }
                                    });
                        }
                        break;
                    case DeviceState.DND:
                    case DeviceState.CALL_ESTABLISHMENT:
                    case DeviceState.CALLING:
                    case DeviceState.IN_CALL:
                        // Leaving a call or DND returns to ONLINE without checking the connection or
                        // subscriptions.
                        setState(DeviceState.ONLINE);
                        completion.completion(true);
                        break;
                }
                break;
            case DeviceState.DND:
                // The target is DND, which is reached only through ONLINE, so a disconnected
                // device connects and subscribes first.
                switch (state) {
                    case DeviceState.OFFLINE:
                    case DeviceState.CONNECTING:
                        setState(DeviceState.ONLINE, succeeded -> {
                            if (succeeded) {
                                setState(DeviceState.DND);
                                completion.completion(true);
                            } else {
                                completion.completion(false);
                            }
                        });
                        break;
                    case DeviceState.ONLINE:
                        setState(DeviceState.DND);
                        completion.completion(true);
                        break;
                    case DeviceState.CALL_ESTABLISHMENT:
                    case DeviceState.CALLING:
                    case DeviceState.IN_CALL:
                        // DND is refused while a call is being set up or is running; the state is
                        // left as it is.
                        completion.completion(false);
                        break;
                    case DeviceState.DND:
                        completion.completion(true);
                        break;
                }
                break;
            case DeviceState.CONNECTING:
                // The target is CONNECTING. Only the app-level state changes when the library is
                // already connected; otherwise a real connect is sent.
                if (this.state.equals(DeviceState.CONNECTING)
                        && mClient.getState().isConnected()) {
                    completion.completion(true);
                } else if (mClient.getState().isConnected()) {
                    // Already connected to MQTT - set state to connecting only in app.
                    setState(DeviceState.CONNECTING);
                    completion.completion(true);
                } else if (!mClient.getState().isConnected()) {
                    // reconnects
                    Mqtt5ConnectBuilder.Send<CompletableFuture<Mqtt5ConnAck>> reconnectBuilder = mClient.connectWith();
                    // cleanStart false asks the broker to resume an existing session for this
                    // client identifier instead of discarding it.
                    reconnectBuilder.cleanStart(false);
                    Mqtt5SimpleAuthBuilder.Nested<? extends Mqtt5ConnectBuilder.Send<CompletableFuture<Mqtt5ConnAck>>> connectBuilder = reconnectBuilder.simpleAuth();
                    connectBuilder.username(sUserName);
                    // A fresh token is fetched for every connect attempt and used as the password
                    // for this connect.
                    byte[] pwdBytes =
                            SharedUtils.getToken(
                                            MainApplication.applicationContext,
                                            SharedUtils.getTokenType(
                                                    MainApplication.applicationContext))
                                    .getBytes(StandardCharsets.UTF_8);
                    // The callback runs on whichever thread completes the library future. On error
                    // the state is left unchanged and the failure is recorded.
                    connectBuilder.password(pwdBytes).applySimpleAuth().send().whenComplete(
                            (connAck, error) -> {
                                if (error == null) {
                                    setState(DeviceState.CONNECTING);
                                    completion.completion(true);
                                } else {
                                    FirebaseCrashlytics.getInstance().log("general");
                                    FirebaseCrashlytics.getInstance().log("mqttFailure");
                                    FirebaseCrashlytics.getInstance().log("Got exception in MQTT");
                                    FirebaseCrashlytics.getInstance().log("SetState");
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                    completion.completion(false);
                                }
                            });
                } else if (!this.state.equals(DeviceState.ONLINE) &&
                        mClient.getState().isConnected()) {
                    setState(DeviceState.CONNECTING);
                    completion.completion(true);
                } else {
                    completion.completion(false);
                }
                break;
            case DeviceState.CALL_ESTABLISHMENT:
                // The target is CALL_ESTABLISHMENT. It can be entered directly from CALLING,
                // ONLINE or IN_CALL; from any other state ONLINE is reached first.
                if (this.state.equals(DeviceState.CALL_ESTABLISHMENT)) {
                    completion.completion(true);
                } else if (this.state.equals(DeviceState.CALLING) ||
                        this.state.equals(DeviceState.ONLINE) ||
                        this.state.equals(DeviceState.IN_CALL)) {
                    setState(DeviceState.CALL_ESTABLISHMENT);
                    completion.completion(true);
                } else {
                    // From OFFLINE, CONNECTING or DND. From DND, the ONLINE step succeeds at once
                    // without checking the connection.
                    setState(DeviceState.ONLINE, succeeded -> {
                        if (succeeded) {
                            setState(DeviceState.CALL_ESTABLISHMENT);
                        }
                        // completion gets the ONLINE transition's result, and CALL_ESTABLISHMENT
                        // is only set when that result is true.
                        completion.completion(succeeded);
                    });
                }

                break;
            case DeviceState.OFFLINE:
                // The target is OFFLINE. With the library fully disconnected only local state is
                // reset; in any other library state a disconnect is sent first.
                if (mClient.getState().equals(MqttClientState.DISCONNECTED)) {
                    // if not connected to MQTT set our state to disconnected and call it a day
                    setState(DeviceState.OFFLINE);
                    isSubscribed = false;
                    completion.completion(true);
                } else {
                    // isSubscribed is cleared only after the disconnect future completes, so the
                    // next ONLINE transition subscribes again.
                    mClient.disconnect().whenComplete(
                            (ignored, error) -> {
                                if (error != null) {
                                    String message = error.getMessage();
                                    Objects.requireNonNull(message);
                                    // A disconnect error whose message mentions "not connected" is
                                    // treated as success, since the client is down either way.
                                    if (!message.contains("not connected")) {
                                        FirebaseCrashlytics.getInstance().log("general");
                                        FirebaseCrashlytics.getInstance().log("mqttFailure");
                                        FirebaseCrashlytics.getInstance().log("Failed to disconnect from MQTT");
                                        FirebaseCrashlytics.getInstance().recordException(error);
                                        // Any other disconnect error leaves both state and
                                        // isSubscribed unchanged and reports failure.
                                        completion.completion(false);
                                        return;
                                    }
                                }
                                setState(DeviceState.OFFLINE);
                                isSubscribed = false;
                                completion.completion(true);
                            });
                }
                break;
            case DeviceState.CALLING:
                // The target is CALLING. From OFFLINE or CONNECTING, ONLINE is reached first; from
                // DND, ONLINE or CALLING it needs a live library connection.
                switch (state) {
                    case DeviceState.OFFLINE:
                    case DeviceState.CONNECTING:
                        setState(DeviceState.ONLINE, succeeded -> {
                            if (succeeded) {
                                setState(DeviceState.CALLING);
                                completion.completion(true);
                            } else {
                                completion.completion(false);
                            }
                        });
                        break;
                    case DeviceState.DND:
                        if (mClient.getState().isConnected()) {
                            setState(DeviceState.CALLING);
                            completion.completion(true);
                        } else {
                            // Not connected while in DND: reset through OFFLINE, then retry
                            // CALLING, which now takes the OFFLINE path and connects and
                            // subscribes via ONLINE.
                            setState(DeviceState.OFFLINE, succeeded -> {
                                if (succeeded) {
                                    setState(DeviceState.CALLING, completion);
                                } else {
                                    completion.completion(false);
                                }
                            });
                        }
                        break;
                    case DeviceState.ONLINE:
                    case DeviceState.CALLING:
                        if (mClient.getState().isConnected()) {
                            setState(DeviceState.CALLING);
                            completion.completion(true);
                        } else {
                            setState(
                                    DeviceState.OFFLINE,
                                    succeeded -> {
                                        if (succeeded) {
                                            setState(DeviceState.CALLING, completion);
                                        } else {
                                            completion.completion(false);
                                        }
                                    });
                        }
                        break;
                    case DeviceState.CALL_ESTABLISHMENT:
                    case DeviceState.IN_CALL:
                        // Starting a new call is refused while one is being established or in
                        // progress.
                        completion.completion(false);
                        break;
                }
                break;
            case DeviceState.IN_CALL:
                // The target is IN_CALL, which is reachable only from CALL_ESTABLISHMENT; IN_CALL
                // to IN_CALL reports success, and every other state reports failure.
                switch (state) {
                    case DeviceState.CALL_ESTABLISHMENT:
                        setState(DeviceState.IN_CALL);
                        completion.completion(true);
                        break;
                    case DeviceState.IN_CALL:
                        completion.completion(true);
                        break;
                    default:
                        completion.completion(false);
                }
        }
    }

    /**
     * A raw assignment with no checks and no connection work. The one-argument calls throughout
     * the class resolve to this overload, while two-argument calls go through the transition
     * rules.
     */
    private void setState(String state) {
        mClient.getState().toString();
        this.state = state;
    }

    /**
     * Writes into the singleton, which is the same object as this once getInstance has returned
     * it.
     */
    public void setPeerListener(PalPeerListener listener) {
        sInstance.mPalPeerListener = listener;
    }

    public void setFcmListener(PalFcmListener listener) {
        sInstance.mPalFcmListener = listener;
    }

    public void setEpRelayRtcListener(PalEpRelayListener listener) {
        sInstance.mPalEpRelayListener = listener;
    }

    /**
     * True only in the library's CONNECTED state; connecting or reconnecting states count as not
     * connected.
     */
    public boolean isClientConnected() {
        return mClient != null && mClient.getState() == MqttClientState.CONNECTED;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    /**
     * Returns the stored set itself, so a caller's changes to it affect the topics used by later
     * subscriptions.
     */
    public static HashSet<String> getTopicsArray() {
        return sTopicsArray;
    }

    public static boolean isInitiated() {
        return sIsInitiated;
    }

    public static void setClientId(String clientId) {
        sClientId = clientId;
    }

    public static void setIsInitiated(boolean isInitiated) {
        sIsInitiated = isInitiated;
    }

    public static void setPassword(byte[] password) {
        sPassword = password;
    }

    /**
     * The port string must parse as a decimal int; anything else, including null, throws
     * NumberFormatException, and sPort keeps its old value.
     */
    public static void setPort(String port) {
        sPort = Integer.parseInt(port);
    }

    public static void setServerName(String serverName) {
        sServerName = serverName;
    }

    public static void setTopics(HashSet<String> topics) {
        sTopicsArray = topics;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setUserName(String userName) {
        sUserName = userName;
    }

    /**
     * Subscribes to every configured topic in parallel and calls res once all attempts have
     * finished. An instance already marked subscribed returns immediately.
     */
    public void subscribeToTopics(IResult res) {
        if (isSubscribed())
            return;

        // Counts the topics whose subscription failed
        AtomicInteger count = new AtomicInteger(0);

        // All subscribe requests are sent before any result is awaited; each failure only bumps
        // the shared counter.
        CompletableFuture[] subs = sTopicsArray.stream()
                .map(topic -> subscribeToTopic(count, topic))
                .toArray(CompletableFuture[]::new);

        // allOf completes only after every subscription future has finished. Example: with three
        // topics where one fails, the count is 1, so onFailed runs and isSubscribed stays false,
        // while the other two subscriptions stay active on the broker. An empty topic set
        // completes at once with a count of 0, which counts as success.
        CompletableFuture.allOf(subs).thenRun(() -> {
            if (count.get() == 0) {
                isSubscribed = true;
                res.onSuccess();
            } else {
                res.onFailed();
            }
        });
    }

    /**
     * Incoming messages on this filter go to onMessageArrived through the per-subscription
     * callback, with QoS 0, so the broker delivers each message at most once and never redelivers
     * it.
     */
    private CompletableFuture subscribeToTopic(AtomicInteger errorCount, String topic) {
        Consumer<Mqtt5Publish> consumer = this::onMessageArrived;
        // topicFilter takes "$share/<group>/<filter>" as a shared subscription. A malformed filter
        // or share name throws IllegalArgumentException here.
        return mClient.subscribeWith()
                .topicFilter(topic)
                .qos(MqttQos.AT_MOST_ONCE)
                .callback(consumer)
                .send()
                .thenAccept(subAck -> {
                })
                .exceptionally(e -> {
                    // The failure is counted and turned into a normal null result, so allOf never
                    // fails and the count alone decides success.
                    errorCount.incrementAndGet();
                    e.toString();
                    return null;
                });
    }

    /**
     * Runs on the library's callback thread for each message on any subscribed filter. It parses
     * the JSON, drops duplicates, then acts by type, and most types act only in particular states.
     */
    private void onMessageArrived(Mqtt5Publish incomingMessage) {

        // We will need the topic for some message types (such as calls)
        String msgTopic = incomingMessage.getTopic().toString();
        JSONObject payload;
        String userName;
        try {
            // A payload that is not a JSON object throws JSONException, which the catch at the end
            // logs; the message is then dropped.
            payload = new JSONObject(new String(incomingMessage.getPayloadAsBytes()));

            // When uuid is present it must be a standard UUID string; a malformed one makes
            // UUID.fromString throw IllegalArgumentException, which the catch logs, so the message
            // is dropped.
            String type = payload.optString("type");
            String msof = payload.optString("uuid");
            Timber.i("Got New MQTT Message from type: %s and UUID: %s", type, msof);

            // Skip messages whose UUID was already seen.
            // If the UUID is not supplied in the payload, the message is always processed.
            if (!msof.isEmpty() && mPalMqttSignalingMsgMgr.add(UUID.fromString(msof), type) != null) {
                return;
            }

            switch (type) {
                // A peer's P2P init is acted on only while this device is CALLING; in any other
                // state it is ignored.
                case PalMqttSignaling.MessageType.INIT_P2P: {
                    if (!state.equals(DeviceState.CALLING)) {
                        break;
                    }

                    // Here "from" is read from the nested payload object, unlike
                    // ANSWER/OFFER/CANDIDATE, which read it from the top level.
                    String from = payload.getJSONObject("payload").getString("from");
                    // The recipient is the second topic segment; for example, a topic of the form
                    // "d/<id>/p2p" yields "<id>".
                    String[] parts = msgTopic.split("/");
                    String to = parts[1];
                    setState(
                            DeviceState.CALL_ESTABLISHMENT,
                            succeeded -> {
                                if (succeeded) {
                                    // The listener is told only after the state has moved to
                                    // CALL_ESTABLISHMENT, and it gets a null payload.
                                    mPalPeerListener.onPeerAction(from, to, type, null);
                                }
                            });
                    break;
                }
                case MessageType.ANSWER:
                case MessageType.OFFER:
                // SDP and ICE messages are forwarded only while a call is being established or is
                // running; earlier ones are dropped, not queued.
                case MessageType.CANDIDATE: {
                    if (!state.equals(DeviceState.IN_CALL) &&
                            !state.equals(DeviceState.CALL_ESTABLISHMENT)) {
                        // we're not ready yet - ignore message.
                        break;
                    }
                    // "from" is required at the top level, and "payload" must be an object; if
                    // either is missing, a JSONException skips the listener.
                    String from = payload.getString("from");

                    JSONObject sdp = payload.getJSONObject("payload");
                    String[] parts = msgTopic.split("/");
                    String to = parts[1];
                    if (mPalPeerListener != null) {
                        mPalPeerListener.onPeerAction(from, to, type, sdp);
                    }
                    break;
                }
                case MessageType.END_CALL:
                // Ends the current call or attempt when the state is CALLING, IN_CALL,
                // CALL_ESTABLISHMENT or CONNECTING.
                case MessageType.TIMEOUT_GROUP: {
                    if (!state.equals(DeviceState.CALLING) &&
                            !state.equals(DeviceState.IN_CALL) &&
                            !state.equals(DeviceState.CALL_ESTABLISHMENT) &&
                            !state.equals(DeviceState.CONNECTING)) {
                        break;
                    }

                    JSONObject p = payload.getJSONObject("payload");
                    // The result is not used, but a payload without "from" throws here and the
                    // call is not ended.
                    p.getString("from");
                    userName = p.optString("displayName");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A missing reason defaults to 0; below API 26 nothing is done for this
                        // message.
                        onCallEnded(userName, p.optInt("reason", 0));
                    }
                    break;
                }
                // These types are recognized but need no handling here.
                case PalMqttSignaling.MessageType.CALL_GROUP:
                case PalMqttSignaling.MessageType.CALL_P2P:
                case PalMqttSignaling.MessageType.INIT_GROUP:
                case PalMqttSignaling.MessageType.REJECT:
                case PalMqttSignaling.MessageType.ADD_USER:
                case PalMqttSignaling.MessageType.REMOVE_USERS:
                case PalMqttSignaling.MessageType.GET_INFO:
                case PalMqttSignaling.MessageType.OPEN_RELAY:
                case PalMqttSignaling.MessageType.INSTALLATION_PROGRESS:
                case PalMqttSignaling.MessageType.RESYNC:
                case PalMqttSignaling.MessageType.OTA:
                    break;
                // Another device or user answered a group call; ignored while this device is
                // already in a call or in DND.
                case PalMqttSignaling.MessageType.CALL_ANSWERED_GROUP: {
                    if (state.equals(DeviceState.IN_CALL) || state.equals(DeviceState.DND)) {
                        break;
                    }

                    payload = payload.getJSONObject("payload");
                    String from1 = payload.getString("userId");
                    String name = payload.getString("userName");

                    // A topic without a second segment leaves deviceNum empty instead of failing.
                    String[] tokens = msgTopic.split("/");
                    String deviceNum = "";
                    if (tokens.length > 1) {
                        deviceNum = tokens[1];
                    }

                    Timber.i("Call answered by name: %s, number: %s from: %s", name, from1, deviceNum);

                    // Picked up by another user.
                    if (!sUserId.equals(from1) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Someone else answered: the UI and call service are told and the state
                        // returns to ONLINE.
                        onCallPickedUpBy(from1, name, deviceNum);
                        break;
                    }
                    // This user's own answer, or any answer below API 26, re-runs the current
                    // state through the transition rules; for example, CALLING stays CALLING if
                    // connected and otherwise reconnects first.
                    setState(state, res -> {
                    });

                    break;
                }
                // The payload object and its "from" field are required; below API 26 the message
                // is only parsed.
                case PalMqttSignaling.MessageType.BUSY: {
                    payload = payload.getJSONObject("payload");
                    String from = payload.getString("from");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        onCallRecipientBusy(from);
                    }

                    break;
                }
                // A missing isOk flag is treated as false.
                case MessageType.VP_STATUS:
                    payload = payload.getJSONObject("payload");

                    boolean okToRing = payload.optBoolean("isOk", false);

                    if (mPalFcmListener != null) {
                        mPalFcmListener.okToRing(okToRing);
                    }
                    break;
                // The relay number, sender and success flag are all required; a missing one throws
                // and the listener is not called.
                case PalMqttSignaling.MessageType.OPEN_RELAY_RESULT:
                    payload = payload.getJSONObject("payload");
                    String relayFrom = payload.getString("from");
                    String relayDeviceNum = payload.getString("relayNum");
                    boolean isOk = payload.getBoolean("success");

                    if (sInstance.mPalEpRelayListener != null) {
                        sInstance.mPalEpRelayListener.onRelayOpened(relayDeviceNum, relayFrom, isOk);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Only JSON and argument errors are caught here; other runtime exceptions from the
            // handlers propagate to the library's callback thread.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("general");
            FirebaseCrashlytics.getInstance().log("mqttFailure");
            FirebaseCrashlytics.getInstance()
                    .log("Got exception while processing an incoming MQTT message");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The callee reported busy: the state returns to ONLINE, then the call service is told to stop
     * with the reason and message extras attached.
     */
    private void onCallRecipientBusy(String from) {
        // MQTT says recipient is busy. Change call state to busy (fail immediately).
        Intent context = new Intent(MainApplication.applicationContext, PalCallService.class);
        context.putExtra("reason", 7);
        context.putExtra("message", "VP in another call");

        // From CALLING or the other call states this sets ONLINE directly, without a connection
        // check.
        setState(DeviceState.ONLINE, res -> {
        });
        //then send action "stopCall"
        context.setAction("stopCallService");
        // The intent's action is set after the state change and just before the service is
        // started, which delivers the stop request.
        MainApplication.applicationContext.startService(context);
    }

    /**
     * Ends a call. If the call was never connected, a missed-call notification is posted; either
     * way two local broadcasts are sent, the state returns to ONLINE and the call service is told
     * to stop.
     */
    private void onCallEnded(String displayName, int reason) {
        Intent context = new Intent(MainApplication.applicationContext, PalCallService.class);

        // Any state other than IN_CALL counts as missed, including CALLING, CALL_ESTABLISHMENT and
        // CONNECTING.
        if (!getInstance().getState().equals(DeviceState.IN_CALL)) {
            // Not in a call - show a missed call notification
            context.putExtra("reason", 4);
            context.putExtra("missedCall", true);

            NotificationManager mNotificationManager = (NotificationManager)
                    MainApplication.applicationContext.
                            getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 26 and above the channel set below replaces this builder's channel id.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(MainApplication.applicationContext, "110");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_pal_logo);
            notificationBuilder.setContentText(TranslationManager.getInstance(MainApplication.applicationContext).getTranslationString("missed_call"));
            notificationBuilder.setContentTitle(displayName);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL);

            // Creating a channel that already exists does nothing, so repeating this on every
            // missed call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "113";
                // Create Notification Channel
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "Missed call channel", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(channelId);
            }

            // The tag and id are fixed, so a new missed-call notification replaces the previous
            // one instead of stacking.
            int PUSH_NOTIFICATION_ID = 38;
            mNotificationManager.notify("callMissedCallNotification",
                    PUSH_NOTIFICATION_ID, notificationBuilder.build());
        }

        // The disconnection-timer cancel is broadcast before endCall, so receivers can stop that
        // timer before reacting to the end of the call.
        Intent params = new Intent("com.dormetor.app.rtcState");
        params.putExtra("type", "cancelDisconnectionTimer");
        LocalBroadcastManager.getInstance(MainApplication.applicationContext).sendBroadcast(params);

        // inform UI about endCall, so it will stop timers
        params = new Intent("com.dormetor.app.rtcState");
        params.putExtra("type", "endCall");
        LocalBroadcastManager.getInstance(MainApplication.applicationContext).sendBroadcast(params);

        // The result is ignored; the stop request below is sent whatever the transition reports.
        setState(DeviceState.ONLINE, new ICompletion() {
            @Override
            public void completion(boolean res) {
            }
        });
        //then send action "stopCall"
        context.putExtra("reason", reason);
        // The extra "reason" set above for a missed call is overwritten here by the message's
        // reason.
        context.setAction("stopCallService");
        MainApplication.applicationContext.startService(context);
    }

    /**
     * Another user answered the group call: the UI is told first, then the state returns to ONLINE
     * and the call service gets a group stop request carrying the answering user and the device
     * number.
     */
    private void onCallPickedUpBy(String from, String name, String callDeviceNumber) {
        // inform UI about call picked by other user
        Intent intent = new Intent("com.dormetor.app.rtcState");
        intent.putExtra("type", "callAnswerGroup");
        intent.putExtra("from", from);
        LocalBroadcastManager.getInstance(MainApplication.applicationContext).sendBroadcast(intent);
        setState(DeviceState.ONLINE, new ICompletion() {
            @Override
            public void completion(boolean res) {

            }
        });
        Intent context = new Intent(MainApplication.applicationContext, PalCallService.class);
        context.putExtra("reason", 11);
        context.putExtra("from", from);
        context.putExtra("fromName", name);
        context.putExtra("vpName", callDeviceNumber);
        context.setAction("stopCallServiceGroup");
        MainApplication.applicationContext.startService(context);
    }

    /**
     * Wraps payload in an envelope with from, to, type and a fresh uuid, picks a topic from type,
     * and publishes about 20 ms later on an Rx computation thread. The method returns before the
     * publish happens, and res is called from the library's completion thread.
     */
    @SuppressLint("NewApi")
    public void sendMessage(Peer peer, String type, JSONObject payload, String deviceNum, IResult res)
            throws JSONException {
        AtomicInteger count = new AtomicInteger(0);
        JSONObject message = new JSONObject();
        // Without a peer the envelope has no from or to fields.
        if (peer != null) {
            message.put("from", peer.getSelfId());
            message.put("to", peer.getPeerId());
        }

        message.put("type", type);
        message.put("payload", payload);
        // A fresh random id per message lets receivers that deduplicate, as onMessageArrived does,
        // drop repeated copies.
        message.put("uuid", UUID.randomUUID());

        String topic;
        // Device-directed commands go to the device's p2p topic, group-call messages to its
        // callOffer topic, and every other type, such as ANSWER, OFFER, CANDIDATE or BRIGHTNESS,
        // to the peer's sdp topic.
        switch (type) {
            case MessageType.INIT_P2P:
                // falls through
            case PalMqttSignaling.MessageType.CALL_P2P:
                // falls through
            case PalMqttSignaling.MessageType.CANCEL_P2P:
                // falls through
            case PalMqttSignaling.MessageType.END_CALL:
                // falls through
            case PalMqttSignaling.MessageType.CALL_VOLUME:
                // falls through
            case PalMqttSignaling.MessageType.BUSY:
                // falls through
            case PalMqttSignaling.MessageType.ADB:
                // falls through
            case PalMqttSignaling.MessageType.OPEN_RELAY:
                // falls through
            case PalMqttSignaling.MessageType.LANGUAGE:
                // falls through
            case PalMqttSignaling.MessageType.MISC_VOLUME:
                // falls through
            case PalMqttSignaling.MessageType.FORWARD:
                // falls through
            case PalMqttSignaling.MessageType.VP_STATUS:
                // falls through
            case PalMqttSignaling.MessageType.SET_NETWORK_TYPE:
                // falls through
            case PalMqttSignaling.MessageType.OPEN_RELAY_RESULT:
                // falls through
            case PalMqttSignaling.MessageType.RESYNC:
                // falls through
            case PalMqttSignaling.MessageType.GET_NETWORK_TYPE:
                // falls through
            case PalMqttSignaling.MessageType.REJECT:
                // falls through
            case PalMqttSignaling.MessageType.UPLOAD_LOGS:
                // falls through
            case PalMqttSignaling.MessageType.RESET_INSTALLATION:
                // falls through
            case PalMqttSignaling.MessageType.INIT_GROUP:
                // falls through
            case PalMqttSignaling.MessageType.INSTALLATION_PROGRESS:
                // falls through
            case PalMqttSignaling.MessageType.LED_CONTROL:
                // For example, deviceNum "5" gives "d/5/p2p"; a null deviceNum gives "d/null/p2p"
                // through string concatenation.
                topic = "d/" + deviceNum + "/p2p";
                break;

            case PalMqttSignaling.MessageType.CALL_GROUP:
                // falls through
            case PalMqttSignaling.MessageType.CANCEL_GROUP:
                // falls through
            case PalMqttSignaling.MessageType.TIMEOUT_GROUP:
                // falls through
            case PalMqttSignaling.MessageType.CALL_ANSWERED_GROUP:
                // For example, deviceNum "5" gives "d/5/callOffer".
                topic = "d/" + deviceNum + "/callOffer";
                break;

            default:
                // Uses the peer id, not deviceNum; for example, peer id "42" gives "d/42/sdp", and
                // a null peer gives "d/null/sdp".
                topic = "d/" + (peer != null ? peer.getPeerId() : null) + "/sdp";
                break;
        }

        // The envelope is serialized once here, so changes made to payload after this call are not
        // published.
        byte[] payloadBytes = message.toString().getBytes(StandardCharsets.UTF_8);

        // Publishes the message; every successful publish is counted, and res is told once it has
        // finished. The count rises only when a publish succeeds, so a failed publish reports
        // failure.
        Runnable action = () ->
        {
            // publishWith().topic() rejects a topic with a wildcard (#, +) by IllegalArgumentException.
            // The topic is built from deviceNum or the peer id, so a wildcard in either fails here,
            // inside the publishing action, and res is not called.
            mClient.publishWith().topic(topic).payload(payloadBytes).send().whenComplete((publishResult, error) -> {
                // With a single publish, the count is 1 exactly when it succeeded, so onSuccess
                // and onFailed map directly to success and failure.
                if (error != null) {
                    error.printStackTrace();
                } else {
                    count.incrementAndGet();
                }
                if (count.get() > 0) {
                    res.onSuccess();
                } else {
                    res.onFailed();
                }
            });
        };

        // One publish, 20 ms from now, on the computation scheduler.
        Observable.timer(20L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(tick -> action.run(), error -> {
                });
    }

    /**
     * App-level states compared by string equality; source retention means the annotation only
     * serves compile-time checks, and any equal string, whatever its source, matches these cases.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceState {
        String OFFLINE = "offline";
        String ONLINE = "online";
        String CONNECTING = "connecting";
        String DND = "dnd";
        String CALL_ESTABLISHMENT = "call_establishment";
        String CALLING = "calling";
        String IN_CALL = "in_call";
    }

    /**
     * Values of the JSON "type" field, used both to route outgoing messages to a topic and to
     * dispatch incoming ones.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        String TIMEOUT_GROUP = "timeout_group";
        String GET_NETWORK_TYPE = "get_network_type";
        String INIT_GROUP = "init_group";
        String CANCEL_GROUP = "cancel_group";
        String CALL_GROUP = "call_group";
        String INIT_P2P = "init_p2p";
        String CALL_P2P = "call_p2p";
        String BUSY = "busy";
        String REJECT = "reject";
        String ADD_USER = "add_user";
        String REMOVE_USERS = "remove_users";
        String GET_INFO = "get_info";
        String ANSWER = "answer";
        String OFFER = "offer";
        String OPEN_RELAY = "open_relay";
        /**
         * sendMessage has no case for this type, so it is published to the peer's sdp topic.
         */
        String BRIGHTNESS = "brightness";
        String VP_STATUS = "vp_status";
        String OPEN_RELAY_RESULT = "open_relay_result";
        String ADB = "adb";
        String RESYNC = "resync";
        String RESET_INSTALLATION = "reset_installation";
        String LED_CONTROL = "led_control";
        String MISC_VOLUME = "misc_volume";
        String CALL_VOLUME = "call_volume";
        String FORWARD = "forward";
        String INSTALLATION_PROGRESS = "installation_progress";
        String CANDIDATE = "candidate";
        String CALL_ANSWERED_GROUP = "call_answered_group";
        String END_CALL = "end_call";
        String CANCEL_P2P = "cancel_p2p";
        String UPLOAD_LOGS = "upload_logs";
        String OTA = "ota";
        String SET_NETWORK_TYPE = "set_network_type";
        String LANGUAGE = "language";

    }

    /**
     * String names of ADB operations.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdbOperation {
        String ENABLE_ADB = "enable_adb";
        String ENABLE_WIRELESS_ADB = "enable_wireless_adb";
        String DISABLE_WIRELESS_ADB = "disable_wireless_adb";
    }

    /**
     * Integer codes for installation progress.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InstallationProgress {
        int STARTED = 0;
        int DONE = 1;
        int TIMED_OUT = 2;
        int CANCELLED = 3;
    }

}
