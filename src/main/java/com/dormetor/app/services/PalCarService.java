/*
 * Entry point for the car host: it decides which host apps may bind and gives each session a
 * screen built with the host's grid content limit. onCreateSession returns mSession when it is set
 * and otherwise a new Session whose screen is a PalCarScreen. createHostValidator accepts any host
 * in debuggable builds and, in other builds, only hosts listed in a string-array resource.
 */
package com.dormetor.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.validation.HostValidator;

import com.dormetor.app.R;

import java.util.Locale;
import java.util.Objects;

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
                    ConstraintManager constraintManager =
                            getCarContext().getCarService(ConstraintManager.class);
                    // Fall back to the local grid limit when the host gives none
                    int contentLimit = constraintManager.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID);
                    return new PalCarScreen(getCarContext(), contentLimit);
                }
            };
    }

    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds skip the allowlist, so any host can connect during development.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        } else {
            Context applicationContext = getApplicationContext();
            HostValidator.Builder allowedHosts = new HostValidator.Builder(applicationContext);
            String[] entries = applicationContext.getResources().getStringArray(R.array.hosts_allowlist_sample);
            if (entries == null) {
                throw new IllegalArgumentException("Invalid allowlist res id: 2130903040");
            }
            for (String entry : entries) {
                // Each entry must be "certDigest,packageName". The -1 limit keeps trailing empty
                // fields, so "ab," counts as two parts with an empty package name, while "ab" or
                // "a,b,c" throws.
                String[] parts = entry.split(",", -1);
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Invalid allowed host entry: '" + entry + "'");
                }
                // Locale.US keeps the lowercasing independent of the device language; for example
                // " AB CD ,Com.Example.Host" becomes digest "abcd" and package "com.example.host".
                Locale locale = Locale.US;
                String packageName = parts[1].toLowerCase(locale).replace(" ", "");
                String certDigest = parts[0].toLowerCase(locale).replace(" ", "");
                Objects.requireNonNull(packageName);
                Objects.requireNonNull(certDigest);
                allowedHosts.addAllowedHost(packageName, certDigest);
            }
            return allowedHosts.build();
        }
    }
}
