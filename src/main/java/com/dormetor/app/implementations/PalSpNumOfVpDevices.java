package com.dormetor.app.implementations;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormetor.app.interfaces.IPalSharedPreferencesHandler;

/**
 * Same counter as PalSpNumOfBluetoothDevices, but under the "numberOfVpDevices" key in the same
 * "Dormetor" file.
 */
public class PalSpNumOfVpDevices implements IPalSharedPreferencesHandler {

    private Context        mContext;

    public PalSpNumOfVpDevices(Context PmContext)
    {
        mContext = PmContext;
    }



    @Override
    public void reset()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfVpDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberOfVpDevices", 0);
        editor.apply();
    }

    @Override
    public void decrease()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfVpDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        // Nothing stops the count at zero, so decreasing from 0 stores -1.
        editor.putInt("numberOfVpDevices", numOfDevices - 1);
        editor.apply();
    }

    @Override
    public void increase()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        int numOfDevices = prefs.getInt("numberOfVpDevices", 0); // 0 the default value

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberOfVpDevices", numOfDevices + 1);
        editor.apply();
    }

    @Override
    public int read()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("Dormetor", 0); // 0 - for private mode

        // Returns 0 both when the key is absent and after reset().
        return prefs.getInt("numberOfVpDevices", 0); // 0 the default value
    }
}
