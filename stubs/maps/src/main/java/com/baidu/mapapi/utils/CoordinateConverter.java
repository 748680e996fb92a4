// Stand-in for the Baidu map SDK CoordinateConverter: converts GPS (WGS-84) or GCJ-02 coordinates to Baidu's BD-09 with the commonly documented formulas.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * WGS-84 -> GCJ-02 uses the widely published approximation of the Chinese datum offset
 * (Krasovsky 1940 ellipsoid, polynomial/sine correction around (105 E, 35 N)), applied only inside
 * a rough bounding box of China; GCJ-02 -> BD-09 is the published polar-coordinate shift.
 */
public class CoordinateConverter {

    public enum CoordType {
        /** WGS-84, as reported by GPS receivers. */
        GPS,
        /** GCJ-02, the Chinese national frame used by most other map providers in China. */
        COMMON
    }

    // Krasovsky 1940 ellipsoid
    private static final double SEMI_MAJOR_AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private LatLng source;
    private CoordType from;

    public CoordinateConverter() {
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    /** The source point in BD-09, or null when no point or no source type was given. */
    public LatLng convert() {
        if (source == null || from == null) {
            return null;
        }
        double[] gcj;
        switch (from) {
            case GPS:
                gcj = wgs84ToGcj02(source.latitude, source.longitude);
                break;
            case COMMON:
            default:
                gcj = new double[] { source.latitude, source.longitude };
                break;
        }
        double[] bd = gcj02ToBd09(gcj[0], gcj[1]);
        return new LatLng(bd[0], bd[1]);
    }

    // ------------------------------------------------------------------ formulas

    static boolean outsideChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** {lat, lng} in GCJ-02; points outside China are returned unchanged. */
    static double[] wgs84ToGcj02(double lat, double lng) {
        if (outsideChina(lat, lng)) {
            return new double[] { lat, lng };
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = latitudeOffset(x, y);
        double dLng = longitudeOffset(x, y);
        double radLat = Math.toRadians(lat);
        double sinLat = Math.sin(radLat);
        double magic = 1.0 - ECCENTRICITY_SQUARED * sinLat * sinLat;
        double sqrtMagic = Math.sqrt(magic);
        // metres of offset -> degrees, using the meridian and parallel radii of curvature
        double meridianRadius = SEMI_MAJOR_AXIS * (1.0 - ECCENTRICITY_SQUARED) / (magic * sqrtMagic);
        double parallelRadius = SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat);
        dLat = dLat * 180.0 / (meridianRadius * Math.PI);
        dLng = dLng * 180.0 / (parallelRadius * Math.PI);
        return new double[] { lat + dLat, lng + dLng };
    }

    /** {lat, lng} in BD-09 from GCJ-02. */
    static double[] gcj02ToBd09(double lat, double lng) {
        double x = lng;
        double y = lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return new double[] { bdLat, bdLng };
    }

    private static double latitudeOffset(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double longitudeOffset(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }
}
