// Stand-in for the Baidu map SDK MapStatusUpdate: a change of centre and/or zoom that a map applies to its kept status.
package com.baidu.mapapi.map;

/** Made by {@link MapStatusUpdateFactory}; applied by {@link BaiduMap#setMapStatus} and {@link BaiduMap#animateMapStatus}. */
public final class MapStatusUpdate {

    interface Change {
        /** The status after the change, for a map view of the given pixel size (0 before layout). */
        MapStatus apply(MapStatus current, int width, int height, float density);
    }

    final Change change;
    private final String description;

    MapStatusUpdate(Change change, String description) {
        this.change = change;
        this.description = description;
    }

    @Override
    public String toString() {
        return "MapStatusUpdate{" + description + "}";
    }
}
