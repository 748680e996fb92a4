// Stand-in for the Google Play services maps BitmapDescriptor: a marker icon, which the stand-in never draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
