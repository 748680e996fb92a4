// Stand-in for the Google Play services maps CameraPosition: the camera's target and zoom (no tilt or bearing).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /** Stand-in constructor, used by the map stand-in. */
    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here, while the real class throws NullPointerException.
        this.target = target;
        this.zoom = zoom;
    }
}
