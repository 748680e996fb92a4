// Stand-in for the Baidu map SDK MapStatusUpdateFactory: makes status updates for a centre, a centre and zoom, a zoom, or a box to fit.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.elnotec.stubs.maps.WebMercator;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    /** Keeps the zoom, moves the centre. */
    public static MapStatusUpdate newLatLng(final LatLng latLng) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            @Override
            public MapStatus apply(MapStatus current, int width, int height, float density) {
                return latLng == null ? current : new MapStatus(latLng, current.zoom);
            }
        }, "newLatLng " + latLng);
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            @Override
            public MapStatus apply(MapStatus current, int width, int height, float density) {
                return new MapStatus(latLng == null ? current.target : latLng, zoom);
            }
        }, "newLatLngZoom " + latLng + " " + zoom);
    }

    /** Keeps the centre, sets the zoom. */
    public static MapStatusUpdate zoomTo(final float zoom) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            @Override
            public MapStatus apply(MapStatus current, int width, int height, float density) {
                return new MapStatus(current.target, zoom);
            }
        }, "zoomTo " + zoom);
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map view. Before the view
     * has a size only the centre changes.
     */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate(new MapStatusUpdate.Change() {
            @Override
            public MapStatus apply(MapStatus current, int width, int height, float density) {
                if (bounds == null) {
                    return current;
                }
                double[] c = WebMercator.center(bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude);
                LatLng center = new LatLng(c[0], c[1]);
                if (width <= 0 || height <= 0) {
                    return new MapStatus(center, current.zoom);
                }
                float zoom = WebMercator.fitZoom(bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude,
                        width, height, 0, density, BaiduMap.MIN_ZOOM, BaiduMap.MAX_ZOOM);
                return new MapStatus(center, zoom);
            }
        }, "newLatLngBounds " + bounds);
    }
}
