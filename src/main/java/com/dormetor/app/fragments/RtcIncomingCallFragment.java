/*
 * Shows an incoming call inside RtcActivity and lets the user answer or decline it. onViewCreated
 * reads the call details from the arguments, registers the fragment as a stop-call delegate and
 * wires the buttons, and onDestroy unregisters it. Declining sends the arguments to
 * PalCallService. Answering replaces this screen with RtcCallFragment. A stop-call notice closes
 * the whole activity.
 */
package com.dormetor.app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.dormetor.app.R;
import com.dormetor.app.activities.RtcActivity;
import com.dormetor.app.services.PalCallService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.LottieDragIconView;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;

public class RtcIncomingCallFragment extends Fragment implements RtcActivity.OnStopCallDelegate {
    private RtcActivity mActivity;
    /**
     * Kept whole so a decline can pass every received argument on to the call service unchanged.
     */
    private Bundle mBundle;
    private String mFrom;
    private int mCallOrder;
    private String mCallGroup;
    private String mTo;
    private String mType;
    private Device mVpDevice;
    private String mName;
    private ImageView mVpColorIv;
    private ImageView mVpIconIv;

    private TranslationManager translationManager;

    public RtcIncomingCallFragment() {
        // Required empty public constructor
    }

    /* Set the phone layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rtc_incoming_call, container, false);
    }

    /**
     * Only asks PalCallService to decline, with the same arguments this screen got; it does not
     * close the screen itself, which is left to onStopCall.
     */
    private void hangupHandler() {
        Intent intent =  new Intent(mActivity, PalCallService.class);
        intent.setAction("declineCallService");
        intent.putExtras(mBundle);
        mActivity.startService(intent);
    }

    /**
     * Skips a null or already finishing activity, so a second stop notice does nothing;
     * finishAndRemoveTask also drops the task from recents.
     */
    private void finishCallActivity() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finishAndRemoveTask();
        }
    }

    @Override
    public void onStopCall(String reasonCode) {
        // Posted to the main looper so the finish runs on the UI thread whichever thread delivers
        // the stop notice; the reason code is ignored.
        new Handler(Looper.getMainLooper()).post(() -> finishCallActivity());
    }

    @Override
    public void onStopDisconnectionTimer() {}

    /**
     * A null icon falls back to the barrier icon. A null colour gives colour 0, fully transparent,
     * which leaves the tint unchanged under SRC_ATOP. Color.parseColor throws on a string it
     * cannot parse.
     */
    private void setIconAndColor() {
        Pair iconAndColor = Utils.getIconAndColor(mVpDevice);
        mVpIconIv.setImageResource(iconAndColor.first != null ? (Integer) iconAndColor.first : R.drawable.ic_barrier_36dp);
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(iconAndColor.second != null ? Color.parseColor((String) iconAndColor.second) : 0, PorterDuff.Mode.SRC_ATOP);
        mVpColorIv.setColorFilter(porterDuffColorFilter);
    }

    /**
     * Opens RtcCallFragment with this call's details but with from and to swapped. A call that
     * arrives here as from=A, to=B leaves as from=B, to=A, so the answering side becomes the
     * sender.
     */
    private void startResponderSession() {
        Fragment fragment = new RtcCallFragment();
        Bundle bundle = new Bundle();
        bundle.putString("from", mTo);
        bundle.putString("callGroup", mCallGroup);
        bundle.putInt("callOrder", mCallOrder);
        bundle.putString("to", mFrom);
        bundle.putString("type", mType);
        bundle.putParcelable("vpDevice", mVpDevice);
        bundle.putString("name", mName);
        fragment.setArguments(bundle);
        mActivity.getPalCommonActivityMethods().beginTransaction(fragment, false,  "RtcCallFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated; without it RtcActivity could still hold
        // and notify this destroyed fragment.
        RtcActivity.removeOnStopCallDelegate(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (RtcActivity) getActivity();
            this.translationManager =  mActivity.getTranslationManager();
        }
        // With no arguments every call field stays null, including mCallGroup, which gets "" only
        // when a bundle exists without that key.
        mBundle = getArguments();
        if (mBundle != null) {
            mFrom = mBundle.getString("from");
            mCallOrder = mBundle.getInt("callOrder", 0);
            mCallGroup = mBundle.getString("callGroup","");
            mTo = mBundle.getString("to");
            mType = mBundle.getString("type");
            mVpDevice = mBundle.getParcelable("vpDevice");
            mName = mBundle.getString("name");
        }

        // Registered before the views are set up, so a stop notice can finish the activity from
        // this point on.
        RtcActivity.addOnStopCallDelegate(this);
        final TextView vpName = view.findViewById(R.id.rtcIncomingCallVpNameTv);
        // An empty lookup for the "to" serial shows an empty name. Otherwise the first match is
        // used as a DormeTorDevice.
        vpName.setText(!DataBaseManager.getInstance().getDeviceBySerial(mTo).isEmpty() ? DataBaseManager.getInstance().getDeviceBySerial(mTo).get(0).getDisplayName() : "");
        final TextView incoming = view.findViewById(R.id.rtcIncomingCallTv);
        incoming.setText("Incoming call");
        final LottieDragIconView answerButton = view.findViewById(R.id.answer_button);
        final LottieAnimationView hangupButton = view.findViewById(R.id.hang_button);
        mVpColorIv = view.findViewById(R.id.rtcCallVpColorIv);
        mVpIconIv = view.findViewById(R.id.rtcCallVpIconIv);
        // Must follow the two lookups above, as it draws into both image views.
        setIconAndColor();
        hangupButton.setOnClickListener(this::hangupClicked);
        // Answering happens when a drag on the answer icon ends, not on a tap, while the hang-up
        // button declines on a plain click.
        answerButton.setEndDragListener(this::startResponderSession);
    }

    private void hangupClicked(View v) { hangupHandler(); }

}
