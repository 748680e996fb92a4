// Stand-in for the Baidu map SDK Projection: a Web Mercator snapshot of the map status turning coordinates into view pixels and back.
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
        if (location == null) {
            return null;
        }
        double[] p = WebMercator.toScreen(status.target.latitude, status.target.longitude,
                status.zoom, width, height, density, location.latitude, location.longitude);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        if (point == null) {
            return null;
        }
        double[] ll = WebMercator.fromScreen(status.target.latitude, status.target.longitude,
                status.zoom, width, height, density, point.x, point.y);
        return new LatLng(ll[0], ll[1]);
    }
}
