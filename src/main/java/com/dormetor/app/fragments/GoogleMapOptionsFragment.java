/*
 * Lets the user edit one GeoFence's options: enabled, confirmation mode, near or far distance, a
 * retry value and the car Bluetooth device. onViewCreated fills the widgets from the "geoFence"
 * argument and from the stored Bluetooth name, then wires listeners that copy each change into
 * private fields. Nothing is written back until save, when handleSaveClicked pushes the fields to
 * a view model shared at activity scope, and only if a Bluetooth device has been picked. Picking
 * that device goes through the same view model, and its isBleUpdated signal updates the chip here.
 */
package com.dormetor.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.view.models.GoogleMapOptionsSharedViewModel;
import com.dormetor.app.view.models.GoogleMapOptionsViewModelFactory;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.GeoFence;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import androidx.lifecycle.viewmodel.CreationExtras;

public class GoogleMapOptionsFragment extends Fragment {

    private GoogleMapOptionsSharedViewModel mModel;
    private DeviceScanActivity mActivity;
    private TranslationManager mTranslationManager;
    private GeoFence mGeoFence;
    /**
     * Working copies of the user's choices; they start from mGeoFence and are sent only on save.
     */
    private boolean isEnabled;
    private boolean isConfirmation;
    private boolean nearDistance;
    /**
     * Gates saving; set when the stored name is not "None" or when a device update arrives.
     */
    private boolean isBlePicked = false;
    /**
     * Seek bar position, which is the retry value minus 30; replaced from mGeoFence in
     * onViewCreated.
     */
    private int progressValue = 30;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_google_map_options, container, false);
    }


    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            // The activity, not this fragment, is the owner, so the same model instance is shared
            // with the activity and outlives this view.
            ViewModelProvider provider = new ViewModelProvider(mActivity, new GoogleMapOptionsViewModelFactory());
            mModel = provider.get(GoogleMapOptionsSharedViewModel.class);
        }

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // mGeoFence is read below without a null check, so the arguments must carry a
            // "geoFence" parcelable.
            mGeoFence = bundle.getParcelable("geoFence");
        }

        TextView enaTv = view.findViewById(R.id.googleMapOptionEnaTv);
        TextView confirmTv = view.findViewById(R.id.googleMapOptionConfirmTv);
        TextView distanceTv = view.findViewById(R.id.googleMapOptionDistanceTv);
        TextView carBleTv = view.findViewById(R.id.googleMapOptionCarBleTv);
        TextView retryTv = view.findViewById(R.id.googleMapOptionRetryTv);
        final TextView retryValueTv = view.findViewById(R.id.googleMapOptionRetryTv2);
        SwitchCompat enaSw = view.findViewById(R.id.googleMapOptionEnaSw);
        ChipGroup confirmGroup  = view.findViewById(R.id.mapConfirmChipGroup);
        Chip confirmAuto = view.findViewById(R.id.confirmAuto);
        Chip confirmWithAuth = view.findViewById(R.id.confirmWithAuth);
        ChipGroup distanceGroup  = view.findViewById(R.id.mapDistanceChipGroup);
        Chip distanceNear = view.findViewById(R.id.distanceNear);
        Chip distanceFar = view.findViewById(R.id.distanceFar);
        Chip carBluetoothChip = view.findViewById(R.id.carBluetoothChip);
        final SeekBar retrySb = view.findViewById(R.id.googleMapOptionRetrySb);
        Button saveBtn = view.findViewById(R.id.googleMapOptionSaveBtn);

        saveBtn.setText(mTranslationManager.getTranslationString("save"));
        carBleTv.setText(mTranslationManager.getTranslationString("google_map_options_car_bluetooth"));
        enaTv.setText(mTranslationManager.getTranslationString("enable"));
        confirmTv.setText(mTranslationManager.getTranslationString("google_map_options_confirmation_title"));
        distanceTv.setText(mTranslationManager.getTranslationString("distance"));
        distanceNear.setText(mTranslationManager.getTranslationString("google_map_options_near"));
        distanceFar.setText(mTranslationManager.getTranslationString("google_map_options_far"));
        confirmAuto.setText(mTranslationManager.getTranslationString("google_map_options_auto"));
        confirmWithAuth.setText(mTranslationManager.getTranslationString("google_map_options_confirmation"));
        retryTv.setText(mTranslationManager.getTranslationString("google_map_options_retry"));

        // "None" is the stored name when no car Bluetooth device has been chosen; it selects the
        // prompt text and an unchecked chip.
        String name = Preferences.from(mActivity).getAutoOpenBleName();

        carBluetoothChip.setText(name.equals("None") ? mTranslationManager.getTranslationString("google_map_options_car_bluetooth_choose") : name);
        carBluetoothChip.setChecked(!name.equals("None"));

        if (!name.equals("None")) {
            isBlePicked = true;
        }

        // The click only raises a flag in the shared model; the chosen name comes back later
        // through isBleUpdated.
        carBluetoothChip.setOnClickListener(v -> handleBlePressed(v));

        retrySb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // progress / 10 is integer division, so the position snaps down to a multiple
                    // of ten before 30 is added for display; e.g. 37 gives 30 and shows 60.
                    progressValue  = Math.round(progress / 10) * 10;
                    retryValueTv.setText(String.valueOf(progressValue + 30));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        enaSw.setChecked(mGeoFence.getEnabled());
        isEnabled = mGeoFence.getEnabled();

        if (mGeoFence.getConfirmNotification()) {
            confirmWithAuth.setChecked(true);
            isConfirmation = true;
        }
        else {
            confirmAuto.setChecked(true);
            isConfirmation = false;
        }

        // An rssi of exactly -70 or 0 shows as near; any other value shows as far.
        if (mGeoFence.getRssi() == -70 || mGeoFence.getRssi() == 0) {
            distanceNear.setChecked(true);
            nearDistance = true;
        } else {
            distanceFar.setChecked(true);
            nearDistance = false;
        }

        // Listeners are attached after the initial checks are set, so restoring the stored state
        // does not run the handlers.
        enaSw.setOnCheckedChangeListener((button, checked) -> handleEnabledChanged(button, checked));
        confirmGroup.setOnCheckedStateChangeListener((group, checkedIds) -> handleConfirmChipsChanged(group, checkedIds));
        distanceGroup.setOnCheckedStateChangeListener((group, checkedIds) -> handleDistanceChipsChanged(group, checkedIds));

        // Inverse of the offset added on save; e.g. a retry of 60 puts the bar at 30 and shows 60.
        progressValue = mGeoFence.getRetry() - 30;
        retryValueTv.setText(String.valueOf(progressValue + 30));

        // The animated setProgress overload exists only from API 24 (N), so older devices use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            retrySb.setProgress(progressValue, true);
        }
        else {
            retrySb.setProgress(progressValue);
        }

        saveBtn.setOnClickListener(v -> handleSaveClicked(carBluetoothChip, v));


        // Delivery stops when this view is destroyed; the chip captured here belongs to the
        // current view.
        mModel.isBleUpdated().observe(getViewLifecycleOwner(), updated -> handleBleUpdated(carBluetoothChip, updated));
    }

    /**
     * Static entry points that forward to the private handlers of the given fragment.
     */
    public static void onSaveClicked(GoogleMapOptionsFragment fragment, Chip chip, View view) {
        fragment.handleSaveClicked(chip, view);
    }

    public static void onDistanceChipsChanged(GoogleMapOptionsFragment fragment, ChipGroup chipGroup, ArrayList checkedIds) {
        fragment.handleDistanceChipsChanged(chipGroup, checkedIds);
    }

    public static void onBlePressed(GoogleMapOptionsFragment fragment, View view) {
        fragment.handleBlePressed(view);
    }

    public static void onEnabledChanged(GoogleMapOptionsFragment fragment, CompoundButton button, boolean checked) {
        fragment.handleEnabledChanged(button, checked);
    }

    public static void onConfirmChipsChanged(GoogleMapOptionsFragment fragment, ChipGroup chipGroup, ArrayList checkedIds) {
        fragment.handleConfirmChipsChanged(chipGroup, checkedIds);
    }

    /**
     * View models that use this fragment as owner and its default extras get an empty set, so no
     * arguments bundle or saved state reaches their factory; mModel has the activity as owner
     * instead.
     */
    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    private void handleEnabledChanged(CompoundButton b, boolean value) {
        isEnabled = value;
    }

    private void handleBlePressed(View b) {
        mModel.setBlePressed(true);
    }

    /**
     * Only the first checked id is read; an empty list, as when the chip is unchecked, keeps the
     * previous choice.
     */
    private void handleConfirmChipsChanged(ChipGroup chipGroup, List checkedIds) {
        if (checkedIds.size() > 0) {
            isConfirmation = ((Integer) checkedIds.get(0)).intValue() == R.id.confirmWithAuth;
        }
    }

    /**
     * Same rule as the confirmation chips: no checked chip leaves nearDistance unchanged,
     * otherwise it is true only for distanceNear.
     */
    private void handleDistanceChipsChanged(ChipGroup chipGroup, List checkedIds) {
        if (checkedIds.size() > 0) {
            nearDistance = ((Integer) checkedIds.get(0)).intValue() == R.id.distanceNear;
        }
    }

    /**
     * With no device picked, the chip gets a red outline of width 5 and nothing is saved;
     * otherwise the outline turns transparent and the values go to the model.
     */
    private void handleSaveClicked(Chip carBluetoothChip, View b) {
        if (!isBlePicked) {
            carBluetoothChip.setChipStrokeColorResource(R.color.gate_red);
            carBluetoothChip.setChipStrokeWidth(5f);
        }
        else {
            carBluetoothChip.setChipStrokeColorResource(R.color.transparent);
            carBluetoothChip.setChipStrokeWidth(5f);

            mModel.setEnabled(isEnabled);
            mModel.setConfirmation(isConfirmation);
            mModel.setNearDistance(nearDistance);
            // Adds back the 30 taken off when the bar was filled; e.g. bar at 30 saves 60.
            mModel.setRetryUpdated(progressValue + 30);
            // Set last, after the four values it goes with.
            mModel.setSaved(true);
        }
    }

    private void handleBleUpdated(Chip carBluetoothChip, Boolean updated) {
        // null and false are ignored; true marks a device as picked for later saves and shows the
        // name now in preferences, without changing the chip's checked state.
        if (updated != null && updated) {
            isBlePicked = true;
            carBluetoothChip.setText(Preferences.from(mActivity).getAutoOpenBleName());
        }
    }
}
