// Stand-in for the Baidu map SDK BaiduMap: keeps markers, map status, map type and listeners; renders nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one {@link MapView}. Status updates take effect at once, animated or not (nothing is
 * drawn). The {@link OnMapLoadedCallback} is called on the main thread once the view first has a
 * size.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();

    /** Before any update: central Beijing (BD-09) at city zoom. */
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private boolean loaded;

    private final Runnable mapLoadedNotice = new Runnable() {
        @Override
        public void run() {
            if (mapLoadedCallback != null) {
                mapLoadedCallback.onMapLoaded();
            }
        }
    };

    BaiduMap(MapView view) {
        this.view = view;
    }

    public final MapStatus getMapStatus() {
        return status;
    }

    public final void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.apply(status, view.getWidth(), view.getHeight(), density());
        status = new MapStatus(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
    }

    /** Same as {@link #setMapStatus}: the duration only matters for drawing, and nothing is drawn. */
    public final void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    /** Snapshot projection for the current status and map view size. */
    public final Projection getProjection() {
        return new Projection(status, view.getWidth(), view.getHeight(), density());
    }

    /**
     * Takes only MarkerOptions and returns a Marker, while the Baidu map SDK takes any
     * OverlayOptions and returns an Overlay that callers cast.
     */
    public final Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public final void clear() {
        markers.clear();
    }

    /** Stand-in accessor: the markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /** Nothing is drawn, so there is no my-location layer to switch or feed. */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setMyLocationData(MyLocationData data) {
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            handler.post(mapLoadedNotice);
        }
    }

    /**
     * The listener is only stored. This stub handles no touches, so it never calls the listener,
     * while the Baidu map SDK calls it when a marker is tapped.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called by the view when it has a size: the map counts as loaded from the first time. */
    void onViewSizeChanged() {
        if (!loaded) {
            loaded = true;
            handler.post(mapLoadedNotice);
        }
    }

    /** Called by the view on destroy: drops the pending map-loaded notice. */
    void shutdown() {
        handler.removeCallbacks(mapLoadedNotice);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
