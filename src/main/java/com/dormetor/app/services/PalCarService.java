package com.dormetor.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.RemoteException;
import android.util.Log;

import androidx.activity.m_2;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.a0_2;
import androidx.car.app.c0_2;
import androidx.car.app.utils.RemoteUtils;

import com.dormetor.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import v.a_2;

public class PalCarService extends CarAppService {

    Session mSession;

    @Override
    public Session onCreateSession() {
        if (mSession != null) {
            return mSession;
        }
        return new Session() {
                @Override
                public Screen onCreateScreen(Intent intent) {
                    androidx.car.app.constraints.b_2 constraintManager =
                            getCarContext().b(androidx.car.app.constraints.b_2.class);
                    Integer hostContentLimit;
                    try {
                        if (false) {
                            throw (RemoteException) null;
                        }
                        c0_2 hostDispatcher = constraintManager.b;
                        androidx.car.app.constraints.a_2 hostCall = new androidx.car.app.constraints.a_2();
                        hostContentLimit = (Integer) RemoteUtils.d("getContentLimit",
                                new a0_2(hostDispatcher, "constraints", "getContentLimit", hostCall));
                    } catch (RemoteException e) {
                        Log.w("CarApp", "Failed to retrieve list limit from the host, using defaults", e);
                        hostContentLimit = null;
                    }
                    // Fall back to the local grid limit when the host gives none
                    int contentLimit = hostContentLimit != null ? hostContentLimit.intValue()
                            : constraintManager.a.getResources().getInteger(R.integer.content_limit_grid);
                    return new PalCarScreen(getCarContext(), contentLimit);
                }
            };
    }

    @Override
    public a_2 createHostValidator() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return a_2.e;
        } else {
            Context applicationContext = getApplicationContext();
            HashMap<String, List<String>> allowedHosts = new HashMap<>();
            String[] entries = applicationContext.getResources().getStringArray(R.array.hosts_allowlist_sample);
            if (entries == null) {
                throw new IllegalArgumentException("Invalid allowlist res id: 2130903040");
            }
            for (String entry : entries) {
                String[] parts = entry.split(",", -1);
                if (parts.length != 2) {
                    throw new IllegalArgumentException(m_2.g("Invalid allowed host entry: '", entry, "'"));
                }
                Locale locale = Locale.US;
                String packageName = parts[1].toLowerCase(locale).replace(" ", "");
                String certDigest = parts[0].toLowerCase(locale).replace(" ", "");
                Objects.requireNonNull(packageName);
                Objects.requireNonNull(certDigest);
                List<String> digests = allowedHosts.get(packageName);
                if (digests == null) {
                    digests = new ArrayList<>();
                    allowedHosts.put(packageName, digests);
                }
                digests.add(certDigest);
            }
            return new a_2(applicationContext.getPackageManager(), allowedHosts, false);
        }
    }
}
