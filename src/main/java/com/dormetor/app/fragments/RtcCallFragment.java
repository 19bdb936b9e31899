/*
 * Runs the in-call video screen for a call with a device. It starts the call service, builds a
 * WebRtcClient once ICE servers are known, and reacts to the client's status callbacks by
 * revealing video, enabling the controls and starting a per-second call timer. ICE server URLs and
 * credentials are cached in the "IceServers" preferences with an expiry in epoch seconds, and are
 * fetched again only when that expiry is zero or already past. When the client reports it is
 * ready, onCallReady sets signaling states and sends an init message over MQTT; a successful send
 * starts media. Remote video feeds two renderers, one per orientation, and a rotation reflows the
 * button bar through ConstraintSets. The relay button drives a Lottie animation from a status
 * LiveData scoped to the activity, and the timer ends the call after a countdown that begins at
 * 01:15.
 */
package com.dormetor.app.fragments;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.END;
import static androidx.constraintlayout.widget.ConstraintSet.START;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.RelayOpenStatusViewModel;
import com.dormetor.app.webRtcLib.AppRTCAudioManager;
import com.dormetor.app.webRtcLib.AppRTCBluetoothManager;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.app.webRtcLib.PalSurfaceViewRenderer;
import com.dormetor.app.webRtcLib.PeerConnectionParameters;
import com.dormetor.app.webRtcLib.WebRtcClient;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.IceServerStruct;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.bodies.LogVpRelay;
import com.dormetor.shared.data.types.responses.RtcStunTurnRes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.rxbinding.view.RxView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

import timber.log.Timber;

public class RtcCallFragment extends Fragment implements WebRtcClient.RtcListener, RtcActivity.OnStopCallDelegate {

    /**
     * Drives the per-second call timer on the main thread. onDestroyView and adjustVideoToPip
     * clear its queue, and the end of the countdown posts the hangup through it.
     */
    final Handler mCallTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * This class posts nothing to it; onStopDisconnectionTimer only empties its queue.
     */
    private final Handler mDisconnectionTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed call seconds shown by the timer. It grows only while callTimerRunning is true and
     * goes back to 0 in onDestroyView.
     */
    int seconds = 0;
    /**
     * Stops a repeated CONNECTED status from starting a second timer, sending another answer
     * broadcast or notifying the service again.
     */
    boolean callTimerRunning = false;
    private RtcActivity mActivity;
    private LottieAnimationView mOpenRelayLa;
    private LottieAnimationView mCountdownAnimation;
    /**
     * True while the microphone is muted; onMicClick flips it and the mic icon follows it.
     */
    private boolean mIsMicrophoneClick;
    /**
     * Whether Bluetooth audio is selected. onBleClick toggles it, and the headset SCO on/off
     * callbacks overwrite it, so the next toggle starts from the real state.
     */
    private boolean mIsBluetoothClick;
    private ImageView mFullScreenIv;
    private ImageView mVpColorIv;
    private ImageView mVpIconIv;
    private ImageView mMicrophoneIv;
    private ImageView mBluetoothIv;
    private TextView mTimerTv;
    /**
     * Replaced on every openRelay call. It holds the pending-status post and the delayed log
     * recording, so updateRelayViews can cancel whatever has not run yet.
     */
    private Handler mStatusHandler;
    private ConstraintLayout mInCallCl;

    /**
     * Call routing values read from the fragment arguments in onViewCreated. onHangupClick sends
     * them back with to and from swapped.
     */
    private String mTo;
    private String mFrom;
    private String mType;
    private String mName;
    private String mCallGroup;
    private int mCallOrder;
    /**
     * True when the call was placed from this endpoint. It picks which branch of onCallReady sends
     * the init message.
     */
    private boolean mEpOutgoing;
    private Guideline mGuideLine;
    private TextView mVpNameConnectingTv;
    private TextView mConnectingTv;
    private ConstraintLayout mColorIconVpCl;
    private Device mVpDevice;
    private ConstraintLayout mRtcCallCl;
    /**
     * Both renderers receive the same remote track; changeWideAngleVideoMode makes only the one
     * that matches the current orientation visible.
     */
    private PalSurfaceViewRenderer mRtcLandscapeSurfaceView;
    private PalSurfaceViewRenderer mRtcPortraitSurfaceView;
    /**
     * One EGL context shared by both renderers and the WebRtcClient, so decoded frames can be
     * drawn in either view.
     */
    private EglBase mRootEglBase;
    private TranslationManager mTranslationManager;
    private ConstraintLayout mVpConnectingCl;
    /**
     * Obtained from ViewModelProvider(mActivity), so the relay status is scoped to the activity
     * rather than to this fragment.
     */
    private RelayOpenStatusViewModel mRelayOpenStatusViewModel;
    /**
     * Null until initStunTurnServers builds it, which may happen later in a network callback; the
     * lifecycle methods check it for null first.
     */
    private WebRtcClient client;
    PalMqttSignaling mPalMqttSignaling;

    private FrameLayout mHangupFl;

    /**
     * Codec names handed to PeerConnectionParameters; init passes VP8 for video and opus for
     * audio.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String VIDEO_CODEC_VP8 = "VP8";

    /**
     * While false, the end of the countdown animation hangs up the call.
     */
    private static final boolean SKIP_CALL_TIMER = false;


