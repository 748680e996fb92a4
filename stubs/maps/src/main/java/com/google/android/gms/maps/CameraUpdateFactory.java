// Stand-in for the Google Play services maps CameraUpdateFactory: makes camera updates for a zoom, a target, or a box to fit.
package com.google.android.gms.maps;

import com.elnotec.stubs.maps.WebMercator;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Keeps the target, sets the zoom. */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(current.target, zoom);
            }
        };
    }

    /** Keeps the zoom, moves the target. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom that keeps it inside the map view with
     * {@code padding} pixels on each side. Applying it throws {@link IllegalStateException} while
     * the map view has no size yet (before its first layout).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet.");
                }
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                double[] c = WebMercator.center(sw.latitude, sw.longitude, ne.latitude, ne.longitude);
                float zoom = WebMercator.fitZoom(sw.latitude, sw.longitude, ne.latitude, ne.longitude,
                        width, height, padding, density, GoogleMap.MIN_ZOOM, GoogleMap.MAX_ZOOM);
                return new CameraPosition(new LatLng(c[0], c[1]), zoom);
            }
        };
    }
}
