// Stand-in for the Google Play services maps MarkerOptions: a builder holding a new marker's position (flatness is not kept; nothing is drawn).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
