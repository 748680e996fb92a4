// Stand-in for the Google Play services maps Projection: a Web Mercator snapshot of the camera turning coordinates into view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.elnotec.stubs.maps.WebMercator;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot: it does not follow later camera moves. Points are pixels relative to the map view's
 * top-left corner; the camera target is in the middle of the view.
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
        return WebMercator.toScreen(camera.target.latitude, camera.target.longitude,
                camera.zoom, width, height, density, location.latitude, location.longitude);
    }
}
