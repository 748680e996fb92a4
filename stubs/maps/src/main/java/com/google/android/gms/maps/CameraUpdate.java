// Stand-in for the Google Play services maps CameraUpdate: a camera change that a map applies to its kept camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Made by {@link CameraUpdateFactory}; applied by {@link GoogleMap#moveCamera} and {@link GoogleMap#animateCamera}. */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after the change, for a map view of the given pixel size (0 before layout). */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
