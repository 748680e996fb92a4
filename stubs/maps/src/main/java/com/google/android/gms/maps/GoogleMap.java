// Stand-in for the Google Play services maps GoogleMap: keeps markers, camera, map type and listeners; renders nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one {@link MapView}. Camera updates take effect at once (nothing is drawn, so there is
 * nothing to interpolate); the {@link OnCameraChangeListener} is called on the main thread after a
 * move (posted), after an animation's duration, and when the view gets its size.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Taken by {@link #animateCamera}; the stand-in calls nothing on it. */
    public interface CancelableCallback {
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    private final Runnable cameraChangeNotice = new Runnable() {
        @Override
        public void run() {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update, 0);
    }

    /**
     * The callback is ignored and the camera jumps at once, while Google Maps moves over the
     * duration and then calls onFinish or onCancel.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, durationMs);
    }

    /** Snapshot projection for the current camera and map view size. */
    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Stand-in accessor: the markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /** Nothing is drawn, so there is no my-location layer to switch. */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The listener is only stored. This stub handles no touches, so it never calls the listener,
     * while Google Maps calls it when a marker is tapped.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** Called by the view: it got a (new) size, so the visible region changed. */
    void onViewSizeChanged() {
        postCameraChange(0);
    }

    /** Called by the view on destroy: drops the pending camera-change notice. */
    void shutdown() {
        handler.removeCallbacks(cameraChangeNotice);
    }

    private void move(CameraUpdate update, int delayMs) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight(), density());
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        postCameraChange(delayMs);
    }

    private void postCameraChange(int delayMs) {
        handler.removeCallbacks(cameraChangeNotice);
        handler.postDelayed(cameraChangeNotice, Math.max(0, delayMs));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
