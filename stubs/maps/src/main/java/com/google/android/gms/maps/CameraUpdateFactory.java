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
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        }, "zoomTo " + zoom);
    }

    /** Keeps the zoom, moves the target. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        }, "newLatLng " + latLng);
    }

    /**
     * Centres the box and takes the largest zoom that keeps it inside the map view with
     * {@code padding} pixels on each side; tilt and bearing become 0.
     * Applying it throws {@link IllegalStateException} while the map view has no size yet
     * (before its first layout).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been"
                            + " laid out yet. Use a camera update that does not need the map size,"
                            + " or apply this one after layout.");
                }
                double[] c = WebMercator.center(bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude);
                float zoom = WebMercator.fitZoom(bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude,
                        width, height, padding, density, GoogleMap.MIN_ZOOM, GoogleMap.MAX_ZOOM);
                return new CameraPosition(new LatLng(c[0], c[1]), zoom, 0f, 0f);
            }
        }, "newLatLngBounds " + bounds + " padding " + padding);
    }
}
