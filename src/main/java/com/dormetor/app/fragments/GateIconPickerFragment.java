/*
 * Lets the user choose an icon and a color for one gate output of a device, previewing each choice
 * through a view model shared with the hosting activity. The starting values come from the
 * fragment arguments, or from saved state after recreation, and they set the first highlight in
 * the icon grid and the color strip. Icon taps and color changes update mCurrentIcon and
 * mCurrentColor and push a preview into the model. OK sends those values to the server and, on
 * success, stores them locally; Cancel puts the original values back into the model. Request
 * subscriptions go into a composite disposable that is cleared in onStop.
 */
package com.dormetor.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.GateIconPickerSharedViewModel;
import com.dormetor.app.view.models.GateIconPickerViewModelFactory;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

/**
 * One click listener serves the OK and Cancel buttons and all twelve icon views, and onClick tells
 * them apart by view id.
 */
public class GateIconPickerFragment extends Fragment implements View.OnClickListener {

    private DeviceScanActivity mActivity;
    private TranslationManager mTranslationManager;
    private IPalSnackBar mPalSnackBar;
    private List<ImageView> imageViews;
    private ImageView mPickedImage;
    private String mDeviceId;
    /**
     * The current icon and color are the working selection, and the original pair is kept for
     * Cancel. Colors are held as "#"-prefixed hex strings and read back with Color.parseColor.
     */
    private String mCurrentIcon;
    private String mCurrentColor;
    private String mOriginalIcon;
    private String mOriginalColor;
    private int mGateType;
    private GateIconPickerSharedViewModel mModel;
    private String mPickedColor;

