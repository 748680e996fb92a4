// Stand-in for the Google Play services maps UiSettings: the on-map control switches, which change nothing since nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * These switches are ignored here, while the real ones show or hide the map's controls.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
