// Stand-in for the Maps API's camera position: where the map looks, with zoom, tilt and bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Kept as given; the Maps API rejects a null target or a tilt outside 0 to 90.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mTilt;
        private float mBearing;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            mTilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
