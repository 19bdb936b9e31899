/*
 * LocationListener that forwards every location update to the car host as a "sendLocation" call on
 * the app host, ignoring provider, status and flush events.
 */
package androidx.car.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.car.app.utils.RemoteUtils;

import java.util.List;

public final class c_2 implements LocationListener {
    public final AppManager a;

    public c_2(AppManager appManager) {
        this.a = appManager;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(List<Location> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            onLocationChanged(list.get(i));
        }
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        AppManager appManager = this.a;
        appManager.getClass();
        appManager.c.getClass();
        // The getClass calls throw NullPointerException when the manager or its host provider is
        // null, before the dispatch is built.
        RemoteUtils.c("sendLocation", new b0_2(appManager.c, "sendLocation", new d_2(location)));
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override // android.location.LocationListener
    public final void onFlushComplete(int i) {
    }
}
