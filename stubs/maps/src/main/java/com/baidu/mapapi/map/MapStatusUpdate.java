// Stand-in for the Baidu map SDK MapStatusUpdate: a change of centre and/or zoom that a map applies to its kept status.
package com.baidu.mapapi.map;

/** Made by {@link MapStatusUpdateFactory}; applied by {@link BaiduMap#setMapStatus} and {@link BaiduMap#animateMapStatus}. */
public abstract class MapStatusUpdate {

    MapStatusUpdate() {
    }

    /** The status after the change, for a map view of the given pixel size (0 before layout). */
    abstract MapStatus apply(MapStatus current, int width, int height, float density);
}
