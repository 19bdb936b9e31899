/*
 * Runnable that slides a map marker in a straight line from startLatLng to toPosition over 500 ms,
 * posting itself again every 16 ms on the given Handler. On the last step it stores the target in
 * the fragment's mLatLng and, 200 ms later, redraws the distance circle around it.
 */
package com.dormetor.app.fragments;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MarkerSlideStep implements Runnable {

    final GoogleMapFragment fragment;

    public MarkerSlideStep(GoogleMapFragment fragment, long start, Interpolator interpolator, LatLng toPosition, LatLng startLatLng, Marker marker, Handler handler, boolean hideMarker)
    {
        this.fragment = fragment;
        this.start = start;
        this.interpolator = interpolator;
        this.toPosition = toPosition;
        this.startLatLng = startLatLng;
        this.marker = marker;
        this.handler = handler;
        this.hideMarker = hideMarker;

    }

    final long start;
    final Handler handler;
    final Marker marker;
    final Interpolator interpolator;
    final LatLng toPosition;
    final LatLng startLatLng;
    final boolean hideMarker;

    @Override
    public void run()
    {
        long elapsed = SystemClock.uptimeMillis() - start;
        //  animates the marker over 500 ms
        float t = interpolator.getInterpolation((float) elapsed/500);
        // calculate the latitude and longitude in between the starting position and the end position
        double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
        // Linear blend: at elapsed 250 ms, t = 0.5 and the point is halfway; at t = 0 it is
        // startLatLng.
        double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
        marker.setPosition(new LatLng(lat, lng));
        if (t < 1.0) {
            // run the next animation step after 16 ms
            handler.postDelayed(this, 16);
        } else {
            // mLatLng changes only here, at the end, so the circle and any save during the slide
            // still use the old position.
            this.fragment.mLatLng = toPosition;

            marker.setVisible(!hideMarker);
            handler.postDelayed(this::redrawDistanceCircle, 200);
        }
    }

    private void redrawDistanceCircle() {
        this.fragment.setDistanceCircle(this.fragment.mCurrentDistance);
    }
}
