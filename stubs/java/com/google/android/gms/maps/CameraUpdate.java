// Stand-in for Google Play services Maps' CameraUpdate (com.google.android.gms.maps), which is not
// served in a version the app can use. Carries the camera position a GoogleMap is moved to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
