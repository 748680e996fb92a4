// Stand-in for the Google Play services maps Marker: a marker kept by the map with its position; icon, anchor and rotation are not kept (nothing is drawn).
package com.google.android.gms.maps.model;

/** Made by {@code GoogleMap.addMarker}. */
public final class Marker {

    private LatLng position;

    /** Stand-in constructor, used by the map stand-in's addMarker. */
    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public void setRotation(float rotation) {
    }
}
