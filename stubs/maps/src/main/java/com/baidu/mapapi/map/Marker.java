// Stand-in for the Baidu map SDK Marker: a marker kept by its map with its position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Made by {@link BaiduMap#addOverlay}. */
public final class Marker {

    private final LatLng position;

    Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
