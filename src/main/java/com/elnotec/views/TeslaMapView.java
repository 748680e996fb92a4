/*
 * Abstract FrameLayout base for the app's map views; a caller gets a concrete instance from
 * mapViewForVehicle and works with it through the abstract methods declared here.
 * mapViewForVehicle picks TeslaBaiduMapView for the CHINA country config. Elsewhere it picks
 * TeslaGoogleMapView, but only when PlatformUtil.isGooglePlayAvailable is true, and otherwise it
 * returns null. MapType converts map modes to and from stored integers, and setListener installs
 * the TeslaMapViewListener that subclasses reach through the protected field.
 */
package com.elnotec.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.elnotec.data.LocationData;
import com.elnotec.data.VehicleData;
import com.elnotec.util.PlatformUtil;

/**
 * VIEW - an abstract map view (Google or Baidu backed) that provides helper methods for drawing
 * and manipulating map elements in Tesla App.
 */
public abstract class TeslaMapView extends FrameLayout {

    public static final String TAG = "TeslaMapView";

    // /////////////////////////////////////////////////
    // ---------------- MAP TYPE ---------------------
    // /////////////////////////////////////////////////

    public enum MapType {
        /**
         * The codes 0, 1 and 2 are what intValue returns and fromInt accepts, so they must stay in
         * step with the switch in fromInt.
         */
        MAP_TYPE_NORMAL(0),
        MAP_TYPE_HYBRID(1),
        MAP_TYPE_SATELLITE(2);

        private int intValue;

        MapType(int value) {
            intValue = value;
        }

        public int intValue() {
            return intValue;
        }

        /**
         * Unknown codes fall back to NORMAL: fromInt(1) gives HYBRID, while fromInt(7) and
         * fromInt(-1) both give NORMAL rather than failing.
         */
        public static MapType fromInt(int mapTypeNum) {
            switch (mapTypeNum) {
                case 1:  return MAP_TYPE_HYBRID;
                case 2:  return MAP_TYPE_SATELLITE;
                case 0:
                default: return MAP_TYPE_NORMAL;
            }
        }
    }


    // ///////////////////////////////////////////////////
    // ----------------- SUBCLASSES ---------------------
    // ///////////////////////////////////////////////////

    public interface TeslaMapViewListener {
        public void onCarMarkerClick();
        public void onCameraChange();
    }

    // ///////////////////////////////////////////////////
    // ------------------ MEMBERS -----------------------
    // ///////////////////////////////////////////////////

    protected TeslaMapViewListener listener;


    // ///////////////////////////////////////////////////
    // ---------------- CONSTRUCTION -------------------
    // ///////////////////////////////////////////////////

    public TeslaMapView(Context context) {
        super(context);
    }

    // ///////////////////////////////////////////////////
    // ---------------- ADD/REMOVE ---------------------
    // ///////////////////////////////////////////////////

    public void setListener(TeslaMapViewListener l) {
        // Replaces any earlier listener; passing null clears it.
        listener = l;
    }


    // ///////////////////////////////////////////////////
    // ---------------- CAMERA ---------------------
    // ///////////////////////////////////////////////////


    // Returns null when no map provider is available for the vehicle's region
    public static TeslaMapView mapViewForVehicle(Context ctx, VehicleData vehicleDataSource, Bundle savedInstanceState) {
        // Stays null unless one of the branches below creates a view.
        TeslaMapView mapView = null;
        switch(vehicleDataSource.getCountryConfig()){
            case CHINA:
                // Chosen for CHINA without checking PlatformUtil.isGooglePlayAvailable.
                mapView = new TeslaBaiduMapView(ctx, savedInstanceState);
                break;
            default:
                // Any other country config gets a view only when this check passes; otherwise the
                // method returns null and the caller must handle having no map.
                if (PlatformUtil.isGooglePlayAvailable(ctx)) {
                    mapView = new TeslaGoogleMapView(ctx, savedInstanceState);
                }
                break;
        }

        return mapView;
    }

    // ///////////////////////////////////////////////////
    // --------------- ABSTRACT METHODS ---------------
    // ///////////////////////////////////////////////////

    public abstract void onCreate(Bundle savedInstanceState);
    /**
     * This class calls none of these lifecycle-named methods; each concrete map view implements
     * them for whoever holds the instance.
     */
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onDestroy();
    public abstract void onLowMemory();
    public abstract void onSaveInstanceState(Bundle outState);

    /**
     * Location, camera and directions operations; their behaviour, including what null locations
     * mean, is defined only by each subclass.
     */
    public abstract void enableLocationTracking();
    public abstract void disableLocationTracking();
    public abstract void setMyLocation(Location loc);
    public abstract void setCarLocation(LocationData location, boolean rotateCarImage);
    public abstract void adjustCamera(boolean userAdjustingCamera, boolean isFirstAdjust,Location currentUserLocation, LocationData carLocation);
    public abstract void centerCamera(double default_latitude, double default_longitude);

    public abstract Point getCarMarkerViewPosition();

    public abstract MapType getMapType();
    public abstract void setMapType(MapType mapType);

    public abstract void launchDirections(Activity activity, Location myLocation, LocationData dest, boolean avoidHighways);
}
