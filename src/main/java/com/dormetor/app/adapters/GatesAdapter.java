/*
 * Shows gate devices in a RecyclerView as list rows or tiles and turns taps, long presses and
 * drags on them into calls on a host Listener. getDevices reloads the ordered device list from
 * DataBaseManager on every call and, while a text filter is active, narrows it to matching
 * devices. getItemCount, getItemViewType and onBindViewHolder all read through getDevices, so they
 * index the same list. Each view type maps to a holder whose setCell binds either an inert offline
 * look or an online look that wires click, latch and VP handlers. Drag moves swap entries in
 * place, and onIndexChanged then saves the new order to shared preferences and the database.
 */
package com.dormetor.app.adapters;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.R;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.jakewharton.rxbinding.view.RxView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Filterable supplies the text search, and the swipe-and-drag contract lets rows be reordered in
 * place. All row data comes from getDevices, so the adapter keeps no separate copy of a filtered
 * list.
 */
public class GatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, SwipeAndDragHelper.ActionCompletionContract {
    /**
     * getViewType reads 1 as list layouts and 0 as tile layouts. Any other value makes every item
     * UNDEFINED, which onCreateViewHolder turns into a basic list row.
     */
    private int galleryState = 1;
    /**
     * Read only while view types are computed. setNetworkOn does not refresh, so rows keep their
     * old type until they are next rebound.
     */
    private boolean isNetworkOn = false;
    /**
     * Replaced on every getDevices call by the result of getDevicesOrderedByIndex, which receives
     * the previous list. onViewMoved and onIndexChanged index this field directly, so their
     * positions refer to the unfiltered order.
     */
    private ArrayList<DormeTorDevice> mPalGateDevices;
    /**
     * Set by publishResults when the search text holds a non-blank character. While it is true,
     * getDevices filters and the drag handle does not start drags.
     */
    private boolean isFilter = false;
    /**
     * Passed to getDevicesOrderedByIndex on every reload. It stays -1 until setPredefinedFilter is
     * called.
     */
    private int mPredefinedFilter = -1;
    /**
     * Holds the last non-blank constraint exactly as typed, untrimmed, or null when filtering is
     * off.
     */
    private CharSequence currentFilter;

    /**
     * When true, animate returns at once, so no pulse animator is started or tracked.
     */
    private final boolean mAnimationOff;
    /**
     * Holds each animator that animate starts, so that resetAnimators can stop them all.
     */
    private ArrayList<ViewPropertyAnimator> mAnimators;
    private Listener mListener;
    /**
     * Each view holder's constructor checks this with Utils.isPrimaryToken to decide whether the
     * settings icon gets a click handler or is hidden.
     */
    private final Integer mTokenType;

    /**
     * The host performs every gate action. The adapter only decides which callback to make and
     * when.
     */
    public interface Listener {
        void openGate(DormeTorDevice dormeTorDevice);

        void openGate3G(DormeTorDevice dormeTorDevice);

        void openGate4gBt(DormeTorDevice dormeTorDevice);

        void latchOnGate(DormeTorDevice dormeTorDevice, Boolean enable);

        void vibrate();

        void setGuestEntrance(DormeTorDevice dormeTorDevice);

        /**
         * onIndexChanged turns this off before it rewrites stored indices and turns it back on
         * afterwards.
         */
        void setDataChangedNotificationsEnabled(boolean enable);

        /**
         * Called from the drag handle's long click, and only while no text filter is active.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

        /**
         * Receives a key such as "latch_failed" or "sim_not_activated", not display text.
         */
        void showFailedSnackBar(String message);

        void onSettingsClicked(DormeTorDevice device);

        void openVpCall(DormeTorDevice dormeTorDevice);

        void openVpRelay(DormeTorDevice dormeTorDevice);

        void vpCallNotSupported();
    }

    /**
     * Takes the token type, which decides settings access, and the animation switch. The device
     * list is first loaded by the first getDevices call.
     */
    public GatesAdapter(Integer tokenType, boolean animationOff) {
        mTokenType = tokenType;
        if (mPalGateDevices != null) {
            mPalGateDevices.isEmpty();
        }
        mAnimators = new ArrayList<>();
        mAnimationOff = animationOff;
    }

    /**
     * View.animate() returns the same ViewPropertyAnimator each time for a given view. Every pulse
     * step of one view therefore hands in the same object, and the contains check keeps it listed
     * only once.
     */
    private void addAnimatorToList(ViewPropertyAnimator animator) {
        if (!isAnimatorExists(animator)) {
            mAnimators.add(animator);
        }
    }

    private boolean isAnimatorExists(ViewPropertyAnimator animator) {
        return mAnimators.contains(animator);
    }

    /**
     * Cancels every tracked pulse and removes its listener, so that no end callback can start
     * another step of the loop in animate.
     */
    public void resetAnimators() {
        for (ViewPropertyAnimator animator : mAnimators) {
            animator.cancel();
            animator.setListener(null);
        }
    }

