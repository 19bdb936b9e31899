package com.dormetor.app.implementations;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormetor.app.interfaces.IPalSharedPreferencesHandler;

/**
 * One integer counter stored under "numberOfBluetoothDevices" in the shared "Dormetor" preferences
 * file.
 */
public class PalSpNumOfBluetoothDevices implements IPalSharedPreferencesHandler {

    private Context        mContext;

    public PalSpNumOfBluetoothDevices(Context PmContext)
    {
        mContext = PmContext;
    }



    @Override
    public void reset()
    {
        // The file is shared with PalSpNumOfVpDevices, which uses a different key.
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfBluetoothDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberOfBluetoothDevices", 0);
        editor.apply();
    }

    @Override
    public void decrease()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfBluetoothDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as 0, so decreasing an unset counter stores -1.
        editor.putInt("numberOfBluetoothDevices", numOfDevices - 1);
        // apply() updates the in-memory value at once and writes to disk later, so read() sees the
        // new value immediately.
        editor.apply();
    }

    @Override
    public void increase()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfBluetoothDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberOfBluetoothDevices", numOfDevices + 1);
        editor.apply();
    }

    @Override
    public int read()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        return prefs.getInt("numberOfBluetoothDevices", 0); // 0 the default value
    }
}
