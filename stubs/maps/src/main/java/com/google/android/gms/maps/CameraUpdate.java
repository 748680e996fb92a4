// Stand-in for the Google Play services maps CameraUpdate: a camera change that a map applies to its kept camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Made by {@link CameraUpdateFactory}; applied by {@link GoogleMap#moveCamera} and {@link GoogleMap#animateCamera}. */
public final class CameraUpdate {

    interface Change {
        /**
         * The camera after the change.
         * @param width map view width in pixels
         * @param height map view height in pixels
         */
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Change change;
    private final String description;

    CameraUpdate(Change change, String description) {
        this.change = change;
        this.description = description;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
