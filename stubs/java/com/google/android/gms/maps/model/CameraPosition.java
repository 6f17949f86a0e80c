// Stand-in for Google Play services Maps' CameraPosition (com.google.android.gms.maps.model), which
// is not served in a version the app can use. Keeps the target and zoom given through its Builder.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {

        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * A null target is kept here, unlike the Maps SDK, which throws.
         */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