    /**
     * Loops a pulse on the color view. It scales to 0.9 over 500 ms, then to 1.2 over 500 ms, then
     * calls itself again. One cycle therefore takes 1000 ms and repeats until the animator is
     * cancelled or loses its listener. The icon view is only passed along to the next call and is
     * not itself animated.
     */
    private void animate(final ImageView icon, final ImageView color) {
        if (mAnimationOff) return;
        final ViewPropertyAnimator vectorAnimation = color.animate();
        Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // This runs on the same animator that just finished shrinking. Setting the grow
                // listener replaces the shrink listener, so each end event triggers only the next
                // step.
                vectorAnimation.scaleX(1.2f).scaleY(1.2f).setDuration(500).setListener(
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Starts the next shrink step. That call hands the same animator
                                // to addAnimatorToList, which finds it already present and does
                                // not add it again.
                                animate(icon, color);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
        // The animator is registered before it starts, so resetAnimators can reach it even during
        // the first step.
        addAnimatorToList(vectorAnimation);
        vectorAnimation.scaleX(.9f).scaleY(.9f).setDuration(500).setListener(shrinkListener).start();
    }

    /**
     * Source-retained int constants for RecyclerView view types. onCreateViewHolder gives most ON
     * and ANIMATING types an online holder and most OFF and BASIC types an offline one. List OFF
     * types for 3G, LPR, VP and 4G-BT fall through to the default basic list row.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GateViewType {
        int UNDEFINED = -1;
        int LIST_BASIC = 0;
        int LIST_ANIMATING = 1;
        int LIST_3G_ON = 2;
        int LIST_3G_OFF = 3;
        int TILE_BASIC = 4;
        int TILE_ANIMATING = 5;
        int TILE_3G_ON = 6;
        int TILE_3G_OFF = 7;
        int LIST_LPR_ON = 8;
        int LIST_LPR_OFF = 9;
        int TILE_LPR_ON = 10;
        int TILE_LPR_OFF = 11;
        int LIST_VP_ON = 12;
        int LIST_VP_OFF = 13;
        int TILE_VP_ON = 14;
        int TILE_VP_OFF = 15;
        int LIST_4G_BT_ON = 16;
        int LIST_4G_BT_OFF = 17;
        int TILE_4G_BT_ON = 18;
        int TILE_4G_BT_OFF = 19;
    }

    /**
     * Looks up the device in the same filtered list that getItemCount counts and converts it to a
     * Device for the Utils checks. BT devices are typed by range. 4G-BT devices are typed by
     * range, or by range or network when not local-only. Other devices are typed by their serial
     * together with the network flag. Example: in state 0, a non-BT, non-4G-BT device whose serial
     * passes is3gGateBySerial, with isNetworkOn false, gets TILE_3G_OFF (7).
     */
    private int getViewType(int position) {
        ArrayList<DormeTorDevice> devices = getDevices(currentFilter);
        // devices.get throws for a position outside the list. The null check only covers a null
        // entry stored in it.
        if (devices != null && devices.get(position) != null) {
            DormeTorDevice device = devices.get(position);
            Device palDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(device);
            switch (galleryState) {
                case 1:
                    if (Utils.deviceSupportsBt(palDevice)) {
                        return device.isInRange() ? GateViewType.LIST_ANIMATING : GateViewType.LIST_BASIC;
                    } else if (Utils.is4gBtDevice(palDevice)) {
                        // A local-only 4G-BT device counts as on only when it is in range.
                        // Otherwise either being in range or having the network on is enough.
                        if (palDevice.getLocalOnly())
                            return device.isInRange() ? GateViewType.LIST_4G_BT_ON : GateViewType.LIST_4G_BT_OFF;
                        else
                            return device.isInRange() || isNetworkOn ?
                                    GateViewType.LIST_4G_BT_ON :
                                    GateViewType.LIST_4G_BT_OFF;
                    } else {
                        // The serial checks run in order (3G, then LPR, then VP), and the first
                        // match decides the type.
                        if (SharedUtils.is3gGateBySerial(device.getDeviceId()))
                            return isNetworkOn ? GateViewType.LIST_3G_ON : GateViewType.LIST_3G_OFF;
                        if (Utils.isLprBySerial(device.getDeviceId()))
                            return isNetworkOn ? GateViewType.LIST_LPR_ON : GateViewType.LIST_LPR_OFF;
                        if (Utils.isVpBySerial(device.getDeviceId())) {
                            // A VP device in the second-relay setting gets the 3G view types, so
                            // it is inflated with the plain gate layout instead of the VP layout.
                            if (Utils.isInSecondRelaySetting(device.getDeviceId()))
                                return isNetworkOn ? GateViewType.LIST_3G_ON : GateViewType.LIST_3G_OFF;
                            else
                                return isNetworkOn ? GateViewType.LIST_VP_ON : GateViewType.LIST_VP_OFF;
                        }
                        // No serial check matched. onCreateViewHolder's default case turns
                        // UNDEFINED into a basic list row.
                        return GateViewType.UNDEFINED;
                    }
                // The tile branch mirrors the list branch case for case and returns only TILE_
                // constants.
                case 0:
                    if (Utils.deviceSupportsBt(palDevice)) {
                        return device.isInRange() ? GateViewType.TILE_ANIMATING : GateViewType.TILE_BASIC;
                    } else if (Utils.is4gBtDevice(palDevice)) {
                        if (palDevice.getLocalOnly())
                            return device.isInRange() ? GateViewType.TILE_4G_BT_ON : GateViewType.TILE_4G_BT_OFF;
                        else
                            return device.isInRange() || isNetworkOn ?
                                    GateViewType.TILE_4G_BT_ON :
                                    GateViewType.TILE_4G_BT_OFF;
                    } else {
                        if (SharedUtils.is3gGateBySerial(device.getDeviceId()))
                            return isNetworkOn ? GateViewType.TILE_3G_ON : GateViewType.TILE_3G_OFF;
                        if (Utils.isLprBySerial(device.getDeviceId()))
                            return isNetworkOn ? GateViewType.TILE_LPR_ON : GateViewType.TILE_LPR_OFF;
                        if (Utils.isVpBySerial(device.getDeviceId())) {
                            if (Utils.isInSecondRelaySetting(device.getDeviceId()))
                                return isNetworkOn ? GateViewType.TILE_3G_ON : GateViewType.TILE_3G_OFF;
                            else
                                return isNetworkOn ? GateViewType.TILE_VP_ON : GateViewType.TILE_VP_OFF;
                        }
                        return GateViewType.UNDEFINED;
                    }
            }
        }
        // Reached when the list is null, the entry is null, or galleryState is neither 0 nor 1.
        return GateViewType.UNDEFINED;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * Offline tile holder. It also looks up the tile layout's two background views. Its setCell
     * binds the offline look, which leaves the click view unclickable.
     */
    public class GatesTileBasicViewHolder extends BaseGateView {
        View topBg;
        View bottomBg;

        public GatesTileBasicViewHolder(@NonNull View itemView) {
            super(itemView);
            topBg = itemView.findViewById(R.id.topBackground);
            bottomBg = itemView.findViewById(R.id.bottomBackground);
        }

        @Override
        public void setCell(DormeTorDevice mDevice) {
            // mDevice is stored first, so the settings handler and any later callback read the
            // device now shown.
            this.mDevice = mDevice;
            setNameAndOpenTime(mDevice);
            setGateAttributesIcons(mDevice);
            setGateOfflineMode(mDevice);
        }
    }

    /**
     * Offline list row holder. It adds no views of its own to those that BaseGateView looks up.
     */
    public class GatesListBasicViewHolder extends BaseGateView {
        public GatesListBasicViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void setCell(DormeTorDevice mDevice) {
            this.mDevice = mDevice;
            setNameAndOpenTime(mDevice);
            setGateAttributesIcons(mDevice);
            setGateOfflineMode(mDevice);
        }
    }

    /**
     * Extends the offline tile only to reuse its view lookups. Its setCell binds the online look
     * instead.
     */
    public class GatesTileAnimatingViewHolder extends GatesTileBasicViewHolder {
        public GatesTileAnimatingViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void setCell(DormeTorDevice mDevice) {
            this.mDevice = mDevice;
            // Creates mTouchListener. The long-click handlers that setGateOnlineMode installs
            // attach this listener to the click view when a long press fires.
            setGateLatchingPress(mDevice);
            setNameAndOpenTime(mDevice);
            setGateAttributesIcons(mDevice);
            setGateOnlineMode(mDevice);
        }
    }

    /**
     * Online list row holder. It is also used for the VP list layout, where setGateOnlineMode
     * wires the VP buttons.
     */
    public class GatesListAnimatingViewHolder extends GatesListBasicViewHolder {
        public GatesListAnimatingViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void setCell(DormeTorDevice mDevice) {
            this.mDevice = mDevice;
            setGateLatchingPress(mDevice);
            setNameAndOpenTime(mDevice);
            setGateAttributesIcons(mDevice);
            setGateOnlineMode(mDevice);
        }
    }

    /**
     * Inner class, so it reads the adapter's mListener and mTokenType and calls the adapter's
     * animate. It holds the views of one row and the device last bound. In VP layouts it also
     * drives a MotionLayout, whose revealed state is tracked in isVpButtonOpen and reset
     * automatically through onVpClickHandler.
     */
    public abstract class BaseGateView extends RecyclerView.ViewHolder {
        DormeTorDevice mDevice;
        View.OnTouchListener mTouchListener;
        View gateClickView;
        View gateDragView;
        protected TextView gateName;
        ImageView gateIcon;
        ImageView gateColor;
        View indicator;
        TextView lastOpen;
        ImageView ivGateLatchIcon;
        ImageView ivAdminIcon;
        ImageView ivGateLockDown;
        ImageView ivAutoOpenIcon;
        ImageView ivLocalOnly;
        protected ImageView settings;
        private Animation mSettingsRotateAnimation;
        View view;
        /**
         * The converted form of mDevice, refreshed by both offline and online binding and used for
         * the Utils type and color lookups.
         */
        Device mPalDevice;

        MotionLayout vpMotionClick;
        ConstraintLayout vpStartCallCl;
        ConstraintLayout vpOpenRelayCl;
        /**
         * Created by the no-argument Handler constructor, so it posts to the looper of the thread
         * that built the holder.
         */
        private final Handler onVpClickHandler;
        /**
         * True while a click has moved the VP layout to its end state. Every path that returns the
         * layout to its start state sets it back to false.
         */
        Boolean isVpButtonOpen = false;

        /**
         * Posted 8000 ms after the VP actions are revealed, so they close on their own if nothing
         * else is tapped.
         */
        private void resetVpButton() {
            vpMotionClick.transitionToStart();
            isVpButtonOpen = false;
        }

        /**
         * Looks up every view the subclasses bind. The VP views exist only in VP layouts and may
         * be null elsewhere, which is why they are null-checked.
         */
        public BaseGateView(View itemView) {
            super(itemView);
            this.view = itemView;
            this.gateName = itemView.findViewById(R.id.gateName);
            this.gateIcon = itemView.findViewById(R.id.gateIcon);
            this.gateColor = itemView.findViewById(R.id.gateColor);
            this.settings = itemView.findViewById(R.id.settings);
            this.indicator = itemView.findViewById(R.id.indicator);
            this.lastOpen = itemView.findViewById(R.id.lastOpen);

            this.ivGateLatchIcon = itemView.findViewById(R.id.ivGateLatchIcon);
            this.ivAdminIcon = itemView.findViewById(R.id.ivAdminIcon);
            this.ivGateLockDown = itemView.findViewById(R.id.ivGateLockDown);

            this.ivAutoOpenIcon = itemView.findViewById(R.id.ivGateAutoOpen);
            this.ivLocalOnly = itemView.findViewById(R.id.ivGateLocalOnly);

            this.vpMotionClick = itemView.findViewById(R.id.listItemVp);
            this.vpStartCallCl = itemView.findViewById(R.id.itemVpCameraCl);
            this.vpOpenRelayCl = itemView.findViewById(R.id.itemVpRelayCl);

            // Only a primary token gets a working settings icon. Otherwise the icon is made
            // INVISIBLE, so it still takes up its space in the layout.
            if (Utils.isPrimaryToken(mTokenType))
                settings.setOnClickListener(this::handleSettingsClick);
            else
                settings.setVisibility(View.INVISIBLE);
            gateClickView = itemView.findViewById(R.id.gateButtonView);
            gateDragView = itemView.findViewById(R.id.gateDragView);
            // Sets white as the default tint. setGateAttributesIcons later changes the latch tint
            // to feature_on when the output is latched.
            ivGateLatchIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            ivAdminIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            // Both icons start hidden, and setGateAttributesIcons shows them when the device
            // qualifies.
            ivGateLockDown.setVisibility(View.GONE);
            ivAutoOpenIcon.setVisibility(View.GONE);
            isVpButtonOpen = false;
            // The VP action buttons start hidden and are shown only through the MotionLayout
            // transition.
            if (vpStartCallCl != null)
                vpStartCallCl.setVisibility(View.INVISIBLE);
            if (vpOpenRelayCl != null)
                vpOpenRelayCl.setVisibility(View.INVISIBLE);
            onVpClickHandler = new Handler();


            if (vpMotionClick != null) {
                MotionLayout.TransitionListener transitionListener = new MotionLayout.TransitionListener() {
                    @Override
                    public void onTransitionStarted(MotionLayout motionLayout, int startedId, int endId) {
                        // Both VP buttons refuse clicks while a transition runs, so a tap can't
                        // land on a button that is moving.
                        vpOpenRelayCl.setClickable(false);
                        vpStartCallCl.setClickable(false);
                    }

                    @Override
                    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {

                    }

                    @Override
                    public void onTransitionCompleted(MotionLayout motionLayout, int currentIndex) {
                        motionLayout.getTransitionName();
                        // The VP action buttons are clickable only while the transition rests at its end state
                        if (motionLayout.getTransitionName().equals("vpTileAnimationTransition")) {
                            vpOpenRelayCl.setClickable(currentIndex == R.id.vpTileAnimationEnd);
                            vpStartCallCl.setClickable(currentIndex == R.id.vpTileAnimationEnd);
                        } else if (motionLayout.getTransitionName().equals("vpListAnimationTransition")) {
                            vpOpenRelayCl.setClickable(currentIndex == R.id.vpAnimationEnd);
                            vpStartCallCl.setClickable(currentIndex == R.id.vpAnimationEnd);
                        }
                    }

                    @Override
                    public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

                    }
                };
                // Register the transition listener on the motion layout's listener list
                vpMotionClick.addTransitionListener(transitionListener);
            }
        }

        /**
         * Passes mDevice, the device from the latest setCell call, so a recycled holder reports
         * the device it now shows.
         */
        private void handleSettingsClick(View it) {
            if (mListener != null)
                mListener.onSettingsClicked(mDevice);
        }

        /**
         * Checks the output chosen by isInSecondRelaySetting in a fixed order: disabled output,
         * then active latch, then SIM status. Only if all three pass does it call openGate3G.
         * Example: with output 1 in use, isOutput1Disabled false and latch1 true, it shows
         * "latch_failed" whatever the SIM status.
         */
        private void handleOpenGate3GCallback(DormeTorDevice device, Void aVoid) {
            boolean latch1 = device.isOutput1LatchStatus();
            boolean isOutputDisabled1 = device.isOutput1Disabled();
            boolean latch2 = device.isOutput2LatchStatus();
            boolean isOutputDisabled2 = device.isOutput2Disabled();
            if (Utils.isInSecondRelaySetting(device.getDeviceId())) {
                if (isOutputDisabled2)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch2)
                    mListener.showFailedSnackBar("latch_failed");
                else if (!SharedUtils.isSimActivated(device.getSimStatus()))
                    mListener.showFailedSnackBar("sim_not_activated");
                else if (mListener != null)
                    mListener.openGate3G(device);
            } else {
                if (isOutputDisabled1)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch1)
                    mListener.showFailedSnackBar("latch_failed");
                else if (!SharedUtils.isSimActivated(device.getSimStatus()))
                    mListener.showFailedSnackBar("sim_not_activated");
                else if (mListener != null)
                    mListener.openGate3G(device);
            }
        }

