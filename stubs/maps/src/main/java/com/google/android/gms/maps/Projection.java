// Stand-in for the Google Play services maps Projection: a Web Mercator snapshot of the camera turning coordinates into view pixels and back.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.elnotec.stubs.maps.WebMercator;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot: it does not follow later camera moves. Points are pixels relative to the map view's
 * top-left corner; the camera target is in the middle of the view. Bearing and tilt are ignored.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = WebMercator.toScreen(camera.target.latitude, camera.target.longitude,
                camera.zoom, width, height, density, location.latitude, location.longitude);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] ll = WebMercator.fromScreen(camera.target.latitude, camera.target.longitude,
                camera.zoom, width, height, density, point.x, point.y);
        return new LatLng(ll[0], ll[1]);
    }
}
