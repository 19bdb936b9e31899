/*
 * Debug screen that builds one device command message and sends it over PalMqttSignaling to a
 * typed device ID. onViewCreated sets up the toolbar's Send button and fills a spinner with
 * command types. It also shows or hides two text fields and a switch to suit the chosen type.
 * Pressing Send reads the current type and field values and builds a JSON message with the user's
 * ID as sender. It hands that message to the signalling instance and shows a toast on success.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.webRtcLib.PalMqttSignaling;
import com.dormetor.shared.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VpDebugFragment extends Fragment {
    DeviceScanActivity mActivity;
    EditText mMqttField1Et;
    Spinner mMqttTypeSpinner;
    EditText mMqttField2Et;
    EditText mMqttDeviceIdEt;
    Switch mMqttField3Sw;
    private TextView mMqttField3Tv;
    private TextView mMqttField1Tv;
    private TextView mMqttField2Tv;
    private IPalToolbar mPalToolbar;

    public VpDebugFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vp_debug, container, false);
    }

    /**
     * Sets toolbar state 1 with the right image button hidden; the right text button carries the
     * send action.
     */
    private void initToolbar() {
        mPalToolbar = new PalToolbar(mActivity);
        mPalToolbar.hideToolbarRightImageViewButton();
        mPalToolbar.setToolbarState(1, null);
        mPalToolbar.setToolbarTitle("VP Debug");
        mPalToolbar.setToolbarRightButtonClickListener("Send", new SingleClickListener() {
            @Override
            public void performClick(View v) {
                // Needs at least 10 characters. The prefilled VP2001001 has only 9, so Send shows
                // the fill-in toast until the ID is edited.
                if (mMqttDeviceIdEt.getText().length() > 9) {
                    try {
                        JSONObject msg = new JSONObject();
                        // Every message carries the stored user ID as sender, even for types that
                        // add nothing else.
                        msg.put("from", Preferences.from(mActivity).getString("userId"));
                        String mqttType = (String) mMqttTypeSpinner.getSelectedItem();
                        // Types not listed here, such as resync or language, send only the from
                        // field; the keys match the labels onItemSelected shows.
                        switch (mqttType) {
                            case "brightness":
                                // Field values go in as the EditText contents, not parsed into
                                // numbers or booleans.
                                msg.put("brightness", mMqttField1Et.getText());
                                break;
                            case "adb":
                                msg.put("operation", mMqttField1Et.getText());
                                msg.put("state", mMqttField2Et.getText());
                                break;
                            case "led_control":
                                msg.put("enabled", mMqttField1Et.getText());
                                msg.put("duty_cycle", mMqttField2Et.getText());
                                break;
                            case "call_volume":
                            case "misc_volume":
                                msg.put("volume", mMqttField1Et.getText());
                                break;
                            case "set_network_type":
                                // Checked sends 21 and unchecked sends 22; onItemSelected resets
                                // the switch to unchecked each time this type is chosen.
                                msg.put("network_type", mMqttField3Sw.isChecked() ? 21 : 22);
                                break;
                        }
                        // The spinner type doubles as the message type and the typed ID as the
                        // target; the first argument is passed as null.
                        PalMqttSignaling.getInstance().sendMessage(null, mqttType, msg, mMqttDeviceIdEt.getText().toString(), new PalMqttSignaling.IResult() {
                            @Override
                            public void onSuccess() {
                                // Routed through Utils.runOnUIThread so the toast is shown on the
                                // UI thread whichever thread calls back.
                                Utils.runOnUIThread(() -> Toast.makeText(mActivity, "MQTT Message success!", Toast.LENGTH_LONG).show());
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
                    } catch (JSONException e) {
                        // A JSON error only prints the trace; nothing is sent and no toast is
                        // shown.
                        e.printStackTrace();
                    }
                } else {
                    // Shown instead of sending when the ID is 9 characters or shorter.
                    Toast.makeText(mActivity, "Fill Device ID!", Toast.LENGTH_LONG).show();
                }
            }
        });
        mPalToolbar.setToolbarVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() != null) {
            mActivity = ((DeviceScanActivity)getActivity());
        }
        // Built before the field lookups below, which works because the Send listener reads the
        // fields only when clicked.
        initToolbar();
        mMqttTypeSpinner = view.findViewById(R.id.vpDebugMqttTypeSp);
        mMqttField1Tv = view.findViewById(R.id.vpDebugMqttField1Tv);
        mMqttField2Tv = view.findViewById(R.id.vpDebugMqttField2Tv);
        mMqttField1Et = view.findViewById(R.id.vpDebugMqttField1Et);
        mMqttField2Et = view.findViewById(R.id.vpDebugMqttField2Et);
        mMqttDeviceIdEt = view.findViewById(R.id.vpDebugDeviceIdEt);
        mMqttField3Tv = view.findViewById(R.id.vpDebugMqttField3Tv);
        mMqttField3Sw = view.findViewById(R.id.vpDebugMqttField3Sw);
        // Default target ID; see the length check in the Send handler.
        mMqttDeviceIdEt.setText("VP2001001");
        // The list order is the spinner order, and onItemSelected looks the type up by position in
        // this same list, so both must stay in step.
        final List<String> mqttTypesList = new ArrayList<>();
        mqttTypesList.add("led_control");
        mqttTypesList.add("adb");
        mqttTypesList.add("resync");
        mqttTypesList.add("upload_logs");
        mqttTypesList.add("brightness");
        mqttTypesList.add("call_volume");
        mqttTypesList.add("misc_volume");
        mqttTypesList.add("language");
        mqttTypesList.add("get_network_type");
        mqttTypesList.add("set_network_type");
        mqttTypesList.add("reset_installation");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.vp_debug_spinner_item, mqttTypesList);
        mMqttTypeSpinner.setAdapter(adapter);
        // Spinner also reports its first selection once laid out, so led_control at position 0
        // sets the initial field layout.
        mMqttTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String mqttType = mqttTypesList.get(i);
                // Each case sets the visibility of all six field views, so nothing from the
                // previous type stays shown; INVISIBLE keeps their layout space.
                switch (mqttType) {
                    case "brightness":
                        mMqttField1Tv.setVisibility(View.VISIBLE);
                        mMqttField2Tv.setVisibility(View.INVISIBLE);
                        mMqttField1Et.setVisibility(View.VISIBLE);
                        mMqttField2Et.setVisibility(View.INVISIBLE);
                        mMqttField3Tv.setVisibility(View.INVISIBLE);
                        mMqttField3Sw.setVisibility(View.INVISIBLE);
                        // Labels echo the JSON keys the Send handler writes for this type.
                        mMqttField1Tv.setText("brightness");
                        break;
                    case "call_volume":
                    case "misc_volume":
                        mMqttField1Tv.setVisibility(View.VISIBLE);
                        mMqttField2Tv.setVisibility(View.INVISIBLE);
                        mMqttField1Et.setVisibility(View.VISIBLE);
                        mMqttField2Et.setVisibility(View.INVISIBLE);
                        mMqttField1Tv.setText("volume");
                        mMqttField3Tv.setVisibility(View.INVISIBLE);
                        mMqttField3Sw.setVisibility(View.INVISIBLE);
                        break;
                    case "adb":
                        mMqttField1Tv.setVisibility(View.VISIBLE);
                        mMqttField2Tv.setVisibility(View.VISIBLE);
                        mMqttField1Et.setVisibility(View.VISIBLE);
                        mMqttField2Et.setVisibility(View.VISIBLE);
                        mMqttField3Tv.setVisibility(View.INVISIBLE);
                        mMqttField3Sw.setVisibility(View.INVISIBLE);
                        mMqttField1Tv.setText("operation");
                        mMqttField2Tv.setText("state");
                        break;
                    case "led_control":
                        mMqttField1Tv.setVisibility(View.VISIBLE);
                        mMqttField2Tv.setVisibility(View.VISIBLE);
                        mMqttField1Et.setVisibility(View.VISIBLE);
                        mMqttField2Et.setVisibility(View.VISIBLE);
                        mMqttField3Tv.setVisibility(View.INVISIBLE);
                        mMqttField3Sw.setVisibility(View.INVISIBLE);
                        mMqttField1Tv.setText("enabled");
                        mMqttField2Tv.setText("duty_cycle");
                        break;
                    case "set_network_type":
                        mMqttField1Tv.setVisibility(View.INVISIBLE);
                        mMqttField2Tv.setVisibility(View.INVISIBLE);
                        mMqttField1Et.setVisibility(View.INVISIBLE);
                        mMqttField2Et.setVisibility(View.INVISIBLE);
                        mMqttField3Tv.setVisibility(View.VISIBLE);
                        mMqttField3Tv.setText("Network type");
                        mMqttField3Sw.setVisibility(View.VISIBLE);
                        mMqttField3Sw.setChecked(false);
                        break;
                    case "resync":
                    case "reset_installation":
                    case "get_network_type":
                    case "upload_logs":
                    case "language":
                        // These types send no fields, so every input is hidden.
                        mMqttField1Tv.setVisibility(View.INVISIBLE);
                        mMqttField2Tv.setVisibility(View.INVISIBLE);
                        mMqttField1Et.setVisibility(View.INVISIBLE);
                        mMqttField2Et.setVisibility(View.INVISIBLE);
                        mMqttField3Tv.setVisibility(View.INVISIBLE);
                        mMqttField3Sw.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