    /**
     * Holds the subscription of the settings update request. It is final and only cleared, never
     * disposed, so it can still take new subscriptions after the fragment restarts.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();


    public GateIconPickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gate_icon_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            // The model is scoped to the activity, so the preview icon and color, and the saved
            // pair, outlive this fragment and are shared with other screens of the same activity.
            mModel = new ViewModelProvider(mActivity, new GateIconPickerViewModelFactory()).get(GateIconPickerSharedViewModel.class);
        }
        // Arguments fill both the original and the current values; the current ones may be
        // replaced below by saved state.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDeviceId = bundle.getString("deviceId");
            mOriginalIcon = bundle.getString("outputIcon");
            mOriginalColor = bundle.getString("outputColor");
            mGateType = bundle.getInt("gateType");

            mCurrentIcon = mOriginalIcon;
            mCurrentColor = mOriginalColor;

        }

        // After recreation, the saved working selection replaces the argument values and is pushed
        // into the model so the preview matches it. The originals still come from the arguments,
        // so Cancel restores the values from before editing began.
        if (savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString("deviceId");
            mCurrentIcon = savedInstanceState.getString("outputIcon");
            mCurrentColor = savedInstanceState.getString("outputColor");
            // getGateDrawable maps the icon name string to a drawable resource id.
            mModel.setIcon(ContextCompat.getDrawable(mActivity, SharedUtils.getGateDrawable(mCurrentIcon)));
            mModel.setColor(Color.parseColor(mCurrentColor));
        }

        initToolbar();

        initSnackBar();
        LineColorPicker picker = view.findViewById(R.id.gateIconPickerView);

        Button okButton = view.findViewById(R.id.gateIconPickerOkButton);
        Button cancelButton = view.findViewById(R.id.gateIconPickerCancelButton);

        ImageView ciIv0 = view.findViewById(R.id.gateIconPickerBarrierIv);
        ImageView ciIv1 = view.findViewById(R.id.gateIconPickerKeyIv);
        ImageView ciIv2 = view.findViewById(R.id.gateIconPickerDoorknobIv);
        ImageView ciIv3 = view.findViewById(R.id.gateIconPickerDoorIv);
        ImageView ciIv4 = view.findViewById(R.id.gateIconPickerGarageIv);
        ImageView ciIv5 = view.findViewById(R.id.gateIconPickerGateIv);
        ImageView ciIv6 = view.findViewById(R.id.gateIconPickerHomeIv);
        ImageView ciIv7 = view.findViewById(R.id.gateIconPickerRemoteIv);
        ImageView ciIv8 = view.findViewById(R.id.gateIconPickerIntercomIv);
        ImageView ciIv9 = view.findViewById(R.id.gateIconPickerDoorAltIv);
        ImageView ciIv10 = view.findViewById(R.id.gateIconPickerSecurityIv);
        ImageView ciIv11 = view.findViewById(R.id.gateIconPickerBollardIv);

        okButton.setText(mTranslationManager.getTranslationString("ok"));
        cancelButton.setText(mTranslationManager.getTranslationString("cancel"));
        // Each view's tag holds its icon name. The loops below compare that tag with mCurrentIcon
        // to find and highlight the selected view.
        imageViews = Arrays.asList(
                ciIv0, ciIv1, ciIv2, ciIv3, ciIv4, ciIv5,
                ciIv6, ciIv7, ciIv8, ciIv9, ciIv10, ciIv11
        );

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ciIv0.setOnClickListener(this);
        ciIv1.setOnClickListener(this);
        ciIv2.setOnClickListener(this);
        ciIv3.setOnClickListener(this);
        ciIv4.setOnClickListener(this);
        ciIv5.setOnClickListener(this);
        ciIv6.setOnClickListener(this);
        ciIv7.setOnClickListener(this);
        ciIv8.setOnClickListener(this);
        ciIv9.setOnClickListener(this);
        ciIv10.setOnClickListener(this);
        ciIv11.setOnClickListener(this);

        // Default palette of eleven color resources. Gate type 1 gets a nine-entry palette without
        // gate_green and gate_green_alt.
        int[] colors = {
                R.color.gate_yellow,
                R.color.gate_green,
                R.color.gate_green_alt,
                R.color.gate_blue,
                R.color.gate_blue_alt,
                R.color.gate_turquoise,
                R.color.gate_purple,
                R.color.gate_purple_alt,
                R.color.gate_red,
                R.color.gate_orange,
                R.color.gate_cream,
        };
        if (mGateType == 1) {
            colors = new int[]{
                    R.color.gate_yellow,
                    R.color.gate_blue,
                    R.color.gate_blue_alt,
                    R.color.gate_turquoise,
                    R.color.gate_purple,
                    R.color.gate_purple_alt,
                    R.color.gate_red,
                    R.color.gate_orange,
                    R.color.gate_cream,
            };
        }
        // The picker works with color values, so each resource id is resolved to an ARGB int for
        // the activity's theme.
        int[] convertedColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            convertedColors[i] = ContextCompat.getColor(mActivity, colors[i]);
        }

        picker.setColors(convertedColors);
        picker.setSelectedColor(Color.parseColor(mCurrentColor));

        picker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int c) {
                Integer.toHexString(c);
                // Integer.toHexString gives eight hex digits for an opaque color. For example,
                // 0xFFFF0000 becomes "#ffff0000", which Color.parseColor reads as #AARRGGBB, so
                // the saved string parses back to the same color.
                mPickedColor = '#' + Integer.toHexString(c);
                mCurrentColor = mPickedColor;
                mModel.setColor(c);
            }
        }); // Listener for the user selected color.

        // Finds the view whose tag matches the current icon. If none matches, mPickedImage stays
        // null.
        for (ImageView iv : imageViews) {
            if (iv.getTag().toString().equals(mCurrentIcon)) {
                mPickedImage = iv;
                break;
            }
        }

        initImages();
    }

    /**
     * clear() disposes every added subscription but leaves the container reusable, unlike
     * dispose().
     */
    private void clearSubscriptions() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
    }


    /**
     * The selected icon is drawn at full opacity and 1.4 scale, and every other icon at half
     * opacity and normal size. If no tag matches mCurrentIcon, all icons are dimmed.
     */
    private void initImages() {
        for (ImageView iv : imageViews) {
            if (iv.getTag().equals(mCurrentIcon)) {
                iv.setAlpha(1f);
                iv.setScaleX(1.4f);
                iv.setScaleY(1.4f);
            } else {
                iv.setScaleX(1f);
                iv.setScaleY(1f);
                iv.setAlpha(0.5f);
            }
        }
    }

    private void initSnackBar() {
        // The snackbar helper is created at most once per fragment instance, even if the view is
        // created again.
        if (mPalSnackBar != null) return;
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void initToolbar() {
        // The title and toolbar state are set only when the activity is present, since the title
        // needs its translation manager.
        IPalToolbar palToolbar = new PalToolbar(mActivity);
        if (mActivity != null) {
            palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("settings"));
            palToolbar.setToolbarState(2);
        }
    }

    /**
     * Resets every icon except the given one to the dimmed state. The caller enlarges the given
     * icon itself.
     */
    private void scaleDownImage(ImageView imageView) {
        for (ImageView iv : imageViews) {
            if (iv != imageView) {
                iv.setScaleX(1f);
                iv.setScaleY(1f);
                iv.setAlpha(0.5f);
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gateIconPickerOkButton) {
            // The update keys depend on whether the settings screen is for the device's second
            // relay, choosing output2 or output1 fields.
            HashMap<String, Object> updates = new HashMap<>();

            if (Utils.isInSecondRelaySetting(mDeviceId)) {
                updates.put("output2Color", mCurrentColor);
                updates.put("output2Icon", mCurrentIcon);
            } else {
                updates.put("output1Color", mCurrentColor);
                updates.put("output1Icon", mCurrentIcon);
            }

            // The request uses the normalized device id, while the local database calls below use
            // the raw id.
            ConnectionManager.getInstance().deviceUpdateUserAppSettings(MainApplication.applicationContext, Utils.deviceIdNormalizer(mDeviceId), updates, new Response() {
                @Override
                public void onSubscribed(Disposable disposable) {
                    // Registering the subscription lets clearSubscriptions cancel a request still
                    // in flight when the fragment stops.
                    compositeDisposable.add(disposable);
                }

                @Override
                public void onResponse(Object response) {
                    // Only after the server accepts the change are the values saved locally and
                    // published as an icon and color pair for observers, and then the screen
                    // closes.
                    DataBaseManager.getInstance().saveGateImageColor(mDeviceId, mCurrentColor);
                    DataBaseManager.getInstance().saveGateImageIcon(mDeviceId, mCurrentIcon);

                    mModel.setSave(new Pair<>(mCurrentIcon, mCurrentColor));
                    mActivity.getPalCommonActivityMethods().goBack();


                }

                @Override
                public void onFailed(Object response) {
                    // On failure, the model is set back to the current selection rather than the
                    // originals. Navigation back carries an error message built from the response
                    // and shown as an error snackbar.
                    mModel.setColor(Color.parseColor(mCurrentColor));
                    mModel.setIconToCurrent(SharedUtils.getGateDrawable(mCurrentIcon));
                    mActivity.getPalCommonActivityMethods().goBack(mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }
            });

        } else if (id == R.id.gateIconPickerCancelButton) {
            // Cancel reverts the shared preview to the values the fragment was opened with and
            // sends nothing to the server.
            mModel.setColor(Color.parseColor(mOriginalColor));
            mModel.setIconToCurrent(SharedUtils.getGateDrawable(mOriginalIcon));
            mActivity.getPalCommonActivityMethods().goBack();

        } else if (id == R.id.gateIconPickerBarrierIv ||
                id == R.id.gateIconPickerKeyIv ||
                id == R.id.gateIconPickerDoorknobIv ||
                id == R.id.gateIconPickerDoorIv ||
                id == R.id.gateIconPickerGarageIv ||
                id == R.id.gateIconPickerGateIv ||
                id == R.id.gateIconPickerHomeIv ||
                id == R.id.gateIconPickerRemoteIv ||
                id == R.id.gateIconPickerIntercomIv ||
                id == R.id.gateIconPickerSecurityIv ||
                id == R.id.gateIconPickerBollardIv ||
                id == R.id.gateIconPickerDoorAltIv) {

            // The tapped view's tag becomes the selected icon name. The view is enlarged, the
            // others are dimmed, and its drawable is sent to the model as the preview.
            mPickedImage = (ImageView) v;
            mCurrentIcon = (String) mPickedImage.getTag();
            v.setAlpha(1f);
            v.setScaleX(1.4f);
            v.setScaleY(1.4f);
            scaleDownImage(mPickedImage);
            mModel.setIcon(mPickedImage.getDrawable());
        }

    }

    /**
     * Saves the working selection, not the originals, so onViewCreated can restore the user's
     * unsaved choice after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("deviceId", mDeviceId);
        outState.putString("outputIcon", mCurrentIcon);
        outState.putString("outputColor", mCurrentColor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing here drops any pending settings update when the fragment stops.
        clearSubscriptions();
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns empty creation extras, so view models scoped to this fragment get no arguments
        // or saved-state data from it. The shared model above is scoped to the activity instead.
        return CreationExtras.Empty.INSTANCE;
    }

}
