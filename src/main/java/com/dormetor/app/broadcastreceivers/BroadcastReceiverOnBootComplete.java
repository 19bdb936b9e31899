/*
 * After boot completes, restarts the auto-open service if the saved auto-open device is already
 * connected. onReceive first checks the Bluetooth connect permission. It then installs a database
 * open-helper factory so the auto-open flag can be read. Only for the boot-completed action, with
 * auto-open allowed and enabled, does it ask the adapter for a profile proxy. The connected-device
 * list arrives later in the proxy callback, which closes the proxy and starts the service for each
 * device whose name matches the saved name.
 */
package com.dormetor.app.broadcastreceivers;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.dormetor.app.R;
import com.dormetor.app.services.PalAutoOpenBeaconService;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.dormetor.shared.Preferences;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import com.yahoo.squidb.android.AndroidOpenHelper;


import java.util.List;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {

    /**
     * Installs the factory only when none is set yet, so the first context passed in is the one
     * captured for every later database open.
     */
    private static void initDb(Context context) {
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                public ISQLiteOpenHelper createOpenHelper(String name,
                        SquidDatabase.OpenHelperDelegate factory,
                        int version) {
                    return new AndroidOpenHelper(context, name, factory, version);
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // On Android 12 and later, without BLUETOOTH_CONNECT the receiver only shows a toast and
        // returns, before any database or Bluetooth work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, context.getString(R.string.app_need_permission),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The factory is installed before the database read on the next line.
        initDb(context);
        final Boolean autoOpenEnabled = DataBaseManager.getInstance().isAutoOpenEnabled();

        // Only the boot-completed action, compared ignoring case, goes on to the Bluetooth check.
        if (intent.getAction()
                .equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {

            if (Preferences.from(context).isAutoOpenAllowed() && autoOpenEnabled) {
                // what to do after boot
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                        Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                final String carBluetooth = Preferences.from(context).getAutoOpenBleName();

                // The proxy is delivered through the listener after onReceive has returned, so the
                // connected-device check happens asynchronously.
                bluetoothAdapter.getProfileProxy(context,
                        new BluetoothProfile.ServiceListener() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                                final List<BluetoothDevice> listConnectedDevices = bluetoothProfile.getConnectedDevices();
                                // The proxy is closed right after its connected devices are read;
                                // nothing else here uses it.
                                bluetoothAdapter.closeProfileProxy(i, bluetoothProfile);
                                listConnectedDevices.size();
                                for (BluetoothDevice bluetoothDevice : listConnectedDevices) {
                                    bluetoothDevice.getName();
                                    // Compared ignoring case with the saved name; each matching
                                    // device sends its own start intent, so two matches send two
                                    // starts.
                                    if (bluetoothDevice.getName()
                                            .equalsIgnoreCase(carBluetooth)) {
                                        bluetoothDevice.getName();
                                        final Intent serviceIntent = new Intent(context,
                                                PalAutoOpenBeaconService.class);
                                        serviceIntent.setAction(
                                                "startScanLocationAndBeaconService");

                                        // Android 8 and later need a foreground start; both paths
                                        // start from the application context.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
                                        } else {
                                            context.getApplicationContext().startService(serviceIntent);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int i) {

                            }
                        }, 1);

            }
        }
    }
}
