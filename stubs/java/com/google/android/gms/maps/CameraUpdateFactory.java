// Stand-in for Google Play services Maps' CameraUpdateFactory (com.google.android.gms.maps), which
// is not served in a version the app can use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
