/*
 * Stand-in for the drawing side of the Google Maps SDK under Robolectric. play-services-maps is
 * served and its classes load, but the map itself is made by Google Play services (a dynamite
 * module), which Robolectric has not: SupportMapFragment never creates its map, so getMapAsync
 * never calls back. These shadows (for a test's @Config(shadows = ...)) make getMapAsync hand the
 * caller a GoogleMap at once, and that GoogleMap keep what is put on it, with no drawing: markers
 * (position, title, visibility), circles (centre, radius, removed) and the map-click listener.
 * Projection maps a point to the screen and back unchanged (micro-degrees as pixels); a camera
 * move does nothing.
 */
package stubs.maps;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class MapStandIn {
    private MapStandIn() {
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            callback.onMapReady(Shadow.newInstanceOf(GoogleMap.class));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        public final List<Marker> markers = new ArrayList<>();
        public final List<Circle> circles = new ArrayList<>();
        public GoogleMap.OnMapClickListener clickListener;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            MapMarker m = Shadow.extract(marker);
            m.position = options.getPosition();
            m.title = options.getTitle();
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected Circle addCircle(CircleOptions options) {
            Circle circle = Shadow.newInstanceOf(Circle.class);
            MapCircle c = Shadow.extract(circle);
            c.center = options.getCenter();
            c.radius = options.getRadius();
            circles.add(circle);
            return circle;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
        }

        @Implementation
        protected Projection getProjection() {
            return Shadow.newInstanceOf(Projection.class);
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            clickListener = listener;
        }
    }

    @Implements(Marker.class)
    public static class MapMarker {
        public LatLng position;
        public String title;
        public boolean visible = true;

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng latLng) {
            position = latLng;
        }

        @Implementation
        protected void setVisible(boolean v) {
            visible = v;
        }
    }

    @Implements(Circle.class)
    public static class MapCircle {
        public LatLng center;
        public double radius;
        public boolean removed;

        @Implementation
        protected LatLng getCenter() {
            return center;
        }

        @Implementation
        protected void setRadius(double r) {
            radius = r;
        }

        @Implementation
        protected void remove() {
            removed = true;
        }
    }

    @Implements(Projection.class)
    public static class MapProjection {
        @Implementation
        protected Point toScreenLocation(LatLng latLng) {
            return new Point((int) Math.round(latLng.longitude * 1e6), (int) Math.round(latLng.latitude * 1e6));
        }

        @Implementation
        protected LatLng fromScreenLocation(Point point) {
            return new LatLng(point.y / 1e6, point.x / 1e6);
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class Camera {
        @Implementation
        protected static CameraUpdate newLatLng(LatLng latLng) {
            return null;
        }
    }
}
