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
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height, float density) {
                return new MapStatus(latLng, current.zoom);
            }
        };
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height, float density) {
                return new MapStatus(latLng, zoom);
            }
        };
    }

    /** Keeps the centre, sets the zoom. */
    public static MapStatusUpdate zoomTo(final float zoom) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height, float density) {
                return new MapStatus(current.target, zoom);
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in the map view. Before the view
     * has a size only the centre changes.
     */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height, float density) {
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                double[] c = WebMercator.center(sw.latitude, sw.longitude, ne.latitude, ne.longitude);
                float zoom = width <= 0 || height <= 0 ? current.zoom
                        : WebMercator.fitZoom(sw.latitude, sw.longitude, ne.latitude, ne.longitude,
                                width, height, 0, density, BaiduMap.MIN_ZOOM, BaiduMap.MAX_ZOOM);
                return new MapStatus(new LatLng(c[0], c[1]), zoom);
            }
        };
    }
}
