// Stand-in for the Baidu map SDK Projection: a Web Mercator snapshot of the map status turning coordinates into view pixels.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.elnotec.stubs.maps.WebMercator;

/**
 * A snapshot: it does not follow later status changes. Points are pixels relative to the map
 * view's top-left corner; the status target is in the middle of the view.
 */
public final class Projection {

    private final MapStatus status;
    private final int width;
    private final int height;
    private final float density;

    Projection(MapStatus status, int width, int height, float density) {
        this.status = status;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        return WebMercator.toScreen(status.target.latitude, status.target.longitude,
                status.zoom, width, height, density, location.latitude, location.longitude);
    }
}
