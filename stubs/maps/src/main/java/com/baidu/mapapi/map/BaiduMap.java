// Stand-in for the Baidu map SDK BaiduMap: keeps markers, map status, map type, my-location data and listeners; renders nothing.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.elnotec.stubs.maps.MarkerHit;
import com.elnotec.stubs.maps.WebMercator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one {@link MapView}. Status updates take effect at once, animated or not (nothing is
 * drawn). The {@link OnMapLoadedCallback} is called on the main thread once the view first has a
 * size. A tap on a marker's icon calls the {@link OnMarkerClickListener}.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    /** Status before any update: central Beijing (BD-09) at city zoom. */
    private static final MapStatus DEFAULT_STATUS = new MapStatus(new LatLng(39.915, 116.404), 12f);

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        /** @return true when the click is consumed */
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();

    private MapStatus status = DEFAULT_STATUS;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private boolean loaded;

    BaiduMap(MapView view) {
        this.view = view;
    }

    // ---------------------------------------------------------------- status

    public final MapStatus getMapStatus() {
        return status;
    }

    public final void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        status = compute(update);
    }

    /** Applies the update at once; the duration only matters for drawing, and nothing is drawn. */
    public final void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    /** Snapshot projection for the current status and map view size. */
    public final Projection getProjection() {
        return new Projection(status, view.getWidth(), view.getHeight(), density());
    }

    // ---------------------------------------------------------------- overlays

    /** Adds a marker for the options (a position is required) and returns it. */
    public final Marker addOverlay(MarkerOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options can not be null");
        }
        if (options.getPosition() == null) {
            throw new IllegalStateException("when you add a marker, you must set its position");
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public final void clear() {
        for (Marker m : markers) {
            m.markRemoved();
        }
        markers.clear();
    }

    /** Stand-in accessor: the markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    // ---------------------------------------------------------------- settings

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Null clears the shown location. */
    public final void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public final MyLocationData getLocationData() {
        return myLocationData;
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            postMapLoaded();
        }
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---------------------------------------------------------------- used by MapView and Marker

    void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** The view has a size: the map counts as loaded from the first time. */
    void onViewSizeChanged() {
        if (!loaded) {
            loaded = true;
            postMapLoaded();
        }
    }

    void onPan(float dx, float dy) {
        int w = view.getWidth();
        int h = view.getHeight();
        double[] ll = WebMercator.fromScreen(status.target.latitude, status.target.longitude,
                status.zoom, w, h, density(), w / 2.0 - dx, h / 2.0 - dy);
        status = new MapStatus(new LatLng(ll[0], ll[1]), status.zoom);
    }

    /** A tap at view pixel (x, y): clicks the topmost visible marker under it, if any. */
    boolean onTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(m.getPosition());
            BitmapDescriptor icon = m.getIcon();
            int[] size = icon == null ? null
                    : MarkerHit.iconSize(view.getResources(), icon.getBitmap(), icon.getResourceId());
            if (MarkerHit.hits(x, y, p.x, p.y, size, m.getAnchorX(), m.getAnchorY(), density())) {
                OnMarkerClickListener l = markerClickListener;
                if (l != null) {
                    l.onMarkerClick(m);
                }
                return true;
            }
        }
        return false;
    }

    void shutdown() {
        handler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------- internals

    private MapStatus compute(MapStatusUpdate update) {
        MapStatus next = update.change.apply(status, view.getWidth(), view.getHeight(), density());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        return new MapStatus(next.target, zoom);
    }

    private void postMapLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback cb = mapLoadedCallback;
                if (cb != null) {
                    cb.onMapLoaded();
                }
            }
        });
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
