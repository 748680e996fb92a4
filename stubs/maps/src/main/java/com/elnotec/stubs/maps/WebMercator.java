// Stand-in helper shared by the Google Play services maps and Baidu map SDK stand-ins: Web Mercator math (coordinates <-> view pixels, fitting bounds).
package com.elnotec.stubs.maps;

/**
 * Spherical (Web) Mercator projection on a square world of {@code 256 * density * 2^zoom} pixels,
 * centred on the camera target in the middle of the map view. Bearing and tilt are not modelled.
 */
public final class WebMercator {

    /** Latitude limit of the square Mercator world. */
    public static final double MAX_LATITUDE = 85.05112878;

    /** Side of one tile in density-independent pixels. */
    public static final double TILE_SIZE_DP = 256.0;

    private WebMercator() {
    }

    /** Longitude to a world fraction in [0, 1). */
    public static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world fraction in [0, 1], 0 at the top (north). */
    public static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    /** World fraction back to a longitude in [-180, 180). */
    public static double longitude(double worldX) {
        double lng = worldX * 360.0 - 180.0;
        return wrapLongitude(lng);
    }

    /** World fraction back to a latitude. */
    public static double latitude(double worldY) {
        double n = Math.PI * (1.0 - 2.0 * worldY);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static double wrapLongitude(double lng) {
        if (lng >= -180.0 && lng < 180.0) {
            return lng;
        }
        double wrapped = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return wrapped;
    }

    /** Size of the whole world in pixels at a zoom level. */
    public static double worldSize(double zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2.0, zoom);
    }

    /**
     * Screen position (pixels relative to the map view's top-left corner) of a coordinate.
     * The shorter way round the world is taken in longitude.
     */
    public static double[] toScreen(double targetLat, double targetLng, double zoom,
                                    int width, int height, float density,
                                    double lat, double lng) {
        double size = worldSize(zoom, density);
        double dx = worldX(lng) - worldX(targetLng);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(lat) - worldY(targetLat);
        return new double[] { width / 2.0 + dx * size, height / 2.0 + dy * size };
    }

    /** Coordinate {latitude, longitude} under a screen position. */
    public static double[] fromScreen(double targetLat, double targetLng, double zoom,
                                      int width, int height, float density,
                                      double x, double y) {
        double size = worldSize(zoom, density);
        double wx = worldX(targetLng) + (x - width / 2.0) / size;
        double wy = worldY(targetLat) + (y - height / 2.0) / size;
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new double[] { latitude(wy), longitude(wx) };
    }

    /** Centre {latitude, longitude} of a box, taken in projected space. */
    public static double[] center(double southLat, double westLng, double northLat, double eastLng) {
        double x1 = worldX(westLng);
        double x2 = worldX(eastLng);
        if (x2 < x1) {
            // box crosses the antimeridian
            x2 += 1.0;
        }
        double cy = (worldY(southLat) + worldY(northLat)) / 2.0;
        return new double[] { latitude(cy), longitude((x1 + x2) / 2.0) };
    }

    /**
     * The largest zoom at which the box fits in the view with the given padding on each side,
     * clamped to [minZoom, maxZoom].
     */
    public static float fitZoom(double southLat, double westLng, double northLat, double eastLng,
                                int width, int height, int padding, float density,
                                float minZoom, float maxZoom) {
        double spanX = worldX(eastLng) - worldX(westLng);
        if (spanX < 0) {
            spanX += 1.0;
        }
        double spanY = Math.abs(worldY(southLat) - worldY(northLat));
        double availW = Math.max(1, width - 2 * padding);
        double availH = Math.max(1, height - 2 * padding);
        double zoom = maxZoom;
        double base = TILE_SIZE_DP * density;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(availW / (spanX * base)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(availH / (spanY * base)));
        }
        return (float) Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
