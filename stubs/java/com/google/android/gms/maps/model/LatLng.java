// Stand-in for Google Play services Maps' LatLng (com.google.android.gms.maps.model), which is not
// served in a version the app can use. Holds a latitude/longitude pair, as the app's code reads it.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Kept as given, unlike Maps, which clamps latitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
