// Stand-in for the Baidu map SDK BitmapDescriptor: a marker icon, which the stand-in never draws.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
