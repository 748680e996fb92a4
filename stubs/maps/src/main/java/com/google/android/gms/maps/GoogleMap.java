// Stand-in for the Google Play services maps GoogleMap: keeps markers, camera, map type, my-location flag, UI settings and listeners; renders nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elnotec.stubs.maps.MarkerHit;
import com.elnotec.stubs.maps.WebMercator;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The map of one {@link MapView}. Camera updates take effect at once (nothing is drawn, so there is
 * nothing to interpolate); the {@link OnCameraChangeListener} is called on the main thread after a
 * move (posted), after an animation's duration, after a pan, and when the view gets its size.
 * A tap on a marker's icon calls the {@link OnMarkerClickListener}; when there is none or it returns
 * false, the default behaviour moves the camera to the marker.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** Duration of the camera move done when a marker is tapped and not consumed. */
    private static final int MARKER_CENTER_ANIMATION_MS = 250;

    private static final String STATE_LAT = "camera.lat";
    private static final String STATE_LNG = "camera.lng";
    private static final String STATE_ZOOM = "camera.zoom";
    private static final String STATE_TILT = "camera.tilt";
    private static final String STATE_BEARING = "camera.bearing";
    private static final String STATE_MAP_TYPE = "mapType";

    public interface OnMarkerClickListener {
        /** @return true when the click is consumed, false for the default behaviour */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    private Runnable animationEnd;
    private CancelableCallback animationCallback;

    private final Runnable cameraChangeNotice = new Runnable() {
        @Override
        public void run() {
            OnCameraChangeListener l = cameraChangeListener;
            if (l != null) {
                l.onCameraChange(camera);
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---------------------------------------------------------------- camera

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** Applies the update at once; the camera-change listener follows on the main thread. */
    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = compute(update);
        cancelAnimation();
        camera = next;
        postCameraChange();
    }

    /**
     * Applies the update (the camera holds the end position from now on); after {@code durationMs}
     * the camera-change listener and then {@code callback.onFinish()} are called. A later camera
     * change before then cancels it ({@code callback.onCancel()}).
     */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition next = compute(update);
        cancelAnimation();
        camera = next;
        handler.removeCallbacks(cameraChangeNotice);
        animationCallback = callback;
        animationEnd = new Runnable() {
            @Override
            public void run() {
                animationEnd = null;
                animationCallback = null;
                cameraChangeNotice.run();
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        handler.postDelayed(animationEnd, Math.max(0, durationMs));
    }

    /** Snapshot projection for the current camera and map view size. */
    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    // ---------------------------------------------------------------- markers

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public final void clear() {
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();
    }

    /** Stand-in accessor: the markers on the map (not removed), oldest first. */
    public final List<Marker> getMarkers() {
        prune();
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    // ---------------------------------------------------------------- settings

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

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

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    // ---------------------------------------------------------------- used by MapView

    /** The view got a (new) size: the visible region changed. */
    void onViewSizeChanged() {
        postCameraChange();
    }

    /** A drag by (dx, dy) pixels moves the map content with the finger. */
    void onPan(float dx, float dy) {
        int w = view.getWidth();
        int h = view.getHeight();
        double[] ll = WebMercator.fromScreen(camera.target.latitude, camera.target.longitude,
                camera.zoom, w, h, density(), w / 2.0 - dx, h / 2.0 - dy);
        cancelAnimation();
        camera = new CameraPosition(new LatLng(ll[0], ll[1]), camera.zoom, camera.tilt, camera.bearing);
        postCameraChange();
    }

    /** A tap at view pixel (x, y): clicks the topmost visible marker under it, if any. */
    boolean onTap(float x, float y) {
        prune();
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible()) {
                continue;
            }
            android.graphics.Point p = projection.toScreenLocation(m.getPosition());
            BitmapDescriptor icon = m.getIcon();
            int[] size = icon == null ? null
                    : MarkerHit.iconSize(view.getResources(), icon.getBitmap(), icon.getResourceId());
            if (MarkerHit.hits(x, y, p.x, p.y, size, m.getAnchorU(), m.getAnchorV(), density())) {
                clickMarker(m);
                return true;
            }
        }
        return false;
    }

    /** Calls the marker-click listener; unless it consumes the click, centres the camera on the marker. */
    void clickMarker(Marker marker) {
        OnMarkerClickListener l = markerClickListener;
        boolean consumed = l != null && l.onMarkerClick(marker);
        if (!consumed && !marker.isRemoved()) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()),
                    MARKER_CENTER_ANIMATION_MS, null);
        }
    }

    void saveState(Bundle out) {
        out.putDouble(STATE_LAT, camera.target.latitude);
        out.putDouble(STATE_LNG, camera.target.longitude);
        out.putFloat(STATE_ZOOM, camera.zoom);
        out.putFloat(STATE_TILT, camera.tilt);
        out.putFloat(STATE_BEARING, camera.bearing);
        out.putInt(STATE_MAP_TYPE, mapType);
    }

    void restoreState(Bundle in) {
        if (in.containsKey(STATE_LAT) && in.containsKey(STATE_LNG) && in.containsKey(STATE_ZOOM)) {
            camera = new CameraPosition(new LatLng(in.getDouble(STATE_LAT), in.getDouble(STATE_LNG)),
                    clampZoom(in.getFloat(STATE_ZOOM)), in.getFloat(STATE_TILT), in.getFloat(STATE_BEARING));
        }
        if (in.containsKey(STATE_MAP_TYPE)) {
            mapType = in.getInt(STATE_MAP_TYPE);
        }
    }

    /** Drops every pending notification (the view is being destroyed). */
    void shutdown() {
        animationEnd = null;
        animationCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------- internals

    private CameraPosition compute(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        CameraPosition next = update.change.apply(camera, view.getWidth(), view.getHeight(), density());
        return new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private void cancelAnimation() {
        if (animationEnd != null) {
            handler.removeCallbacks(animationEnd);
            CancelableCallback cb = animationCallback;
            animationEnd = null;
            animationCallback = null;
            if (cb != null) {
                cb.onCancel();
            }
        }
    }

    private void postCameraChange() {
        handler.removeCallbacks(cameraChangeNotice);
        handler.post(cameraChangeNotice);
    }

    private void prune() {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext();) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
