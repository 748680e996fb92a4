/*
 * Wraps a Baidu MapView in the TeslaMapView contract, turning its camera, marker, location,
 * map-type and directions calls into BaiduMap operations. Device and car coordinates arrive as
 * WGS84 and pass through baiduLatLngFromWgs84 before reaching the map. The constructor builds the
 * MapView with compass, zoom controls, overlook and rotate gestures off. onCreate installs the
 * load callback and marker click listener, and the lifecycle methods forward to the MapView. The
 * isMapLoaded flag, set by that callback, decides whether adjustCamera animates or jumps.
 * setCarLocation stores the marker options that getCarMarkerViewPosition later projects into
 * screen pixels.
 */
package com.elnotec.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.elnotec.data.LocationData;
import com.elnotec.tesla.R;
import com.elnotec.util.GUIUtil;

import java.lang.ref.WeakReference;

/*
 * Wrapper class for Baidu MapView
 */
public class TeslaBaiduMapView extends TeslaMapView {
    /**
     * Also used as the log tag by CameraChangedHandler.
     */
    public static final String TAG = "BaiduMapView";

    /**
     * These keys hold the map's own status target, which is already in Baidu coordinates, so
     * onCreate restores it without converting again.
     */
    private static final String SAVESTATE_LAT = "TeslaBaiduMapView.SAVESTATE_LAT";
    private static final String SAVESTATE_LNG = "TeslaBaiduMapView.SAVESTATE_LNG";
    private static final String SAVESTATE_ZOOM = "TeslaBaiduMapView.SAVESTATE_ZOOM";

    /**
     * Applied only on a fresh start, when onCreate receives no saved state.
     */
    private static final float MAP_DEFAULT_ZOOM = 17;

    /**
     * Longer than the 200 ms recentering animation, so the camera-change callback fires after that
     * animation should have finished.
     */
    private static final int MARKER_TAP_LISTENER_DELAY_MS = 400;

    private static final int MAP_ANIMATION_DURATION_MS = 200;

    private MapView mapView;
    private MarkerOptions carMarkerOptions = null;

    /**
     * NaN marks "no heading yet", which forces setCarLocation to accept the next heading even when
     * updateHeading is false.
     */
    private float lastKnownHeading;

    /**
     * Stays false until Baidu reports the map loaded, and until then adjustCamera jumps with
     * setMapStatus instead of animating.
     */
    private boolean isMapLoaded = false;

