// Stand-in helper shared by the Google Play services maps and Baidu map SDK stand-ins: Web Mercator math (coordinates to view pixels, fitting bounds).
package com.elnotec.stubs.maps;

import android.graphics.Point;

/**
 * Spherical (Web) Mercator projection on a square world of {@code 256 * density * 2^zoom} pixels,
 * centred on the camera target in the middle of the map view. Bearing and tilt are not modelled;
 * boxes never cross the antimeridian (the stand-ins' bounds builders do not make such boxes).
 */
public final class WebMercator {

    private static final double MAX_LATITUDE = 85.05112878;
    private static final double TILE_SIZE_DP = 256.0;

    private WebMercator() {
    }

    /** Longitude to a world fraction in [0, 1]. */
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world fraction in [0, 1], 0 at the top (north). */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    /**
     * Screen position (pixels relative to the map view's top-left corner) of a coordinate.
     * The shorter way round the world is taken in longitude.
     */
    public static Point toScreen(double targetLat, double targetLng, double zoom,
                                 int width, int height, float density,
                                 double lat, double lng) {
        double size = TILE_SIZE_DP * density * Math.pow(2.0, zoom);
        double dx = worldX(lng) - worldX(targetLng);
        dx -= Math.rint(dx);
        double dy = worldY(lat) - worldY(targetLat);
        return new Point((int) Math.round(width / 2.0 + dx * size), (int) Math.round(height / 2.0 + dy * size));
    }

    /** Centre {latitude, longitude} of a box, taken in projected space. */
    public static double[] center(double southLat, double westLng, double northLat, double eastLng) {
        double y = (worldY(southLat) + worldY(northLat)) / 2.0;
        return new double[] { Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))),
                (westLng + eastLng) / 2.0 };
    }

    /**
     * The largest zoom at which the box fits in the view with the given padding on each side,
     * clamped to [minZoom, maxZoom].
     */
    public static float fitZoom(double southLat, double westLng, double northLat, double eastLng,
                                int width, int height, int padding, float density,
                                float minZoom, float maxZoom) {
        double spanX = worldX(eastLng) - worldX(westLng);
        double spanY = worldY(southLat) - worldY(northLat);
        double base = TILE_SIZE_DP * density;
        double zoom = maxZoom;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / (spanX * base)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / (spanY * base)));
        }
        return (float) Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
