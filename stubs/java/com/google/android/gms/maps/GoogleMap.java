// Stand-in for Google Play services Maps' GoogleMap (com.google.android.gms.maps), which is not
// served in a version the app can use (MapFragment.getMap() is gone from the served versions).
// No map is drawn: the map keeps the camera position, markers and lines the app gives it, and its
// MapFragment's plain view shows the camera target and the marker titles.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private CameraPosition cameraPosition;
    /** The MapFragment's view, or null while it has none. */
    TextView view;

    /** Moves the camera at once; there is no animation to run. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        show();
        return marker;
    }

    /**
     * Returns nothing, unlike the Maps SDK, which returns the Polyline it draws.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Null until animateCamera is called, unlike the Maps SDK, which always gives the current
     * position.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers added and not removed, in the order they were added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    void show() {
        if (view == null) return;
        StringBuilder text = new StringBuilder();
        if (cameraPosition != null && cameraPosition.target != null) {
            text.append(cameraPosition.target).append(" (zoom ").append(cameraPosition.zoom).append(")");
        }
        for (Marker marker : markers) {
            text.append("\n").append(marker.getTitle());
        }
        view.setText(text);
    }
}