    public RtcCallFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates without attaching; the fragment manager adds the view to container itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rtc_call, container, false);
    }

    /**
     * Wires up the call screen: audio callbacks, arguments, the service notification, the relay
     * observer, the renderers and then client setup through init. mActivity must be set before the
     * service intent and the view model use it.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the shared audio manager with this fragment's Bluetooth listener, so headset
        // connection and SCO changes update the Bluetooth button.
        RtcActivity.mPam.start(mBluetoothConnectionListener);

        // The cast assumes the host is RtcActivity. Later steps use mActivity without checking it,
        // so the fragment must be attached by this point.
        if (this.getActivity() != null) {
            mActivity = (RtcActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        mPalMqttSignaling = PalMqttSignaling.getInstance();

        // Missing keys fall back to an empty string for from, callGroup and name, and to 0 for
        // callOrder. to and type stay null when absent.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mFrom = bundle.getString("from", "");
            mCallGroup = bundle.getString("callGroup", "");
            mCallOrder = bundle.getInt("callOrder", 0);
            mTo = bundle.getString("to");
            mType = bundle.getString("type");
            mVpDevice = bundle.getParcelable("vpDevice");
            mName = bundle.getString("name", "");
            mEpOutgoing = bundle.getBoolean("epOutgoing");

        }

        // Created once per view. Both renderers are initialised with its context, and init hands
        // it to the client.
        mRootEglBase = EglBase.create();

        // Tells PalCallService the call was answered and passes the routing fields it needs.
        final Intent intent = new Intent(mActivity, PalCallService.class);
        intent.setAction("answeredCallService");
        intent.putExtra("from", mFrom);
        intent.putExtra("name", mName);
        intent.putExtra("to", mTo);
        intent.putExtra("callGroup", mCallGroup);
        intent.putExtra("callOrder", mCallOrder);
        mActivity.startService(intent);
        // Registers for onStopCall and onStopDisconnectionTimer; onDestroy removes the
        // registration.
        RtcActivity.addOnStopCallDelegate(this);

        mRelayOpenStatusViewModel = new ViewModelProvider(mActivity).get(RelayOpenStatusViewModel.class);
        // The observer is bound to the activity's lifecycle, not the view's, so status changes
        // keep arriving for as long as the activity is active.
        mRelayOpenStatusViewModel.getRelayOpenStatus().observe(mActivity, this::updateRelayViews);

        mRtcLandscapeSurfaceView = view.findViewById(R.id.rtcLandscapeSurfaceView);
        mRtcPortraitSurfaceView = view.findViewById(R.id.rtcPortraitSurfaceView);
        mRtcCallCl = view.findViewById(R.id.rtcCallCl);
        mInCallCl = view.findViewById(R.id.rtcCallButtonsCl);
        mColorIconVpCl = view.findViewById(R.id.colorIconVpCl);
        mVpNameConnectingTv = view.findViewById(R.id.rtcCallVpNameTv);
        mConnectingTv = view.findViewById(R.id.rtcCallConnectingTv);
        mTimerTv = view.findViewById(R.id.rtcCallTimerTv);
        mVpConnectingCl = view.findViewById(R.id.rtcCallConnectingTextCl);
        mVpColorIv = view.findViewById(R.id.rtcCallVpColorIv);
        mVpIconIv = view.findViewById(R.id.rtcCallVpIconIv);
        mOpenRelayLa = view.findViewById(R.id.call_unlock_relay);
        mCountdownAnimation = view.findViewById(R.id.call_countdown_animation);
        mGuideLine = view.findViewById(R.id.rtcCallVpBottomGl);
        mFullScreenIv = view.findViewById(R.id.fullScreenIv);
        // The countdown stays hidden until the timer reaches 01:15.
        mCountdownAnimation.setVisibility(View.INVISIBLE);
        mBluetoothIv = view.findViewById(R.id.bluetoothIv);
        mMicrophoneIv = view.findViewById(R.id.call_mic);
        mHangupFl = view.findViewById(R.id.hangup_fl);
        mIsBluetoothClick = false;
        mIsMicrophoneClick = false;

        // The portrait renderer is clipped to a rounded outline with a 16-pixel corner radius. The
        // landscape renderer is not clipped, because landscape stretches it to fill the screen.
        mRtcPortraitSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mRtcPortraitSurfaceView.setEnableHardwareScaler(true);
        mRtcPortraitSurfaceView.setZOrderMediaOverlay(true);
        mRtcPortraitSurfaceView.setClipToOutline(true);
        mRtcPortraitSurfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 16);
            }
        });

        // Each renderer must be initialised with the shared EGL context before a track sink is
        // attached to it.
        mRtcPortraitSurfaceView.init(mRootEglBase.getEglBaseContext(), null);

        mRtcLandscapeSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mRtcLandscapeSurfaceView.setEnableHardwareScaler(true);
        mRtcLandscapeSurfaceView.setZOrderMediaOverlay(true);
        mRtcLandscapeSurfaceView.init(mRootEglBase.getEglBaseContext(), null);

        // Only the landscape view starts out present; updateViews later calls
        // changeWideAngleVideoMode, which picks the renderer for the real orientation.
        mRtcPortraitSurfaceView.setVisibility(View.GONE);

        setIconAndColor();

        mVpNameConnectingTv.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        mConnectingTv.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        mTimerTv.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);

        mVpNameConnectingTv.setText(mVpDevice.getDisplayName());
        // onStopCall replaces this text with the stop reason when one is given.
        mConnectingTv.setText("Connecting...");

        init();


        // The controls do nothing until the call connects. updateViews(true) attaches their
        // listeners and updateViews(false) removes them; hangup is the exception and works from
        // the start.
        mMicrophoneIv.setOnClickListener(null);
        mBluetoothIv.setOnClickListener(null);


        // Hangup clicks are throttled to one per 3 seconds
        RxView.clicks((mHangupFl)).throttleFirst(3000L, TimeUnit.MILLISECONDS).subscribe(this::hangupClicked);

        mFullScreenIv.setOnClickListener(null);
        mOpenRelayLa.setOnClickListener(null);
    }

    /**
     * Adapts the throttled RxView click stream to onHangupClick.
     */
    private void hangupClicked(Void aVoid) {
        Timber.i("Hangup CLICK");
        onHangupClick();
    }

    /********************************************************/
    /*****************  ONVIEWCREATED END  ******************/
    /********************************************************/

    private void init() {
        // Builds the call parameters with VP8 video and opus audio and passes them on;
        // initStunTurnServers is what actually creates the client.
        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(
                false,
                true,
                false,
                720,
                1080,
                16,
                1,
                VIDEO_CODEC_VP8,
                true,
                1,
                AUDIO_CODEC_OPUS,
                true
                , true
        );

        initStunTurnServers(peerConnectionParameters);

    }

    /**
     * Creates the WebRtcClient with ICE servers and fetches fresh ones only when the cached expiry
     * is missing or past. For example, iceValidUntil 1000 with now at 1200 seconds triggers a
     * fetch, while now at 900 reuses the cache.
     */
    private void initStunTurnServers(PeerConnectionParameters peerConnectionParameters) {
        final SharedPreferences sp = mActivity.getSharedPreferences("IceServers", Context.MODE_PRIVATE);
        long iceValidUntil = sp.getLong("iceValidUntil", 0);
        // Measured in seconds to match validUntil, which is stored below.
        long currentTimestamp = System.currentTimeMillis() / 1000L;
        // 0 is the default when nothing has been cached, so the first call on a device always
        // fetches.
        if (iceValidUntil == 0 || currentTimestamp > iceValidUntil) {
            final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
            Response serverResponse = new Response() {
                @Override
                public void onResponse(Object result) {

                    // The Response callback receives an Object; this cast relies on vpGetStunTurn
                    // delivering an RtcStunTurnRes.
                    RtcStunTurnRes rtcStunTurnRes = (RtcStunTurnRes) result;
                    String dateStr = rtcStunTurnRes.getToken().getDateCreated();
                    // The English locale keeps day and month names parseable whatever language the
                    // device uses.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        Date date = formatter.parse(dateStr);
                        if (date != null) {
                            // Expiry is the creation time plus the TTL, both in seconds. For
                            // example, created at 1,000,000 s with ttl "86400" gives validUntil
                            // 1,086,400.
                            long secondsFromEpoch = date.getTime() / 1000L;
                            long validUntil = secondsFromEpoch + Long.parseLong(rtcStunTurnRes.getToken().getTtl());
                            SharedPreferences.Editor editor = sp.edit();
                            // URLs are stored in a Set, so duplicates collapse in the cache, while
                            // the live list given to the client keeps every entry. All servers
                            // share the token's single username and password.
                            Set<String> iceServerSet = new HashSet<>();
                            for (IceServerStruct iceServerStruct : rtcStunTurnRes.getToken().getIceServers()) {
                                iceServerSet.add(iceServerStruct.getUrl());
                                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(iceServerStruct.getUrl(), rtcStunTurnRes.getToken().getUsername(), rtcStunTurnRes.getToken().getPassword());
                                iceServers.add(iceServer);
                            }
                            editor.putStringSet("IceServers", iceServerSet);
                            editor.putLong("iceValidUntil", validUntil);
                            editor.putString("iceUsername", rtcStunTurnRes.getToken().getUsername());
                            editor.putString("icePassword", rtcStunTurnRes.getToken().getPassword());
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // read by getStunTurn already hold the new values.
                            editor.apply();

                            // The client gets the freshly built list directly instead of reading
                            // it back from preferences.
                            client = new WebRtcClient(RtcCallFragment.this, peerConnectionParameters, mRootEglBase, mActivity, iceServers, false);
                        }
                    } catch (ParseException e) {
                        // When the date does not parse, nothing is cached and client stays null;
                        // onResume, onPause and onDestroy cope with that through their null
                        // checks.
                        e.printStackTrace();
                    }

                }

                // If nothing was ever cached, getStunTurn returns an empty list and the client is
                // built without ICE servers.
                @Override
                public void onFailed(Object error) {
                    // Without fresh servers the client is built from whatever the cache holds.
                    client = new WebRtcClient(RtcCallFragment.this, peerConnectionParameters, mRootEglBase, mActivity, getStunTurn(), false);
                }

                @Override
                public void onSubscribed(Disposable disposable) {

                }
            };

            // Asynchronous: client stays null until one of the callbacks above runs.
            ConnectionManager.getInstance().vpGetStunTurn(MainApplication.applicationContext, serverResponse);

        } else {
            // The cache is still valid, so the client is built at once from the stored servers.
            client = new WebRtcClient(RtcCallFragment.this, peerConnectionParameters, mRootEglBase, mActivity, getStunTurn(), false);
        }
    }

    /**
     * Checks isFinishing, so a second stop path does not finish the task again.
     * finishAndRemoveTask also drops the task from the recents list.
     */
    private void finishActivity() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finishAndRemoveTask();
        }
    }

    /**
     * Rebuilds ICE servers from the cache, applying the one stored username and password to every
     * URL, with empty strings when they are absent. The order follows Set iteration, not the order
     * the server sent.
     */
    private LinkedList<PeerConnection.IceServer> getStunTurn() {
        final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        SharedPreferences sp = mActivity.getSharedPreferences("IceServers", Context.MODE_PRIVATE);
        String iceUserName = sp.getString("iceUsername", "");
        String icePassword = sp.getString("icePassword", "");
        Set<String> iceServersStrings = sp.getStringSet("IceServers", new HashSet<>());
        if (iceServersStrings != null) {
            for (String string : iceServersStrings) {
                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(string, iceUserName, icePassword);
                iceServers.add(iceServer);
            }
        }
        return iceServers;
    }

    /**
     * Drives the relay button from the shared status. Status 1 loops the first segment and
     * disables the button. Status 2 plays the rest once, then reverses. Statuses 3 and 4 cancel
     * pending relay work, rewind the animation and set the status back to 0, which falls through
     * to default.
     */
    private void updateRelayViews(Integer status) {
        mVpDevice.getId();

        switch (status) {
            case 3:
            case 4:
                /*
                 * Back to idle: stop the status handler and reverse the animation
                 * */
                if (mStatusHandler != null)
                    mStatusHandler.removeCallbacksAndMessages(null);
                // Pausing stops the infinite loop set for status 1 before the rewind.
                if (mOpenRelayLa.isAnimating()) {
                    mOpenRelayLa.pauseAnimation();
                }
                mOpenRelayLa.setEnabled(true);
                // Step 3 only rewinds to frame 0 with negative speed; it does not start playback.
                playRelayAnimation(3);

                // Setting 0 notifies this observer again, which lands in default and does nothing,
                // so the cycle stops here.
                mRelayOpenStatusViewModel.setRelayOpenStatus(0);
                break;

            case 2:
                /*
                 * stops any status running handler and plays the rest of the animation
                 * */
                if (mStatusHandler != null)
                    mStatusHandler.removeCallbacksAndMessages(null);
                mOpenRelayLa.setEnabled(true);
                // A repeat count of 0 ends the loop, so onAnimationEnd fires and chains into the
                // reverse step.
                mOpenRelayLa.setRepeatCount(0);
                playRelayAnimation(2);

                break;

            case 1:
                /*
                 * starting full animation first stage
                 * */
                mOpenRelayLa.setRepeatCount(LottieDrawable.INFINITE);
                // Disabled while the open request is pending, so further taps send no more
                // commands; statuses 2, 3 and 4 enable it again.
                mOpenRelayLa.setEnabled(false);

                getButtonAnimationValues(getResources().getConfiguration());
                playRelayAnimation(1);
                break;

            default:
                break;
        }

    }

    /**
     * Returns a start and end guide percentage: 0.7 to 0.6 for any orientation other than
     * landscape, and 0.5 to 0.3 for landscape.
     */
    private Pair<Float, Float> getButtonAnimationValues(Configuration configuration) {
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return new Pair<>(0.7f, 0.6f);
        } else {
            return new Pair<>(0.5f, 0.3f);
        }
    }

    /**
     * Animates the view's guidePercent from values[0] to values[1] with ease-in-out. The view must
     * have ConstraintLayout.LayoutParams, and at least two values are required; each frame sets
     * the params again, which triggers a relayout.
     */
    private void animateRelayPress(View view, long duration, float... values) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(values[0], values[1]);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            params1.guidePercent = (float) valueAnimator1.getAnimatedValue();
            view.setLayoutParams(params1);
        });
        valueAnimator.start();
    }

    /**
     * Returns early for a null track or a missing EGL context. Otherwise both renderers receive
     * every frame, and visibility decides which one is seen.
     */
    private void attachTrackSinks(VideoTrack track) {
        if (track == null || mRootEglBase == null || mRootEglBase.getEglBaseContext() == null) {
            return;
        }
        track.addSink(mRtcPortraitSurfaceView);
        track.addSink(mRtcLandscapeSurfaceView);
    }

    /**
     * runOnUiThread runs the update at once when already on the main thread and posts it
     * otherwise, because views can only be touched on the main thread.
     */
    private void setViews(boolean show) {
        mActivity.runOnUiThread(() -> updateViews(show));
    }

    /**
     * Switches between the connected and connecting looks in one animated pass: timer size and
     * visibility, header background, video alpha and control listeners.
     */
    private void updateViews(boolean show) {
        try {
            mTimerTv.setTextSize(show ? 20.0f : 16.0f);
            mVpConnectingCl.setBackgroundColor(show ? ContextCompat.getColor(mActivity, R.color.transparent) : ContextCompat.getColor(mActivity, R.color.colorPrimary));

            Transition transition = new AutoTransition();
            transition.setDuration(1000L);
            // Layout changes made after this call animate over 1000 ms inside mRtcCallCl.
            TransitionManager.beginDelayedTransition(mRtcCallCl, transition);

            mConnectingTv.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mTimerTv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mColorIconVpCl.setVisibility(show ? View.GONE : View.VISIBLE);

            // Renderers keep their orientation-based visibility and are shown or hidden through
            // alpha only.
            mRtcPortraitSurfaceView.setAlpha(show ? 1 : 0);
            mRtcLandscapeSurfaceView.setAlpha(show ? 1 : 0);

            // Listeners exist only while connected, so taps on mic, Bluetooth, fullscreen or relay
            // during connecting do nothing.
            mMicrophoneIv.setOnClickListener(show ? this::onMicClick : null);
            mBluetoothIv.setOnClickListener(show ? this::onBleClick : null);
            mFullScreenIv.setOnClickListener(show ? this::onFullScreenClick : null);
            mOpenRelayLa.setOnClickListener(show ? this::onOpenRelayClick : null);
            changeWideAngleVideoMode(mActivity.getResources().getConfiguration());
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().log("vp");
            FirebaseCrashlytics.getInstance().log("nullFailure");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Falls back to a barrier icon when no icon is given. Without a colour the tint is 0, fully
     * transparent, which under SRC_ATOP leaves the image unchanged. A malformed colour string
     * makes Color.parseColor throw IllegalArgumentException.
     */
    private void setIconAndColor() {
        Pair<Integer, String> details = Utils.getIconAndColor(mVpDevice);

        mVpIconIv.setImageResource(details.first != null ? details.first : R.drawable.ic_barrier_36dp);

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(details.second != null ? Color.parseColor(details.second) : 0, PorterDuff.Mode.SRC_ATOP);

        mVpColorIv.setColorFilter(porterDuffColorFilter);
    }

    /**
     * Appends a relay entry to the activity's log and stores it under the call UUID, then sets
     * status 4 so the button resets. It runs 8 s after openRelay unless a status of 2, 3 or 4
     * clears mStatusHandler first.
     */
    private void recordRelayLog() {

        LogBody logBody = mActivity.getLogVp();
        ArrayList<LogVpRelay> logVpRelays = mActivity.getLogVpRelayList();
        logBody.setOperation("sr1");
        logBody.setLogReason(0);
        long timeStampNow = System.currentTimeMillis() / 1000;
        // The stored timeStampLong is added to local epoch seconds; for example, now 1,700 with a
        // stored 30 gives 1,730.
        final long timeStampLong = Preferences.from(mActivity).getLong("timeStampLong");
        Long openedTime = timeStampNow + timeStampLong;
        LogVpRelay logVpRelay = new LogVpRelay(openedTime, false);
        // The list belongs to the activity and is appended in place, so each open during the call
        // adds another entry to the array written below.
        logVpRelays.add(logVpRelay);
        logBody.setRelay1Log(logVpRelays.toArray(new LogVpRelay[logVpRelays.size()]));
        PendingLogsManager.getInstance().saveLogToSharedPreferences(RtcActivity.callUUID, logBody);
        mRelayOpenStatusViewModel.setRelayOpenStatus(4);
    }

    /**
     * Hides the button bar while isInMode is true. Leaving that mode while the app is in the
     * background hangs up. Entering it while the relay status is 2 schedules a hangup 5 s later.
     */
    public void adjustVideoToPip(boolean isInMode) {
        boolean isInForeground = Utils.isAppInForeground(mActivity);
        mInCallCl.setVisibility(isInMode ? View.INVISIBLE : View.VISIBLE);
        if (!isInMode && !isInForeground) {
            onHangupClick();
        } else if (isInMode) {
            if (mRelayOpenStatusViewModel.getRelayOpenStatus() != null && mRelayOpenStatusViewModel.getRelayOpenStatus().getValue() != null && mRelayOpenStatusViewModel.getRelayOpenStatus().getValue() == 2) {
                // Clearing this handler also removes the per-second timer runnable, so the shown
                // time stops until the hangup runs.
                mCallTimerHandler.removeCallbacksAndMessages(null);
                mCallTimerHandler.postDelayed(this::onHangupClick, 5000);
            }

        }

    }

    /**
     * Rebuilds the layout for the orientation. Landscape goes fullscreen with a 120 dp wide column
     * of buttons at the right edge; portrait clears fullscreen and uses a 120 dp high bar along
     * the bottom. Any other orientation changes nothing.
     */
    private void changeWideAngleVideoMode(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mFullScreenIv.setImageResource(R.drawable.baseline_fullscreen_exit_32);
            // The guideline sits at 0.5 in landscape and 0.7 in portrait.
            mGuideLine.setGuidelinePercent(0.5f);
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mRtcPortraitSurfaceView.setVisibility(View.GONE);
            mRtcLandscapeSurfaceView.setVisibility(View.VISIBLE);

            // New params replace the renderer's old constraints; MATCH_PARENT makes it fill the
            // parent.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            mRtcLandscapeSurfaceView.setLayoutParams(params);

            // Converts 120 dp to pixels; for example, density 3.0 gives 360 px.
            ConstraintLayout.LayoutParams buttonsParams = new ConstraintLayout.LayoutParams((int) (120 * mActivity.getResources().getDisplayMetrics().density), ConstraintLayout.LayoutParams.MATCH_PARENT);
            buttonsParams.setMargins(0, 0, 0, 0);
            mInCallCl.setLayoutParams(buttonsParams);

            /*
             *Updating mRtcCallCl to button vertical centering */

            ConstraintSet mRtcCallClConstraintSet = new ConstraintSet();
            // clone copies the current constraints, so only the connections set below change.
            mRtcCallClConstraintSet.clone(mRtcCallCl);


            // Linking top and bottom to the parent centers the column vertically; the end link
            // pins it to the right edge.
            mRtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, TOP, R.id.rtcCallCl, TOP, 0);
            mRtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, BOTTOM, R.id.rtcCallCl, BOTTOM, 0);
            mRtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, END, R.id.rtcCallCl, END, 0);

            mRtcCallClConstraintSet.applyTo(mRtcCallCl);


            /*
            * Stacking rtc buttons vertically
            * */

            ConstraintSet buttonsConstraintSet = new ConstraintSet();
            // Vertical chain from top to bottom: relay, Bluetooth, fullscreen, mic, hangup. Each
            // view links to both neighbours, and the ends link to the container.
            buttonsConstraintSet.clone(mInCallCl);

            buttonsConstraintSet.connect(R.id.hangup_fl, TOP, R.id.call_mic, BOTTOM, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);

            buttonsConstraintSet.connect(R.id.call_mic, TOP, R.id.fullScreenIv, BOTTOM, 0);
            buttonsConstraintSet.connect(R.id.call_mic, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.call_mic, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.call_mic, BOTTOM, R.id.hangup_fl, TOP, 0);

            buttonsConstraintSet.connect(R.id.call_unlock_relay, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, BOTTOM, R.id.bluetoothIv, TOP, 0);

            buttonsConstraintSet.connect(R.id.fullScreenIv, TOP, R.id.bluetoothIv, BOTTOM, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, BOTTOM, R.id.call_mic, TOP, 0);

            buttonsConstraintSet.connect(R.id.bluetoothIv, TOP, R.id.call_unlock_relay, BOTTOM, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, BOTTOM, R.id.fullScreenIv, TOP, 0);


            buttonsConstraintSet.applyTo(mInCallCl);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Undoes the landscape changes: no fullscreen flag, the portrait renderer shown and
            // the relay scale back to 1.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mRtcPortraitSurfaceView.setVisibility(View.VISIBLE);
            mRtcLandscapeSurfaceView.setVisibility(View.GONE);
            mOpenRelayLa.setScaleX(1);
            mOpenRelayLa.setScaleY(1);
            mFullScreenIv.setImageResource(R.drawable.outline_fullscreen_32);

            mGuideLine.setGuidelinePercent(0.7f);

            ConstraintLayout.LayoutParams buttonsParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (int) (120 * mActivity.getResources().getDisplayMetrics().density));
            buttonsParams.setMargins(0, 0, 0, 0);
            mInCallCl.setLayoutParams(buttonsParams);

            /*
             *updating mRtcCallCl to buttons horizontal centering */

            ConstraintSet rtcCallClConstraintSet = new ConstraintSet();
            // Start, end and bottom links pin the bar to the bottom edge of the screen.
            rtcCallClConstraintSet.clone(mRtcCallCl);

            rtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, START, R.id.rtcCallCl, START, 0);
            rtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, BOTTOM, R.id.rtcCallCl, BOTTOM, 0);
            rtcCallClConstraintSet.connect(R.id.rtcCallButtonsCl, END, R.id.rtcCallCl, END, 0);

            rtcCallClConstraintSet.applyTo(mRtcCallCl);


            /*
             * Updating rtc call vertical buttons to horizontal
             * */
            ConstraintSet buttonsConstraintSet = new ConstraintSet();
            // Horizontal chain from left to right: hangup, mic, fullscreen, Bluetooth, relay. The
            // 1:1 ratios keep every button square.
            buttonsConstraintSet.clone(mInCallCl);
            buttonsConstraintSet.connect(R.id.hangup_fl, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, START, R.id.rtcCallButtonsCl, START, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, END, R.id.call_mic, START, 0);
            buttonsConstraintSet.connect(R.id.hangup_fl, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);
            buttonsConstraintSet.setDimensionRatio(R.id.hangup_fl, "1:1");

            buttonsConstraintSet.connect(R.id.call_mic, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.call_mic, START, R.id.hangup_fl, END, 0);
            buttonsConstraintSet.connect(R.id.call_mic, END, R.id.fullScreenIv, START, 0);
            buttonsConstraintSet.connect(R.id.call_mic, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);
            buttonsConstraintSet.setDimensionRatio(R.id.call_mic, "1:1");

            buttonsConstraintSet.connect(R.id.call_unlock_relay, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, START, R.id.bluetoothIv, END, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, END, R.id.rtcCallButtonsCl, END, 0);
            buttonsConstraintSet.connect(R.id.call_unlock_relay, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);
            buttonsConstraintSet.setDimensionRatio(R.id.call_unlock_relay, "1:1");

            buttonsConstraintSet.connect(R.id.fullScreenIv, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, START, R.id.call_mic, END, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, END, R.id.bluetoothIv, START, 0);
            buttonsConstraintSet.connect(R.id.fullScreenIv, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);
            buttonsConstraintSet.setDimensionRatio(R.id.fullScreenIv, "1:1");

            buttonsConstraintSet.connect(R.id.bluetoothIv, TOP, R.id.rtcCallButtonsCl, TOP, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, START, R.id.fullScreenIv, END, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, END, R.id.call_unlock_relay, START, 0);
            buttonsConstraintSet.connect(R.id.bluetoothIv, BOTTOM, R.id.rtcCallButtonsCl, BOTTOM, 0);
            buttonsConstraintSet.setDimensionRatio(R.id.bluetoothIv, "1:1");

            buttonsConstraintSet.applyTo(mInCallCl);

        }
    }

    /**
     * Maps a step to Lottie progress bounds as fractions of the composition: 1 gives 0 to 0.6, 2
     * gives 0.6 to 1, 3 gives 0 to 1, and anything else gives 0.75 to 1.
     */
    private Pair<Float, Float> getMinMaxFrame(int animationCounter) {
        switch (animationCounter) {
            case 1:
                /*Open relay*/
                return new Pair<>(0F, 0.6f);
            case 2:
                /*after reach green*/
                return new Pair<>(0.6f, 1F);
            case 3:
                /*Close relay reverse*/
                return new Pair<>(0F, 1f);
            default:
                /*Idle state*/
                return new Pair<>(0.75f, 1F);
        }
    }

    /**
     * Runs as the first message on mStatusHandler; status 1 starts the looping animation through
     * the observer.
     */
    private void markRelayPendingState() {
        mRelayOpenStatusViewModel.setRelayOpenStatus(1);
    }

    /**
     * Sends open_relay for relay 1 to the normalized device id over MQTT. The UI follows only the
     * status LiveData: 1 right away, then 4 after 8 s through recordRelayLog unless a later status
     * clears the handler.
     */
    private void openRelay() {
        String id = mVpDevice.getId();
        mStatusHandler = new Handler(Looper.getMainLooper());
        mStatusHandler.post(this::markRelayPendingState);
        mStatusHandler.postDelayed(this::recordRelayLog, 8000);
        try {
            JSONObject msg = new JSONObject();
            String from = Preferences.from(mActivity).getString("userId");
            // The stored user id goes through Utils.getMqttServerUserId before it is sent as from.
            from = Utils.getMqttServerUserId(from, mActivity);
            msg.put("relayNum", "1");
            msg.put("from", from);
            msg.put("duringCall", true);
            // The callbacks are empty, so send success or failure shows up only through the status
            // LiveData.
            PalMqttSignaling.getInstance().sendMessage(null, "open_relay", msg, Utils.deviceIdNormalizer(id), new PalMqttSignaling.IResult() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailed() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets bounds and direction for a step: speed -0.5 for step 3 and 0.5 otherwise. Step 3 only
     * moves to frame 0, while the other steps start playback. Listeners are replaced each time, so
     * only the latest step's end handler runs, and the end of step 2 chains into step 3.
     */
    private void playRelayAnimation(int animationCounter) {
        Pair<Float, Float> frame = getMinMaxFrame(animationCounter);
        mOpenRelayLa.setSpeed(animationCounter == 3 ? -0.5f : 0.5f);
        mOpenRelayLa.setMinAndMaxProgress(frame.first, frame.second);
        if (animationCounter == 3) {
            mOpenRelayLa.setFrame(0);
        } else {
            mOpenRelayLa.playAnimation();
        }
        mOpenRelayLa.removeAllAnimatorListeners();
        mOpenRelayLa.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationCounter == 2) {
                    playRelayAnimation(3);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Called on SCO on/off; it updates both the toggle state and the highlight so they match the
     * actual audio route.
     */
    private void onBleHeadsetSoundChanged(boolean state) {
        mIsBluetoothClick = state;
        mBluetoothIv.setBackground(mIsBluetoothClick ? ContextCompat.getDrawable(mActivity, R.drawable.rounded_bg_grey_clicked) : ContextCompat.getDrawable(mActivity, R.color.transparent));
    }

    /**
     * The Bluetooth button is visible only while a headset is connected.
     */
    private void onBleHeadsetConnectionChanged(boolean isOn) {
        mBluetoothIv.setVisibility(isOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Given to RtcActivity.mPam.start in onViewCreated. Connect and disconnect map to button
     * visibility, and SCO on/off to its selected state.
     */
    private final AppRTCBluetoothManager.BluetoothConnectionListener mBluetoothConnectionListener = new AppRTCBluetoothManager.BluetoothConnectionListener() {
        @Override
        public void onHeadsetConnected() {
            onBleHeadsetConnectionChanged(true);
        }

        @Override
        public void onHeadsetDisconnected() {
            onBleHeadsetConnectionChanged(false);
        }

        @Override
        public void onHeadsetScoOff() {
            onBleHeadsetSoundChanged(false);
        }

        @Override
        public void onHeadsetScoOn() {
            onBleHeadsetSoundChanged(true);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Back is intercepted: instead of leaving the screen, it broadcasts endCall on the
        // rtcState action. addCallback(this, ...) ties the callback to this fragment's lifecycle.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent("com.dormetor.app.rtcState");
                intent.putExtra("type", "endCall");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of recreating the activity only when the activity declares it
        // handles configuration changes.
        changeWideAngleVideoMode(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client may still be null while the ICE fetch is pending.
        if (client != null) client.onResume(mRtcLandscapeSurfaceView, mRtcPortraitSurfaceView);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (client != null) client.onPause(mRtcLandscapeSurfaceView, mRtcPortraitSurfaceView);
    }

    /**
     * Stops the timer runnable and resets the counter. Renderer references are dropped later, in
     * onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callTimerRunning = false;
        mCallTimerHandler.removeCallbacksAndMessages(null);
        seconds = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the client first, then drops the renderer references; later view updates that
        // touch them fall into the NPE guard in updateViews.
        if (client != null) client.onDestroy();
        RtcActivity.removeOnStopCallDelegate(this);
        mRtcLandscapeSurfaceView = null;
        mRtcPortraitSurfaceView = null;
    }

    @Override
    public void onStopDisconnectionTimer() {
        mDisconnectionTimerHandler.removeCallbacksAndMessages(null);
    }

    /********************************************************/
    /*****************  CLICKLISTENERS START  ***************/
    /********************************************************/

    private void onFullScreenClick(View view) {
        // Requests the opposite orientation while still allowing sensor flips; the resulting
        // configuration change runs changeWideAngleVideoMode.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

    }

    private void onOpenRelayClick(View view) {
        openRelay();
    }

    /**
     * Toggles mute on the shared audio manager and does nothing when it is null. The icon and
     * highlight follow the muted state.
     */
    private void onMicClick(View view) {
        AppRTCAudioManager mAudioManager = RtcActivity.mPam;
        if (mAudioManager != null) {
            mIsMicrophoneClick = !mIsMicrophoneClick;
            mAudioManager.setMicrophoneMute(mIsMicrophoneClick);
            mMicrophoneIv.setImageResource(mIsMicrophoneClick ? R.drawable.ic_baseline_mic_off_32 : R.drawable.ic_baseline_mic_32);
            mMicrophoneIv.setBackground(mIsMicrophoneClick ? ContextCompat.getDrawable(mActivity, R.drawable.rounded_bg_grey_clicked) : ContextCompat.getDrawable(mActivity, R.color.transparent));
        }
    }

    /**
     * Switches between Bluetooth and speakerphone output; SCO callbacks can later overwrite
     * mIsBluetoothClick.
     */
    private void onBleClick(View view) {
        mIsBluetoothClick = !mIsBluetoothClick;
        RtcActivity.mPam.setAudioDeviceInternal(mIsBluetoothClick ? AppRTCAudioManager.AudioDevice.BLUETOOTH : AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        mBluetoothIv.setBackground(mIsBluetoothClick ? ContextCompat.getDrawable(mActivity, R.drawable.rounded_bg_grey_clicked) : ContextCompat.getDrawable(mActivity, R.color.transparent));
    }

    /**
     * Asks PalCallService to stop the call with reason 2, with to and from swapped relative to the
     * arguments, then stops the client and both renderers. The button, a FAILED status, the mode
     * logic and the countdown end all reach it, so it can run more than once.
     */
    final void onHangupClick() {
        if (RtcActivity.mPam != null) {
            RtcActivity.mPam.startClickSound();
        }
        Intent intent = new Intent(MainApplication.applicationContext, PalCallService.class);
        intent.putExtra("reason", 2);
        Bundle bundle = new Bundle();
        bundle.putString("to", mFrom);
        bundle.putString("from", mTo);
        bundle.putString("callGroup", mCallGroup);
        bundle.putInt("callOrder", mCallOrder);
        intent.putExtras(bundle);
        intent.setAction("stopCallWithMessageService");
        mActivity.startService(intent);

        if (client != null) client.stop(mRtcPortraitSurfaceView, mRtcLandscapeSurfaceView);
    }


    /********************************************************/
    /*****************  CLICKLISTENERS END   ****************/
    /********************************************************/

    @Override
    public void onStatusChanged(String newStatus) {
        // CONNECTED can arrive more than once. Only the first one starts the timer, broadcasts
        // answer and notifies the service, but the views are refreshed every time.
        switch (newStatus) {
            case "CONNECTED":
                // Publishes the in_call state; the result is ignored.
                mPalMqttSignaling.setState("in_call", RtcCallFragment::ignoreStatusChange);
                if (!callTimerRunning) {
                    Intent i = new Intent("com.dormetor.app.rtcState");
                    i.putExtra("type", "answer");
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);

                    Intent intent = new Intent(mActivity, PalCallService.class);
                    intent.setAction("connectedCallService");
                    mActivity.startService(intent);

                    // The first tick comes after 1 s; runTimer then reposts itself every second.
                    mCallTimerHandler.postDelayed(this::runTimer, 1000);
                    callTimerRunning = true;
                }
                setViews(true);


                break;
            // Hides the video and disables the controls but leaves the timer running.
            case "DISCONNECTED":
                setViews(false);


                break;
            case "FAILED":
                Timber.i("onStatusChanged to FAILED");
                // A failed connection hangs up exactly as a user press would.
                onHangupClick();
                break;
        }
    }

    /**
     * No-op callback for setState results that need no handling.
     */
    private static void ignoreStatusChange(boolean data) {
    }

    /**
     * Stops media, then finishes the task: after 5 s when a reason is given (shown in the
     * connecting text), otherwise on the next pass of the main loop.
     */
    @Override
    public void onStopCall(String text) {
        if (client != null)
            client.stop(mRtcPortraitSurfaceView, mRtcLandscapeSurfaceView);

        /*
         * update vp status connecting text with reason, and delay for finishing activity*/
        Runnable finishingCall = this::finishActivity;

        if (text != null) {
            mConnectingTv.setText(text);
            new Handler(Looper.getMainLooper()).postDelayed(finishingCall, 5000);
        } else
            new Handler(Looper.getMainLooper()).post(finishingCall);
    }

    /**
     * Posts a runnable on mCallTimerHandler that reposts itself and lives until the handler is
     * cleared. callTimerRunning makes CONNECTED start it only once.
     */
    private void runTimer() {
        mCallTimerHandler.post(new Runnable() {
            @Override
            public void run() {
                // hours holds seconds % 3600, the seconds within the current hour, so minutes
                // wraps every hour. For example, seconds 75 gives hours 75, minutes 1, secs 15.
                int hours = seconds % 3600;
                int minutes = hours / 60;
                int secs = seconds % 60;
                // Matches at 75 s, shown as 01:15. The timer turns red and blinks, the countdown
                // fades in, and the end of the countdown hangs up the call.
                if (minutes == 1 && secs == 15) {
                    TextView t = mTimerTv;
                    t.setTextColor(ContextCompat.getColor(mActivity, R.color.gate_red));
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(700); //You can manage the time of the blink with this parameter
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    mTimerTv.startAnimation(anim);

                    Animation listRequestFade_2 = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);


                    mCountdownAnimation.setAnimation(listRequestFade_2);
                    mCountdownAnimation.startAnimation(listRequestFade_2);
                    mCountdownAnimation.setVisibility(View.VISIBLE);
                    mCountdownAnimation.playAnimation();

                    // The call is hung up once the countdown animation ends
                    mCountdownAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // SKIP_CALL_TIMER is false, so the hangup always follows. Posting runs
                            // it on the main looper after this callback returns.
                            if (!SKIP_CALL_TIMER) {
                                Timber.i("onAnimationEnd onHangupClick");
                                mCallTimerHandler.post(() -> onHangupClick());
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });


                }

                // Formats as mm:ss; for example, seconds 75 gives "01:15".
                String time = String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);

                mTimerTv.setText(time);
                // The counter grows after the text is shown, so the first tick displays 00:00.
                if (callTimerRunning)
                    seconds++;

                // Reschedules this runnable one second later.
                mCallTimerHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * No-op callback for the call_establishment state result.
     */
    private static void ignoreCallReady(boolean stateResult) {
    }

    /**
     * Starts signaling once the client is ready. With mEpOutgoing false it sets calling and then
     * call_establishment, and sends init_p2p or init_group without waiting. With mEpOutgoing true
     * it sends init_p2p with the name only after setState succeeds. A successful send starts
     * media; a failed one sets the state back to online.
     */
    @Override
    public void onCallReady() {
        try {
            PalMqttSignaling.IResult webRtcListener = new PalMqttSignaling.IResult() {
                @Override
                public void onSuccess() {
                    startMedia();
                }

                @Override
                public void onFailed() {
                    mPalMqttSignaling.setState("online", RtcCallFragment::ignoreFailedState);
                }
            };

            if (mEpOutgoing == false) {
                mPalMqttSignaling.setState("calling", state -> {
                    if (state) {
                        mPalMqttSignaling.setState("call_establishment", RtcCallFragment::ignoreCallReady);
                    }
                });
                JSONObject msgJson = new JSONObject();
                String topic = "init_p2p";
                String to = mFrom;
                // When mFrom is a device serial per Utils.isVpBySerial, the from field carries
                // mTo; otherwise it carries mFrom.
                to = Utils.isVpBySerial(to) ? mTo : mFrom;
                msgJson.put("from", to);

                // mType must be non-null here; call_group switches the topic and adds the order
                // and group fields.
                if (mType.equals("call_group")) {
                    topic = "init_group";
                    msgJson.put("callOrder", mCallOrder);
                    msgJson.put("callGroup", mCallGroup);
                }
                mActivity.sendMqttMessage(msgJson, topic, webRtcListener);

            } else {
                String userId = Preferences.from(mActivity).getString("userId");
                // Skipped when to is missing or the call came from this user, and then media is
                // not started on this path.
                if (mTo != null && !mFrom.equals(userId)) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("from", mTo);
                    dataJson.put("name", mName);
                    // The send waits for setState's result, and a false result drops it.
                    mPalMqttSignaling.setState("calling", state -> sendMqttMessageIfReady(dataJson, "init_p2p", webRtcListener, state));
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Invoked from the success callback of the init send.
     */
    final void startMedia() {
        client.startMedia();
    }

    /**
     * No-op callback for the fallback to the online state.
     */
    private static void ignoreFailedState(boolean result) {
    }

    /**
     * Sends only when setState reported success.
     */
    private void sendMqttMessageIfReady(JSONObject dataJson, String topic, PalMqttSignaling.IResult webRtcListener, boolean state) {
        if (state) {
            mActivity.sendMqttMessage(dataJson, topic, webRtcListener);
        }
    }

    @Override
    public void onAddRemoteStream(VideoTrack remoteVideoTrack, int endPoint) {
        // Sinks are attached on the UI thread, however the client delivers the track.
        mActivity.runOnUiThread(() -> addRemoteTrackSinks(remoteVideoTrack));
    }

    private void addRemoteTrackSinks(VideoTrack remoteVideoTrack) {
        attachTrackSinks(remoteVideoTrack);
    }

    /**
     * The stream-level callbacks are no-ops; video arrives through the VideoTrack overload.
     */
    @Override
    public void onAddRemoteStream(MediaStream mediaStream, int endPoint) {

    }

    @Override
    public void onRemoveRemoteStream(@Nullable VideoCapturer videoCapturer, MediaStream mediaStream, int endPoint) {

    }

    @Override
    public void onLocalStream(MediaStream mediaStream) {

    }

    /********************************************************/
    /*****************  CALLBACK METHOD END   ***************/
    /********************************************************/


    private final RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;


}
