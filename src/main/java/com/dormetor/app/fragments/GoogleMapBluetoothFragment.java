/*
 * Lets the user pick one bonded Bluetooth device by name and store it as the auto-open device.
 * onViewCreated gets the host activity, a ViewModel scoped to that activity, and the previously
 * saved name from Preferences. It then lists the names of bonded devices, keeping a parallel list
 * of devices so a tapped row maps back to its device. Tapping a row enables Save and records the
 * device; Save writes the enabled flag and the name to Preferences and sets the model's saved
 * flag. On Android 12 and later without BLUETOOTH_CONNECT, the screen pops back with a message
 * instead.
 */
package com.dormetor.app.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.view.models.GoogleMapBluetoothSharedViewModel;
import com.dormetor.app.view.models.GoogleMapBluetoothViewModelFactory;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GoogleMapBluetoothFragment extends Fragment {
    TranslationManager mTranslationManager;
    DeviceScanActivity mActivity;
    /**
     * Null until a row is tapped; Save does nothing while it is null.
     */
    BluetoothDevice mPickedBluetoothDevice;
    private TextView mTitleTv, mSelectedTv, mTextTv;
    /**
     * Scoped to the activity, so other fragments of the same DeviceScanActivity share this
     * instance and its saved flag.
     */
    private GoogleMapBluetoothSharedViewModel mModel;
    private Button mSaveBtn;
    /**
     * Index in the shown list of the device whose name matches mSavedName, or -1 if none match.
     * For example, with saved name "car" and named devices "Phone" then "Car", it becomes 1.
     */
    private int mSavedPosition = -1;
    private String mSavedName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_map_bluetooth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            ViewModelProvider.Factory factoryVM = new GoogleMapBluetoothViewModelFactory();
            // Keyed to the activity, not the fragment, so the model outlives this screen within
            // the activity.
            mModel = new ViewModelProvider(mActivity, factoryVM).get(GoogleMapBluetoothSharedViewModel.class);
            mSavedName = Preferences.from(mActivity).getAutoOpenBleName();
        }
        // Runs before the permission check, so the toolbar is set even when the screen pops back
        // right away.
        initToolbar();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 on, so the check is
        // skipped below that.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                && ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            String message = mTranslationManager.getTranslationString("auto_open_permissions");
            // Removes this screen from the back stack, itself included, and shows the translated
            // reason as an info snackbar.
            mActivity.getPalCommonActivityMethods().popBackStackInclusive(message, SnackBarUtils.SnackBarType.InfoSnackBar);
            // Reading bonded devices without BLUETOOTH_CONNECT throws a SecurityException
            return;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // list is filled in the loop below alongside list2, so both hold the same devices in one
        // order.
        ArrayList<BluetoothDevice> list = new ArrayList<>();
        ArrayList<String> list2 = new ArrayList<>();
        // The order comes from the Set's iterator, so row order is not guaranteed to be stable
        // between visits.
        if (!pairedDevices.isEmpty()) {
            Iterator<BluetoothDevice> it = pairedDevices.iterator();
            // i counts only devices that pass the name check. For example, bonded devices
            // [unnamed, "Car"] give "Car" index 0, matching its index in both lists.
            int i = 0;
            while (it.hasNext()) {

                BluetoothDevice bd = it.next();
                if (bd != null && bd.getName() != null && !bd.getName().isEmpty()) {
                    list2.add(bd.getName());
                    list.add(bd);
                    // The comparison ignores case; if several names match, the last one found sets
                    // mSavedPosition.
                    if (bd.getName().equalsIgnoreCase(mSavedName)) {
                        mSavedPosition = i;
                    }
                    i++;
                }
            }
        }
        ListView listView = view.findViewById(R.id.googleMapBluetoothLv);
        mTitleTv = view.findViewById(R.id.googleMapBluetoothTitleTv);
        mTextTv = view.findViewById(R.id.googleMapBluetoothTextTv);
        mSaveBtn = view.findViewById(R.id.googleMapBluetoothBtn);

        mTitleTv.setText(mTranslationManager.getTranslationString("auto_open_bluetooth_title"));
        mTextTv.setText(mTranslationManager.getTranslationString("auto_open_bluetooth_vehicle"));
        mSaveBtn.setText(mTranslationManager.getTranslationString("save"));
        // Save stays disabled until a row is tapped, so saveAutoOpenBle first runs with a device
        // picked.
        mSaveBtn.setEnabled(false);
        mSaveBtn.setText(mTranslationManager.getTranslationString("save"));
        mSaveBtn.setOnClickListener(v -> saveAutoOpenBle(GoogleMapBluetoothFragment.this, v));

        // simple_list_item_1's root is a TextView, so the cast in getView holds; each row's text
        // is forced to white.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, list2) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                return textView;
            }
        };
        // The lambda captures both lists, so click positions index the same data the adapter
        // shows.
        listView.setOnItemClickListener((adapterView, itemView, position, id) ->
                selectDevice(GoogleMapBluetoothFragment.this, list2, list, adapterView, itemView, position, id));
        listView.setAdapter(adapter);
    }

    /**
     * The list parameters are raw Lists; list must hold BluetoothDevice objects in the same order
     * as the names in list2.
     */
    public static void selectDevice(GoogleMapBluetoothFragment fragment, List list2, List list, AdapterView<?> adapterView, View view, int position, long l) {
        if (!fragment.mSaveBtn.isEnabled()) {
            fragment.mSaveBtn.setEnabled(true);
        }
        // Clears the held highlight only when the tapped row is not the saved-name row and a
        // highlighted view is held.
        if (fragment.mSavedPosition != position && fragment.mSelectedTv != null) {
            fragment.mSelectedTv.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.transparent));
            fragment.mSelectedTv = null;
        }
        TextView textView = (TextView) view;
        textView.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.transparent));
        list2.get(position);
        // position comes from the list view and indexes list, the bonded devices with a non-empty name.
        fragment.mPickedBluetoothDevice = (BluetoothDevice) list.get(position);
    }

    /**
     * Stores the device's name, not its address, so later matching is by name alone. It is a no-op
     * when no row has been picked.
     */
    public static void saveAutoOpenBle(GoogleMapBluetoothFragment fragment, View v) {
        if (fragment.mPickedBluetoothDevice != null) {
            Preferences.from(fragment.mActivity).setAutoOpenBleEnabled(true);
            Preferences.from(fragment.mActivity).setAutoOpenBleName(fragment.mPickedBluetoothDevice.getName());
            fragment.mModel.setSaved(true);
        }
    }

    /**
     * The PalToolbar is built before the null check; the title, back action and hidden right
     * buttons are applied only when mActivity is set.
     */
    private void initToolbar() {
        IPalToolbar palToolbar = new PalToolbar(mActivity);
        if (mActivity != null) {
            palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("auto_open"));
            // In state 2, the toolbar's click opens a confirmation. OK hides the soft keyboard and
            // goes back, and Cancel only closes the dialog.
            palToolbar.setToolbarState(2, new SingleClickListener() {

                @Override
                public void performClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mTranslationManager.getTranslationString("message"))
                            .setMessage(mTranslationManager.getTranslationString("google_map_exit_message"))
                            .setCancelable(false)
                            .setPositiveButton(mTranslationManager.getTranslationString("ok"),
                                    (dialogInterface, i) -> {
                                        Utils.hideSoftKeyboard(mActivity);
                                        GoogleMapBluetoothFragment.this.mActivity.getPalCommonActivityMethods().goBack();
                                    })
                            .setNegativeButton(mTranslationManager.getTranslationString("cancel"),
                                    (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            palToolbar.hideToolbarRightTextViewButton();
            palToolbar.hideToolbarRightImageViewButton();
        }
    }

    /**
     * Returns empty extras, so ViewModels built through this fragment's default factory get
     * nothing from the fragment, such as its arguments.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