        /**
         * Attaches mTouchListener, so the move events of the same press can start the rotation in
         * setGateLatchingPress. Returning true consumes the long click, so no ordinary click
         * follows it.
         */
        private boolean handleGateLongClick(View it) {
            gateClickView.setOnTouchListener(mTouchListener);
            if (mListener != null)
                mListener.vibrate();
            return true;
        }

        /**
         * Same as handleGateLongClick. It is installed for the 4G-BT path in setGateOnlineMode.
         */
        private boolean handleGateLongClickSecond(View it) {
            gateClickView.setOnTouchListener(mTouchListener);
            if (mListener != null)
                mListener.vibrate();
            return true;
        }

        /**
         * Used for device type 1. It has no throttle and makes no latch or SIM checks before
         * openGate.
         */
        private void handleOpenGateClick(DormeTorDevice device, View it) {
            if (mListener != null)
                mListener.openGate(device);
        }

        /**
         * Used for device type 2. The host decides what a guest entrance does.
         */
        private void handleGuestEntranceClick(DormeTorDevice device, View it) {
            if (mListener != null)
                mListener.setGuestEntrance(device);
        }


        /**
         * In the second-relay setting it opens the relay at once after the disabled and latch
         * checks. Otherwise, once those checks pass, each click toggles the MotionLayout: it moves
         * to the end to reveal the call and relay buttons and arms an 8000 ms auto-close, or moves
         * back to the start and cancels that timer.
         */
        private void handleVpRelayCallback(DormeTorDevice device, Void aVoid) {
            boolean latch1 = device.isOutput1LatchStatus();
            boolean isOutputDisabled1 = device.isOutput1Disabled();
            boolean latch2 = device.isOutput2LatchStatus();
            boolean isOutputDisabled2 = device.isOutput2Disabled();
            if (Utils.isInSecondRelaySetting(device.getDeviceId())) {
                if (isOutputDisabled2)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch2)
                    mListener.showFailedSnackBar("latch_failed");
                else
                    mListener.openVpRelay(device);
            } else {
                if (isOutputDisabled1)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch1)
                    mListener.showFailedSnackBar("latch_failed");
                else if (!isVpButtonOpen) {
                    isVpButtonOpen = true;
                    vpMotionClick.transitionToEnd();
                    // Pending callbacks are cleared first, so repeated reveals keep just one reset
                    // timer running.
                    onVpClickHandler.removeCallbacksAndMessages(null);
                    onVpClickHandler.postDelayed(this::resetVpButton, 8000L);
                } else {
                    vpMotionClick.transitionToStart();
                    isVpButtonOpen = false;
                    onVpClickHandler.removeCallbacksAndMessages(null);
                }
            }
        }

        /**
         * Closes the reveal and opens the relay. The disabled and latch checks already ran on the
         * click that revealed this button, so they are not repeated here.
         */
        private void handleVpRelayOpen(DormeTorDevice device, Void aVoid) {
            vpMotionClick.transitionToStart();
            isVpButtonOpen = false;
            onVpClickHandler.removeCallbacksAndMessages(null);
            mListener.openVpRelay(device);
        }

        /**
         * Closes the reveal first. The call opens only on API level 26 (O) or higher, and older
         * systems get vpCallNotSupported instead.
         */
        private void handleVpCallCallback(DormeTorDevice device, Void aVoid) {
            vpMotionClick.transitionToStart();
            isVpButtonOpen = false;
            onVpClickHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mListener.openVpCall(device);
            else
                mListener.vpCallNotSupported();
        }

        /**
         * Same check order as the 3G handler (disabled, latch, SIM), ending in openGate4gBt.
         */
        private void handleOpenGate4gBtCallback(DormeTorDevice device, Void aVoid) {
            boolean latch1 = device.isOutput1LatchStatus();
            boolean isOutputDisabled1 = device.isOutput1Disabled();
            boolean latch2 = device.isOutput2LatchStatus();
            boolean isOutputDisabled2 = device.isOutput2Disabled();
            if (Utils.isInSecondRelaySetting(device.getDeviceId())) {
                if (isOutputDisabled2)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch2)
                    mListener.showFailedSnackBar("latch_failed");
                else if (!SharedUtils.isSimActivated(device.getSimStatus()))
                    mListener.showFailedSnackBar("sim_not_activated");
                else if (mListener != null)
                    mListener.openGate4gBt(device);
            } else {
                if (isOutputDisabled1)
                    mListener.showFailedSnackBar("output_admin_lock_error");
                else if (latch1)
                    mListener.showFailedSnackBar("latch_failed");
                else if (!SharedUtils.isSimActivated(device.getSimStatus()))
                    mListener.showFailedSnackBar("sim_not_activated");
                else if (mListener != null)
                    mListener.openGate4gBt(device);
            }
        }

        /**
         * Each subclass sets mDevice and then chooses the offline or online binding.
         */
        public abstract void setCell(DormeTorDevice mDevice);

        /**
         * Uses the relay selected by isInSecondRelaySetting. Network-based serials show a lock
         * icon: closed and tinted feature_on when latched, open and white otherwise. They also
         * show a lockdown icon when that output is disabled. Example: second relay with output 2
         * latched and not disabled gives a closed feature_on lock and a hidden lockdown icon.
         */
        public void setGateAttributesIcons(DormeTorDevice device) {
            boolean bLatch;
            bLatch = Utils.isInSecondRelaySetting(device.getDeviceId()) ?
                    device.isOutput2LatchStatus() :
                    device.isOutput1LatchStatus();
            if (Utils.isNetworkBasedDeviceBySerial(device.getDeviceId())) {
                if (bLatch)
                    ivGateLatchIcon.setImageResource(R.drawable.ic_outline_lock_24);
                else
                    ivGateLatchIcon.setImageResource(R.drawable.ic_baseline_lock_open_24);
                ivGateLatchIcon.setVisibility(View.VISIBLE);
                ivGateLatchIcon.setColorFilter(
                        bLatch ?
                                ContextCompat.getColor(view.getContext(), R.color.feature_on) :
                                ContextCompat.getColor(view.getContext(), R.color.white),
                        PorterDuff.Mode.SRC_IN);
                // Decided per bind, so a recycled view hides an icon left over from a previous
                // device.
                boolean lockDown;
                lockDown = Utils.isInSecondRelaySetting(device.getDeviceId()) ?
                        device.isOutput2Disabled() : device.isOutput1Disabled();
                if (lockDown) {
                    ivGateLockDown.setVisibility(View.VISIBLE);
                    ivGateLockDown.setColorFilter(
                            ContextCompat.getColor(view.getContext(), R.color.feature_on), PorterDuff.Mode.SRC_IN);
                } else {
                    ivGateLockDown.setVisibility(View.GONE);
                }
            } else
                ivGateLatchIcon.setVisibility(View.GONE);

            ivAdminIcon.setVisibility(device.isAdmin() ? View.VISIBLE : View.GONE);

            // The auto-open badge needs both a 4G-BT serial and the flag that DataBaseManager
            // stores for the device.
            ivAutoOpenIcon.setVisibility(SharedUtils.is4gBtBySerial(device.getDeviceId()) &&
                    DataBaseManager.getInstance().isAutoOpenEnabled(device) ?
                    View.VISIBLE : View.GONE);

            ivLocalOnly.setVisibility(SharedUtils.is4gBtBySerial(device.getDeviceId()) &&
                    device.isLocalOnly() ?
                    View.VISIBLE : View.GONE);
        }

        /**
         * Falls back to the barrier icon when the lookup gives no icon. With no color string the
         * resource id is 0. ContextCompat.getColor then throws Resources.NotFoundException, which
         * is caught, so the tint stays unchanged.
         */
        public void setGateOfflineMode(DormeTorDevice mDevice) {
            mPalDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(mDevice);
            Pair iconAndColor = Utils.getIconAndColor(mPalDevice);
            gateIcon.setImageResource(iconAndColor.first != null ? (Integer) iconAndColor.first : R.drawable.ic_barrier_36dp);
            String colorString = (String) iconAndColor.second;
            int color = colorString != null ? Utils.getColorResource(view.getContext(), colorString) : 0;
            try {
                gateColor.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(view.getContext(), color), PorterDuff.Mode.SRC_ATOP));
            } catch (Resources.NotFoundException ignored) {
            }

            if (indicator != null && colorString != null) {
                setIndicatorColor(indicator, colorString);
                // Network-based devices are dimmed to half opacity (128 of 255) in both the
                // indicator and the icon.
                if (Utils.isNetworkBasedDevice(mPalDevice)) {
                    indicator.getBackground().setAlpha(128);
                }
            }
            if (Utils.isNetworkBasedDevice(mPalDevice)) {
                gateIcon.setImageAlpha(128);
            }
            // These offline holders never install click handlers, so making the view unclickable
            // is all that is needed.
            gateClickView.setClickable(false);
        }

        /**
         * BT-capable and local-only devices get gate_green whatever their stored color. Other
         * devices use the stored color string, or resource 0, whose lookup is caught below. It
         * then installs the click handling for the type that Utils.getDeviceType returns.
         */
        public void setGateOnlineMode(DormeTorDevice mDevice) {
            mPalDevice = DataBaseManager.getInstance().convertDormeTorDeviceToDevice(mDevice);
            Pair iconAndColor = Utils.getIconAndColor(mPalDevice);
            gateIcon.setImageResource(iconAndColor.first != null ? (Integer) iconAndColor.first : R.drawable.ic_barrier_36dp);
            String colorString = (String) iconAndColor.second;
            int color;
            if (Utils.deviceSupportsBt(mPalDevice) || Utils.deviceConfiguredLocalOnly(mPalDevice)) {
                color = R.color.gate_green;
            } else if (colorString != null) {
                color = Utils.getColorResource(view.getContext(), colorString);
            } else {
                color = 0;
            }

            try {
                gateColor.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(view.getContext(), color), PorterDuff.Mode.SRC_ATOP));
            } catch (Resources.NotFoundException ignored) {
            }


            if (indicator != null && colorString != null) {
                // Uses the resolved color, so a BT device's indicator is green too. Alpha goes
                // back to 255 in case an earlier bind dimmed it.
                setIndicatorColor(indicator, color);
                indicator.getBackground().setAlpha(255);
            }

            gateIcon.setImageAlpha(255);
            gateClickView.setClickable(true);
            // Type 0 goes to the 3G handler, 3 to the VP handlers, 2 to guest entrance, 1 to a
            // plain open with pulse, and 4 to the 4G-BT handler. Any other value leaves the view
            // clickable but installs no handler.
            switch (Utils.getDeviceType(mPalDevice)) {
                case 0:
                    // throttleFirst lets the first click through and drops the rest within 1000
                    // ms. Example: taps at 0, 400 and 1100 ms pass at 0 and 1100.
                    RxView.clicks(gateClickView)
                            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                            .subscribe(aVoid -> handleOpenGate3GCallback(mDevice, aVoid));
                    // The long press is installed only when the selected output is set up for
                    // latching (isOutputXLatch), which is separate from whether it is latched now
                    // (isOutputXLatchStatus).
                    if (Utils.isInSecondRelaySetting(mDevice.getDeviceId()) ?
                            mDevice.isOutput2Latch() : mDevice.isOutput1Latch()) {
                        gateClickView.setOnLongClickListener(this::handleGateLongClick);
                    } else {
                        gateClickView.setOnLongClickListener(null);
                    }
                    break;
                case 3:
                    Observable<Void> gateClicks = RxView.clicks(gateClickView);
                    // The VP click, relay and call streams each use a 500 ms throttle window.
                    gateClicks
                            .throttleFirst(500L, TimeUnit.MILLISECONDS)
                            .subscribe(aVoid -> handleVpRelayCallback(mDevice, aVoid));
                    if (vpOpenRelayCl != null) {
                        RxView.clicks(vpOpenRelayCl)
                                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                                .subscribe(aVoid -> handleVpRelayOpen(mDevice, aVoid));
                    }
                    if (vpStartCallCl != null) {
                        RxView.clicks(vpStartCallCl)
                                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                                .subscribe(aVoid -> handleVpCallCallback(mDevice, aVoid));
                    }

                    break;
                case 2:
                    gateClickView.setOnClickListener(v -> handleGuestEntranceClick(mDevice, v));
                    break;
                case 1:
                    gateClickView.setOnClickListener(v -> handleOpenGateClick(mDevice, v));
                    // Type 1 devices always pulse while online. Type 4 devices pulse only when
                    // local-only.
                    animate(gateIcon, gateColor);
                    break;
                case 4:
                    if (mDevice.isLocalOnly())
                        animate(gateIcon, gateColor);
                    RxView.clicks(gateClickView)
                            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                            .subscribe(aVoid -> handleOpenGate4gBtCallback(mDevice, aVoid));
                    if (Utils.isInSecondRelaySetting(mDevice.getDeviceId()) ?
                            mDevice.isOutput2Latch() : mDevice.isOutput1Latch()) {
                        gateClickView.setOnLongClickListener(this::handleGateLongClickSecond);
                    } else {
                        gateClickView.setOnLongClickListener(null);
                    }
                    break;
            }
        }

        /**
         * Builds the touch listener that the long-click handlers attach. On movement it starts the
         * tile_rotation animation on the settings icon once. When the animation ends, it sends
         * latchOnGate with the inverse of the selected relay's current latch status. Lifting the
         * finger first clears the animation and detaches the listener. Returning false lets every
         * event continue to the view's own handling.
         */
        public void setGateLatchingPress(DormeTorDevice mDevice) {
            mTouchListener = new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Created lazily, once per press. The hasStarted check stops each
                            // later move event from restarting it.
                            if (mSettingsRotateAnimation == null) {
                                mSettingsRotateAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.tile_rotation);
                                mSettingsRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        gateIcon.setOnTouchListener(null);
                                        if (mListener != null) {
                                            boolean actionLatch;
                                            actionLatch = Utils.isInSecondRelaySetting(mDevice.getDeviceId()) ?
                                                    mDevice.isOutput2LatchStatus() : mDevice.isOutput1LatchStatus();
                                            mListener.vibrate();
                                            // Inverts the current status: a latched output is
                                            // asked to unlatch, and an unlatched one to latch.
                                            mListener.latchOnGate(mDevice, !actionLatch);
                                            // Cleared so the next press builds a fresh animation.
                                            mSettingsRotateAnimation = null;
                                            gateClickView.setOnTouchListener(null);
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                            if (!mSettingsRotateAnimation.hasStarted())
                                settings.startAnimation(mSettingsRotateAnimation);
                            break;
                        // Ends the press: the touch listener is detached and the rotation is
                        // cleared and forgotten.
                        case MotionEvent.ACTION_UP:
                            gateIcon.setOnTouchListener(null);
                            gateClickView.setOnTouchListener(null);
                            settings.clearAnimation();
                            if (mSettingsRotateAnimation != null)
                                mSettingsRotateAnimation.setAnimationListener(null);
                            mSettingsRotateAnimation = null;
                            break;
                    }
                    return false;
                }
            };
        }

        /**
         * Auto-size is switched off (type 0), so that the fixed 20 dp size applies. The last-open
         * text comes from relay 2 in the second-relay setting and from relay 1 otherwise.
         */
        public void setNameAndOpenTime(DormeTorDevice mDevice) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(gateName, 0);
            gateName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            gateName.setText(mDevice.getDisplayName());
            lastOpen.setText(Utils.isInSecondRelaySetting(mDevice.getDeviceId()) ?
                    mDevice.getLastOpen2() : mDevice.getLastOpen());
        }

        /**
         * Resolves a named color to its resource id and passes it to the int overload.
         */
        public void setIndicatorColor(View view, String color) {
            setIndicatorColor(view, Utils.getColorResource(view.getContext(), color));
        }

        // Fills the indicator with the given color on a shape with two corners of size 15
        public void setIndicatorColor(View view, int color) {
            ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel();
            ShapeAppearanceModel.Builder builder = shapeAppearanceModel.toBuilder();
            builder.setTopRightCorner(CornerFamily.ROUNDED, 15.0F);
            builder.setBottomRightCorner(CornerFamily.ROUNDED, 15.0F);
            shapeAppearanceModel = builder.build();
            MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
            materialShapeDrawable.setFillColor(ContextCompat.getColorStateList(view.getContext(), color));
            ViewCompat.setBackground(view, materialShapeDrawable);
        }
    }

    /**
     * performFiltering returns an empty FilterResults for a constraint with any non-blank
     * character, and null otherwise. The result carries no data and only signals on or off. The
     * matching itself happens in getDevices on every later call. Example: "   " turns filtering
     * off, while " gar " turns it on and matches only names or ids containing " gar ", spaces
     * included.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                if (charString.length() > 0 && charString.trim().length() > 0) {
                    return new FilterResults();
                } else {
                    return null;
                }
            }

            // runs on a UI thread
            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // A null result switches filtering off and drops the constraint.
                // notifyDataSetChanged then recounts and rebinds through getDevices.
                isFilter = results != null;
                currentFilter = isFilter ? constraint : null;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Reloads the ordered list from DataBaseManager, then returns it unchanged when no filter
     * applies. Otherwise it returns a new list of devices whose display name or id contains the
     * constraint, compared in lower case. Example: "North" matches the name "north gate" and the
     * id "NORTH1".
     */
    private ArrayList<DormeTorDevice> getDevices(CharSequence constraint) {
        mPalGateDevices = DataBaseManager.getInstance().getDevicesOrderedByIndex(mPalGateDevices, mPredefinedFilter);
        ArrayList<DormeTorDevice> devices = new ArrayList<>();
        // The unfiltered result is the field itself, so a swap in onViewMoved changes the list
        // that later reads see.
        if (!isFilter || constraint == null) {
            return mPalGateDevices;
        }
        if (mPalGateDevices != null && !mPalGateDevices.isEmpty()) {
            for (DormeTorDevice gate : mPalGateDevices) {
                if(gate.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())
                        || gate.getDeviceId().toLowerCase().contains(constraint.toString().toLowerCase())) {
                    devices.add(gate);
                }
            }
        }
        return devices;
    }

    private void printDevices(ArrayList<DormeTorDevice> mPalGateDevices) {
        for (DormeTorDevice device : mPalGateDevices) {
            device.getDeviceId();
        }
    }

    /**
     * Returns 0 when DataBaseManager returns null. Each count triggers a reload through
     * getDevices.
     */
    @Override
    public int getItemCount() {
        ArrayList<DormeTorDevice> devices = getDevices(currentFilter);
        return devices != null ? devices.size() : 0;
    }

    /**
     * Empties the current list and refreshes. The next getDevices call passes the emptied list to
     * getDevicesOrderedByIndex.
     */
    public void loadGates() {
        if (mPalGateDevices != null) {
            mPalGateDevices.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Positions index the filtered list. The cast holds because onCreateViewHolder creates only
     * BaseGateView subclasses.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, final int position) {
        ArrayList<DormeTorDevice> devices = getDevices(currentFilter);
        if (devices != null) {
            DormeTorDevice dormeTorDevice = devices.get(position);
            BaseGateView baseGateView = (BaseGateView) holder;
            baseGateView.setCell(dormeTorDevice);

            // The long press is consumed even while filtering but starts no drag then, since
            // filtered positions would not match mPalGateDevices.
            baseGateView.gateDragView.setOnLongClickListener(view -> {
                if (!isFilter)
                    mListener.onStartDrag(holder);
                return true;
            });
        }
    }

    /**
     * Picks the layout and holder class for each view type. VP types use the VP layouts, and the
     * on or off state chooses an online or offline holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case GateViewType.LIST_BASIC:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gate, parent, false);
                return new GatesListBasicViewHolder(view);
            case GateViewType.LIST_ANIMATING:
            case GateViewType.LIST_3G_ON:
            case GateViewType.LIST_LPR_ON:
            case GateViewType.LIST_4G_BT_ON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gate, parent, false);
                return new GatesListAnimatingViewHolder(view);

            // The VP list row is only created for the online type. LIST_VP_OFF falls through to
            // the default basic row.
            case GateViewType.LIST_VP_ON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vp_alt, parent, false);
                return new GatesListAnimatingViewHolder(view);
            case GateViewType.TILE_BASIC:
            case GateViewType.TILE_3G_OFF:
            case GateViewType.TILE_LPR_OFF:
            case GateViewType.TILE_4G_BT_OFF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_item_gate, parent, false);
                return new GatesTileBasicViewHolder(view);
            case GateViewType.TILE_ANIMATING:
            case GateViewType.TILE_3G_ON:
            case GateViewType.TILE_LPR_ON:
            case GateViewType.TILE_4G_BT_ON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_item_gate, parent, false);
                return new GatesTileAnimatingViewHolder(view);

            case GateViewType.TILE_VP_OFF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_item_vp, parent, false);
                return new GatesTileBasicViewHolder(view);
            case GateViewType.TILE_VP_ON:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tile_item_vp, parent, false);
                return new GatesTileAnimatingViewHolder(view);
            // Covers UNDEFINED and every list OFF type except LIST_BASIC, giving a basic list row.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gate, parent, false);
                return new GatesListBasicViewHolder(view);
        }
    }

    /**
     * Swaps two entries of the unfiltered list. Example: a move from 2 to 3 exchanges those two
     * devices. Stored indices are rewritten later, in onIndexChanged.
     */
    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        Collections.swap(mPalGateDevices, oldPosition, newPosition);
        notifyItemMoved(oldPosition, newPosition);
    }

    @Override
    public void onViewSwiped(int position) {

    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * Layouts differ between states, so the full refresh rebuilds the holders with the new view
     * types.
     */
    public void switchGateType(int galleryState) {
        this.galleryState = galleryState;
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next getDevices call and does not refresh by itself.
     */
    public void setPredefinedFilter(int predefinedFilter) {
        mPredefinedFilter = predefinedFilter;
    }

    /**
     * Affects only view types computed from now on. It does not refresh by itself.
     */
    public void setNetworkOn(boolean networkOn) {
        isNetworkOn = networkOn;
    }

    /**
     * Walks the list in its current order. For each device whose gate index differs from its
     * position, it sets the new index, writes it to the "PersistentDeviceIndex" preferences under
     * the device id, and updates the database row with that id. Example: after positions 0 and 1
     * swap, only those two devices are rewritten. Host notifications are off for the whole loop.
     */
    @Override
    public void onIndexChanged(@NonNull View parentView, int fromPosition, int toPosition) {
        // Equal positions mean nothing moved, so nothing is rewritten.
        if (fromPosition == toPosition)
            return;

        mListener.setDataChangedNotificationsEnabled(false);
        DormeTorDevice gateDeviceToChange = mPalGateDevices.get(fromPosition);
        String gateToChangeSn = gateDeviceToChange.getDeviceId();
        Context context = parentView.getContext();
        // apply() queues each write in the background, so the loop does not wait on disk.
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentDeviceIndex", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < mPalGateDevices.size(); i++) {
            DormeTorDevice mDevice = mPalGateDevices.get(i);
            if (mDevice.getGateIndex() == i) {
                String id = mDevice.getDeviceId();
            } else {
                mDevice.setGateIndex(i);
                String id = mDevice.getDeviceId();
                editor.putInt(mDevice.getDeviceId(), i);
                editor.apply();
                try {
                    // A failed database update is ignored. The index already set on the object and
                    // written to preferences stays as it is.
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(mDevice.getDeviceId()), mDevice);
                } catch (Exception ignored) {
                }
            }
        }

        // Turned back on only after every changed index has been written.
        mListener.setDataChangedNotificationsEnabled(true);
    }
}
