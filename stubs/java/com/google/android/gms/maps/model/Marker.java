// Stand-in for Google Play services Maps' Marker (com.google.android.gms.maps.model), which is not
// served in a version the app can use. A marker placed on the stand-in GoogleMap; remove() takes it
// off that map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final MarkerOptions options;
    private final List<Marker> markers;

    /** Made by GoogleMap.addMarker, which passes the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        markers.remove(this);
    }
}