    /**
     * savedInstanceState is not read here; restoring it is left to onCreate.
     */
    public TeslaBaiduMapView(Context context, Bundle savedInstanceState) {
        super(context);

        // Need to initialize the Baidu SDK with application context
        SDKInitializer.initialize(context.getApplicationContext());

        // Disable Baidu controls
        BaiduMapOptions baiduOptions = new BaiduMapOptions();
        baiduOptions.compassEnabled(false);
        baiduOptions.zoomControlsEnabled(false);
        baiduOptions.overlookingGesturesEnabled(false);
        baiduOptions.rotateGesturesEnabled(false);

        // The MapView is added as a child so this wrapper view hosts it.
        mapView = new MapView(context, baiduOptions);
        addView(mapView);

        // if we do not have an existing heading, set it to invalid
        lastKnownHeading = Float.NaN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only apply the default zoom when there is no saved state to restore
        boolean doAwesomeTypeInitCamera = savedInstanceState == null;
        setupMapView(doAwesomeTypeInitCamera);

        // All three keys are required. With a non-null bundle that lacks one, neither the default
        // zoom nor a restore is applied.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(SAVESTATE_LAT)
                && savedInstanceState.containsKey(SAVESTATE_LNG)
                && savedInstanceState.containsKey(SAVESTATE_ZOOM)) {
            double lat = savedInstanceState.getDouble(SAVESTATE_LAT);
            double lng = savedInstanceState.getDouble(SAVESTATE_LNG);
            float zoom = savedInstanceState.getFloat(SAVESTATE_ZOOM);
            BaiduMap map = mapView.getMap();
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
                    new LatLng(lat, lng), zoom);
            map.setMapStatus(update);
        }
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    /**
     * Nothing is forwarded to the MapView here.
     */
    @Override
    public void onLowMemory() {
    }

    /**
     * Writes the same three keys that onCreate checks for.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // get the center and zoom of the current map
        BaiduMap map = mapView.getMap();
        MapStatus status = map.getMapStatus();

        LatLng target = status.target;
        outstate.putDouble(SAVESTATE_LAT, target.latitude);
        outstate.putDouble(SAVESTATE_LNG, target.longitude);
        outstate.putFloat(SAVESTATE_ZOOM, status.zoom);
    }

    @Override
    public void setMyLocation(Location location) {
        // A null location leaves this null, and that null is passed on to setMyLocationData.
        MyLocationData locData = null;

        // The bearing is not passed to the Baidu location data
        if (location != null) {
            LatLng baiduLatLng = baiduLatLngFromWgs84(
                    location.getLatitude(),
                    location.getLongitude());

            MyLocationData.Builder builder = new MyLocationData.Builder();
            builder.latitude(baiduLatLng.latitude);
            builder.longitude(baiduLatLng.longitude);
            builder.accuracy(location.getAccuracy());
            locData = builder.build();
        }

        BaiduMap map = mapView.getMap();
        map.setMyLocationData(locData);
    }

    @Override
    public void setCarLocation(LocationData location, boolean updateHeading) {
        BaiduMap map = mapView.getMap();
        // clear removes every overlay, not only the previous car marker, so after each call this
        // marker is the only overlay on the map.
        map.clear();

        // Tesla car icon
        carMarkerOptions = new MarkerOptions();
        BitmapDescriptor markerDescriptor =
                BitmapDescriptorFactory.fromResource(R.drawable.marker_location_vehicle);
        carMarkerOptions.icon(markerDescriptor);
        // Centers the icon horizontally and places the anchor 0.609375 of its height down from the
        // top.
        carMarkerOptions.anchor(0.5f, 0.609375f);

        // take the new heading if asked to, or if there is no valid heading yet
        if (updateHeading || Float.isNaN(lastKnownHeading)) {
            // Baidu reverses the direction of rotation
            lastKnownHeading = -location.heading;
        }
        // When updateHeading is false and a heading exists, the previous rotation is kept. For
        // example, heading 90 stored earlier stays at -90.
        carMarkerOptions.rotate(lastKnownHeading);
        carMarkerOptions.position(baiduLatLngFromWgs84(
                    location.latitude.floatValue(),
                    location.longitude.floatValue()));

        map.addOverlay(carMarkerOptions);
    }

    @Override
    public Point getCarMarkerViewPosition() {
        // Returns null until setCarLocation has run once. The projection uses the current camera,
        // so the point changes after every camera move.
        Point viewPosition = null;
        if (carMarkerOptions != null) {
            BaiduMap map = mapView.getMap();
            Projection proj = map.getProjection();
            LatLng mapPosition = carMarkerOptions.getPosition();
            viewPosition = proj.toScreenLocation(mapPosition);
        }
        return viewPosition;
    }

    @Override
    public void centerCamera(double lat, double lng) {
        // Only the center changes; the current zoom is kept.
        LatLng baiduLatLng = baiduLatLngFromWgs84(lat, lng);
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(baiduLatLng);
        BaiduMap map = mapView.getMap();
        map.setMapStatus(update);
    }

    /**
     * Left empty, and disableLocationTracking below is empty too.
     */
    @Override
    public void enableLocationTracking() {
    }

    @Override
    public void disableLocationTracking() {
    }

    @Override
    public void adjustCamera(
            boolean trackMyLocation,
            boolean trackCarLocation,
            Location myLocation,
            LocationData carLocation) {
        // With both tracked and both present, the camera fits a bounds around the two points. With
        // both tracked but one missing, it centers on the one present. With one tracked, it
        // centers on that location if it is non-null. Otherwise update stays null and the camera
        // is untouched.
        MapStatusUpdate update = null;
        if (trackMyLocation && trackCarLocation) {
            if (myLocation != null && carLocation != null) {
                LatLng myBaidu = baiduLatLngFromWgs84(
                        myLocation.getLatitude(), myLocation.getLongitude());
                LatLng carBaidu = baiduLatLngFromWgs84(
                        carLocation.latitude.floatValue(), carLocation.longitude.floatValue());

                // fit both points
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(myBaidu);
                boundsBuilder.include(carBaidu);
                LatLngBounds bounds = boundsBuilder.build();
                update = MapStatusUpdateFactory.newLatLngBounds(bounds);
            } else if (myLocation != null) {
                LatLng myBaidu = baiduLatLngFromWgs84(
                        myLocation.getLatitude(), myLocation.getLongitude());
                update = MapStatusUpdateFactory.newLatLng(myBaidu);
            } else if (carLocation != null) {
                LatLng carBaidu = baiduLatLngFromWgs84(
                        carLocation.latitude.floatValue(), carLocation.longitude.floatValue());
                update = MapStatusUpdateFactory.newLatLng(carBaidu);
            }
        } else if (trackMyLocation && myLocation != null) {
            LatLng myBaidu = baiduLatLngFromWgs84(
                    myLocation.getLatitude(), myLocation.getLongitude());
            update = MapStatusUpdateFactory.newLatLng(myBaidu);
        } else if (trackCarLocation && carLocation != null) {
            LatLng carBaidu = baiduLatLngFromWgs84(
                    carLocation.latitude.floatValue(), carLocation.longitude.floatValue());
            update = MapStatusUpdateFactory.newLatLng(carBaidu);
        }

        if (update != null) {
            BaiduMap map = mapView.getMap();
            // Animation is used only after the map reports loaded.
            if (isMapLoaded) {
                map.animateMapStatus(update, MAP_ANIMATION_DURATION_MS);
            } else {
                map.setMapStatus(update);
            }
        }
    }

    @Override
    public MapType getMapType() {
        MapType retType = MapType.MAP_TYPE_NORMAL;
        BaiduMap map = mapView.getMap();
        // Any Baidu type other than satellite reads back as normal. Because setMapType stores
        // hybrid as satellite, hybrid reads back as satellite.
        switch (map.getMapType()) {
        case BaiduMap.MAP_TYPE_SATELLITE:
            retType = MapType.MAP_TYPE_SATELLITE;
            break;
        default:
            retType = MapType.MAP_TYPE_NORMAL;
            break;
        }

        return retType;
    }

    @Override
    public void setMapType(MapType mapType) {
        BaiduMap map = mapView.getMap();

        int baiduType;
        // Hybrid has no separate Baidu mapping here and becomes satellite.
        switch (mapType) {
        case MAP_TYPE_SATELLITE:
        case MAP_TYPE_HYBRID:
            baiduType = BaiduMap.MAP_TYPE_SATELLITE;
            break;
        default:
        case MAP_TYPE_NORMAL:
            baiduType = BaiduMap.MAP_TYPE_NORMAL;
            break;
        }

        map.setMapType(baiduType);
    }

    @Override
    public void launchDirections(
            Activity activity,
            Location myLocation,
            LocationData carLocation,
            boolean isModelS) {
        // myLocation and carLocation are dereferenced without checks, so callers must pass
        // non-null values.
        LatLng startPoint = baiduLatLngFromWgs84(
                myLocation.getLatitude(), myLocation.getLongitude());
        // The end point comes from LocationData's own Baidu conversion rather than from
        // baiduLatLngFromWgs84.
        LatLng endPoint = carLocation.baiduLatLng();

        Resources r = getResources();
        NaviPara naviPara = new NaviPara();
        naviPara.startPoint = startPoint;
        naviPara.startName = r.getString(R.string.location_directions_start);
        naviPara.endPoint = endPoint;
        // The end label's resource is looked up by name, with isModelS passed to GUIUtil to choose
        // the variant.
        int res = GUIUtil.getStringResourceIdentifier(
                "location_directions_end", isModelS, getResources());
        naviPara.endName = getResources().getString(res);;

        try {
            // If the installed Baidu Maps app cannot navigate, the same parameters open web
            // navigation instead.
            BaiduMapNavigation.openBaiduMapNavi(naviPara, activity);
        } catch (BaiduMapAppNotSupportNaviException e2) {
            BaiduMapNavigation.openWebBaiduMapNavi(naviPara, activity);
        }
    }

    /**
     * init is true only when there was no saved state; the listeners are installed either way.
     */
    private void setupMapView(boolean init) {
        BaiduMap map = mapView.getMap();

        map.setMyLocationEnabled(true);

        // Track when the map has loaded so camera moves can be animated
        map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            public void onMapLoaded() {
                isMapLoaded = true;
            }
        });

        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Move the marker to the center, then call the listener
                LatLng baiduLatLng = marker.getPosition();
                MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(baiduLatLng);
                mapView.getMap().animateMapStatus(update, MAP_ANIMATION_DURATION_MS);

                if (listener != null) {
                    // onCarMarkerClick runs immediately, while onCameraChange is delivered 400 ms
                    // later through the handler, after the recentering animation.
                    Handler h = new CameraChangedHandler(listener);
                    h.sendEmptyMessageDelayed(0, MARKER_TAP_LISTENER_DELAY_MS);

                    listener.onCarMarkerClick();
                }

                return false;
            }
        });

        if (init) {
            MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
            map.setMapStatus(update);
        }
    }

    /**
     * Builds a fresh converter per call and treats the input as GPS (WGS84) coordinates.
     */
    private LatLng baiduLatLngFromWgs84(double lat, double lng) {
        CoordinateConverter conv = new CoordinateConverter();
        conv.coord(new LatLng(lat, lng));
        conv.from(CoordinateConverter.CoordType.GPS);
        LatLng baiduLatLng = conv.convert();
        return baiduLatLng;
    }

    /**
     * Static and holding only a weak reference, so a pending delayed message does not keep the
     * listener alive. If the listener is gone, handleMessage logs an error instead.
     */
    private static class CameraChangedHandler extends Handler {
        private final WeakReference<TeslaMapViewListener> listenerRef;

        public CameraChangedHandler(TeslaMapViewListener h) {
            listenerRef = new WeakReference<TeslaMapViewListener>(h);
        }

        @Override
        public void handleMessage(Message msg) {
            TeslaMapViewListener listener = listenerRef.get();

            if (listener != null) {
                listener.onCameraChange();
            } else {
                Log.e(TAG, "CameraChangedHandler handleMessage: TeslaMapViewListener was null");
            }
        }
    }
}
