/*
 * Shows the selected vehicle's position on a map next to the phone's own location, with a
 * speedometer while driving, a car status overlay with a horn-and-lights button, and a directions
 * launcher. Vehicle data arrives through update, which pulls location, drive, vehicle and GUI
 * settings from the service and either fills the screen or blanks it. Phone fixes arrive through
 * the LocationUtil callbacks. Both paths store the latest positions in fields and call
 * adjustMapView, which reframes the camera by the two tracking toggles once the map has finished
 * its first layout. The toggles and map type are kept in the activity's private preferences, and
 * the embedded map view is forwarded the fragment's lifecycle calls.
 */
package com.elnotec.tesla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;

import com.elnotec.data.DataEnums;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.LocationData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.util.LocationUtil;
import com.elnotec.views.CarStatusOverlayView;
import com.elnotec.views.LocationSpeedometerView;
import com.elnotec.views.TeslaCheckBox;
import com.elnotec.views.TeslaImageButton;
import com.elnotec.views.TeslaMapView;
import com.elnotec.views.TeslaTouchWrapperFrameLayout;

import java.util.Locale;

public class LocationFragment extends TeslaFragment implements
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        CompoundButton.OnCheckedChangeListener,
        LocationUtil.LocationUtilListener {

    private final static String TAG = "LocationFragment";
    public final static String ARG_VEHICLEDATA = "VehicleData";

    /**
     * Milliseconds the horn-and-lights button stays disabled after a press, so repeated taps
     * cannot send more horn and flash commands until the delayed runnable re-enables it.
     */
    private final static int HORN_AND_LIGHTS_BUTTON_DISABLE_TIME = 2000;

    private final static String PREF_MY_LOCATION_TOGGLE = "mylocationtoggle";
    private final static String PREF_CAR_LOCATION_TOGGLE = "carlocationtoggle";
    private final static String PREF_MAP_TYPE = "TESLAMAPTYPE";

    private TeslaMapView teslaMapView;
    private TeslaTouchWrapperFrameLayout mapTouchWrapperFrame;

    private TeslaImageButton menuButton;
    private TeslaCheckBox myLocationCheckBox;
    private TeslaCheckBox carLocationCheckBox;
    private TeslaCheckBox satelliteCheckBox;
    private Button directionsButton;
    private LocationSpeedometerView speedometerView;
    private CarStatusOverlayView carStatusOverlay;

    private SharedPreferences prefs;
    /**
     * Car position from the most recent service update; overwritten on every update, even with
     * null, and read by adjustMapView and showDirections.
     */
    private LocationData lastKnownCarLocation;

    private boolean carIsChinese;
    private boolean areLocationServicesAvailable;
    /**
     * Most recent phone fix from onLocationChanged; null until the first fix arrives.
     */
    private Location lastKnownLocation;

    // true on first map layout done
    private boolean mapLayoutDone;

    /**
     * Id of the vehicle whose position last centered the camera; starting at -1 makes the first
     * update for any other id center the camera.
     */
    private long lastVehicleIdSeen = -1;
    /**
     * Set by a car marker tap so the status overlay is shown on the next camera change rather than
     * immediately.
     */
    private boolean showMarkerPopupAfterCameraChange;

    private Criteria fineCriteria;

    /**
     * Guards update: service data can arrive before onCreateView has looked up the views, and
     * until then update only signals that it is waiting.
     */
    private boolean viewCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TeslaActivity ta = getTeslaActivity();

        // Read once per fragment instance; the my-location checkbox, camera framing and directions
        // visibility all use this snapshot rather than rechecking.
        this.areLocationServicesAvailable = getLocationUtil().areLocationServicesEnabled();

        prefs = ta.getPreferences(Context.MODE_PRIVATE);
        mapLayoutDone = false;
    }

    @Override
    public void onDestroy() {
        if (teslaMapView != null) {
            teslaMapView.onDestroy();
            teslaMapView = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_location, container, false);
        mapTouchWrapperFrame = (TeslaTouchWrapperFrameLayout) v.findViewById(R.id.location_mapview_touchwrapper);

        menuButton = (TeslaImageButton) v.findViewById(R.id.locationMenubutton);
        myLocationCheckBox = (TeslaCheckBox) v.findViewById(R.id.locationMyLocationCheckBox);
        carLocationCheckBox = (TeslaCheckBox) v.findViewById(R.id.locationCarLocationCheckBox);
        satelliteCheckBox = (TeslaCheckBox) v.findViewById(R.id.locationSatelliteCheckBox);
        directionsButton = (Button) v.findViewById(R.id.locationDirectionsButton);
        speedometerView = (LocationSpeedometerView) v.findViewById(R.id.location_speedometer);
        carStatusOverlay = (CarStatusOverlayView) v.findViewById(R.id.car_status_overlay);

        menuButton.setOnClickListener(this);
        directionsButton.setOnClickListener(this);

        if (!areLocationServicesAvailable) {
            myLocationCheckBox.setVisibility(View.GONE);
        }

        // The vehicle passed in the arguments picks the map implementation and the car button
        // artwork; it is dereferenced below without a null check, so the argument must be present.
        VehicleData vehicleData = getArguments().getParcelable(ARG_VEHICLEDATA);


        // May return null, so nearly every later map call in this class is guarded by a null
        // check.
        teslaMapView = TeslaMapView.mapViewForVehicle(getActivity(), vehicleData, savedInstanceState);

        if (teslaMapView != null) {

            // The layout callback sets mapLayoutDone, which unlocks adjustMapView.
            teslaMapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            teslaMapView.onCreate(savedInstanceState);
            mapTouchWrapperFrame.addView(teslaMapView);

            teslaMapView.setListener(new TeslaMapView.TeslaMapViewListener() {
                @Override
                public void onCarMarkerClick() {
                    // when they click on a car marker, set the car location toggle on
                    carLocationCheckBox.setChecked(true);
                    myLocationCheckBox.setChecked(false);

                    // Set after the two setChecked calls: when they change state they fire
                    // onCheckedChanged, which hides the overlay, and onCameraChange then shows it
                    // again once the camera moves.
                    showMarkerPopupAfterCameraChange = true;
                }

                @Override
                public void onCameraChange() {

                    // Keeps the status overlay pinned to the car marker's screen point as the map
                    // pans or zooms.
                    updateOverlayMarkerPosition();

                    if (showMarkerPopupAfterCameraChange) {
                        carStatusOverlay.setVisibility(View.VISIBLE);
                        showMarkerPopupAfterCameraChange = false;
                    }

                }
            });

        }

        if (areLocationServicesAvailable) {
            myLocationCheckBox.setStateBitmapDrawables(R.drawable.location_button_me_on, R.drawable.location_button_me);
        }

        // No branch matches other vehicles, which leaves the car checkbox without these state
        // drawables.
        if (vehicleData.isModelX()) {
            // Set car resource
            carLocationCheckBox.setStateBitmapDrawables(R.drawable.location_button_model_x_on, R.drawable.location_button_model_x_off);
        } else if (vehicleData.isModelS2016()) {
            // S2 car resource
            carLocationCheckBox.setStateBitmapDrawables(R.drawable.location_button_model_s2_on, R.drawable.location_button_model_s2_off);
        } else if (vehicleData.isModelS()) {
            // isModelS car
            carLocationCheckBox.setStateBitmapDrawables(R.drawable.location_button_model_s_on, R.drawable.location_button_model_s_off);
        }

        satelliteCheckBox.setStateBitmapDrawables(R.drawable.location_button_map_on, R.drawable.location_button_map);


        // Restores the saved map type, defaulting to normal; this runs before the satellite
        // listener is attached at the end, so its setChecked cannot trigger toggleSatelliteMode
        // and flip the type just restored.
        setMapType(TeslaMapView.MapType.fromInt(prefs.getInt(PREF_MAP_TYPE, TeslaMapView.MapType.MAP_TYPE_NORMAL.intValue())));

        carStatusOverlay.setHornAndLightsListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                updateLastInteractionDate();

                honkHorn();
                flashLights();
                carStatusOverlay.setHornAndLightsButtonEnabled(false);
                // Re-enable the button after the disable time (milliseconds)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        carStatusOverlay.setHornAndLightsButtonEnabled(true);
                    }
                }, HORN_AND_LIGHTS_BUTTON_DISABLE_TIME);
            }
        });


        mapTouchWrapperFrame.setListener(new TeslaTouchWrapperFrameLayout.TouchWrapperListener() {
            @Override
            public boolean onTouchWrapperEvent(MotionEvent event) {

                updateLastInteractionDate();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // A drag over the map clears both tracking toggles, so later updates and
                        // location fixes stop reframing the camera while the user pans; other
                        // actions change nothing, and false is returned in every case.
                        carLocationCheckBox.setChecked(false);
                        myLocationCheckBox.setChecked(false);
                        break;
                }
                return false;
            }
        });

        showMarkerPopupAfterCameraChange = false;

        fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);


        // Restoring the toggles before the listeners below are set keeps these setChecked calls
        // from saving the values back or moving the camera.
        loadPreferences();

        viewCreated = true;

        myLocationCheckBox.setOnCheckedChangeListener(this);
        carLocationCheckBox.setOnCheckedChangeListener(this);
        satelliteCheckBox.setOnCheckedChangeListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (teslaMapView != null)
            teslaMapView.onResume();

        // Tracking starts here and stops in onPause, so listener registration and location updates
        // are tied to the resumed state.
        enableLocationTracking();

        // Rechecks providers on every resume, since location settings may have changed while the
        // fragment was paused.
        checkLocationProvider();
    }

    @Override
    public void onPause() {

        if (teslaMapView != null)
            teslaMapView.onPause();

        disableLocationTracking();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (teslaMapView != null)
            teslaMapView.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        if (teslaMapView != null)
            teslaMapView.onLowMemory();
        super.onLowMemory();

    }

    @Override
    public void update(long vehicleId, ITeslaService.Stub teslaService) {
        if (!viewCreated) {
            signalWaitingOnData();
        } else {

            super.update(vehicleId, teslaService);

            try {
                if (teslaService != null) {
                    LocationData locationData = teslaService.getLocationData(vehicleId);
                    DriveData driveData = teslaService.getDriveData(vehicleId);
                    VehicleData vehicleData = teslaService.getVehicleData(vehicleId);
                    GUISettingsData guiSettings = teslaService.getGUISettingsData(vehicleId);

                    // Stored before the checks below, so a null result also clears the car
                    // position used by directions and camera framing.
                    lastKnownCarLocation = locationData;

                    // mobileEnabled is a Boolean checked for null before unboxing; isAdded keeps
                    // the view work from running once the fragment is detached. Failing any check
                    // blanks the screen.
                    if (locationData != null && driveData != null &&
                            vehicleData != null && vehicleData.mobileEnabled != null && vehicleData.mobileEnabled &&
                            guiSettings != null && isAdded()) {

                        speedometerView.setData(driveData, guiSettings);

                        if (teslaMapView != null) {
                            // The second argument is true whenever the car is not in park.
                            teslaMapView.setCarLocation(locationData, (driveData.shiftState != DataEnums.ShiftState.PARK));
                        }

                        // Centers only when the vehicle id changes: with lastVehicleIdSeen 7 and
                        // vehicleId 7 nothing happens, while a switch to vehicle 9 centers once
                        // and records 9. The id is recorded even when coordinates are missing, so
                        // that vehicle is not centered on later updates.
                        if (lastVehicleIdSeen != vehicleId) {
                            if (teslaMapView != null && locationData.latitude != null && locationData.longitude != null) {
                                teslaMapView.centerCamera(locationData.latitude.floatValue(), locationData.longitude.floatValue());
                            }
                            lastVehicleIdSeen = vehicleId;
                        }

                        int directionsButtonVisibility = View.VISIBLE;

                        // if they are parked hide the speedometer
                        if (driveData.shiftState == DataEnums.ShiftState.PARK ||
                            driveData.shiftState == DataEnums.ShiftState.UNKNOWN) {
                            speedometerView.setVisibility(View.GONE);
                            directionsButtonVisibility = View.VISIBLE;
                        } else {

                            // not parked
                            speedometerView.setVisibility(View.VISIBLE);
                            // While driving, the directions button is hidden but keeps its layout
                            // space, unlike GONE.
                            directionsButtonVisibility = View.INVISIBLE;
                        }

                        // Recomputed on each update; showDirections also reads it to require a
                        // phone fix for these cars.
                        carIsChinese = vehicleData.getCountryConfig() == DataEnums.CountryConfig.CHINA;

                        if (carIsChinese && !areLocationServicesAvailable) {
                            // China cars require a location provider on the device
                            directionsButtonVisibility = View.GONE;
                        }

                        carStatusOverlay.setAddress(locationData.address, vehicleData.getCountryConfig(), Locale.getDefault());
                        carStatusOverlay.setShiftState(driveData.shiftState);

                        directionsButton.setVisibility(directionsButtonVisibility);

                        if (areLocationServicesAvailable) {
                            myLocationCheckBox.setVisibility(View.VISIBLE);
                        }

                        carLocationCheckBox.setVisibility(View.VISIBLE);

                        if (teslaMapView != null) {
                            teslaMapView.setVisibility(View.VISIBLE);
                        }

                        // Reframes the camera with the new car position; it does nothing until the
                        // map's first layout.
                        adjustMapView();

                        signalHasData();

                    } else {
                        blankFragment();
                    }
                } else {
                    blankFragment();
                }
            } catch (Exception e) {
                // Any exception from the service calls or view updates is logged, and the screen
                // is left as it was.
                Log.e(TAG, "location update", e);
            }
        }
    }

    /**
     * Hides the speedometer, directions button, both tracking toggles and the map, and signals
     * waiting; the status overlay and satellite toggle stay as they are.
     */
    private void blankFragment() {
        signalWaitingOnData();
        speedometerView.setVisibility(View.GONE);
        directionsButton.setVisibility(View.GONE);
        myLocationCheckBox.setVisibility(View.GONE);
        carLocationCheckBox.setVisibility(View.GONE);
        if (teslaMapView != null) {
            teslaMapView.setVisibility(View.GONE);
        }
    }

    /**
     * Registers this fragment for phone fixes and starts updates; disableLocationTracking undoes
     * both steps and must be paired with it.
     */
    public void enableLocationTracking() {

        if (teslaMapView != null) {
            teslaMapView.enableLocationTracking();
        }

        getLocationUtil().addLocationListener(this);
        getLocationUtil().startLocationUpdates();
    }

    public void disableLocationTracking() {

        if (teslaMapView != null) {
            teslaMapView.disableLocationTracking();
        }

        getLocationUtil().stopLocationUpdates();
        getLocationUtil().removeLocationListener(this);
    }

    /**
     * Syncs the satellite checkbox, applies the type to the map and persists it with a synchronous
     * commit. Satellite and hybrid both show the box checked.
     */
    private void setMapType(TeslaMapView.MapType mapType) {
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                satelliteCheckBox.setChecked(true);
                break;
            default:
                satelliteCheckBox.setChecked(false);
                break;
        }

        if (teslaMapView != null) {
            teslaMapView.setMapType(mapType);
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putInt(PREF_MAP_TYPE, mapType.intValue());
        e.commit();
    }

    /**
     * Decides from the stored type, not the checkbox: satellite or hybrid becomes normal, anything
     * else becomes hybrid. The setChecked inside setMapType then normally matches the state the
     * user just set.
     */
    private void toggleSatelliteMode() {
        switch (TeslaMapView.MapType.fromInt(prefs.getInt(PREF_MAP_TYPE, TeslaMapView.MapType.MAP_TYPE_NORMAL.intValue()))) {
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                setMapType(TeslaMapView.MapType.MAP_TYPE_NORMAL);
                break;
            default:
                setMapType(TeslaMapView.MapType.MAP_TYPE_HYBRID);
                break;
        }
    }

    private void loadPreferences() {
        // Both toggles default to on when nothing has been saved.
        final boolean myLocationToggleValue = prefs.getBoolean(PREF_MY_LOCATION_TOGGLE, true);
        final boolean carLocationToggleValue = prefs.getBoolean(PREF_CAR_LOCATION_TOGGLE, true);

        carLocationCheckBox.setChecked(carLocationToggleValue);
        myLocationCheckBox.setChecked(myLocationToggleValue);
    }

    /**
     * Saves both toggles together whenever either one changes.
     */
    private void saveTrackingToggles() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREF_MY_LOCATION_TOGGLE, myLocationCheckBox.isChecked());
        edit.putBoolean(PREF_CAR_LOCATION_TOGGLE, carLocationCheckBox.isChecked());
        edit.commit();
    }

    /**
     * Called when the map moves or changes this keep our hacked popup window UI
     * in the same lat/lng position on screen
     */
    private void updateOverlayMarkerPosition() {
        if (teslaMapView != null) {
            Point p = teslaMapView.getCarMarkerViewPosition();
            carStatusOverlay.setMarkerPosition(p);
        }
    }

    /**
     * Adust the camera to include the user's current location,
     * car's current location, if possible.
     */
    private void adjustMapView() {
        // Skipped until onGlobalLayout has run once; framing on the phone's position also requires
        // location services to have been available at creation.
        if (teslaMapView != null && mapLayoutDone) {

            boolean adjustCameraForMyLocation = areLocationServicesAvailable && myLocationCheckBox.isChecked();
            boolean adjustCameraForCarLocation = carLocationCheckBox.isChecked();
            teslaMapView.adjustCamera(adjustCameraForMyLocation, adjustCameraForCarLocation, lastKnownLocation, lastKnownCarLocation);
        }
    }

    /**
     * Launches directions with the user's current location if available
     * and the car's current location.
     */
    private void showDirections() {

        // Directions need a car position. A phone fix is required only for cars configured for
        // China; for other cars lastKnownLocation may be null and is passed on as is.
        if ((lastKnownLocation != null || !carIsChinese) && lastKnownCarLocation != null) {
            teslaMapView.launchDirections(getActivity(), lastKnownLocation, lastKnownCarLocation, this.isModelS());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.locationMyLocationCheckBox:
            case R.id.locationCarLocationCheckBox:
                // Persists the toggles, reframes the camera and hides the status overlay; a marker
                // tap shows it again through showMarkerPopupAfterCameraChange.
                saveTrackingToggles();
                adjustMapView();
                carStatusOverlay.setVisibility(View.INVISIBLE);
                break;
            case R.id.locationSatelliteCheckBox:
                toggleSatelliteMode();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        updateLastInteractionDate();
        switch (v.getId()) {
            case R.id.locationMenubutton:
                TeslaActivity ta = getTeslaActivity();
                if (ta.isDrawerOpen()) {
                    ta.closeDrawer();
                } else {
                    ta.openDrawer();
                }
                break;
            case R.id.locationDirectionsButton:
                showDirections();
                break;
        }
    }

    private void checkLocationProvider() {
        // A null provider disables directions and unchecks and disables my-location; if the box
        // was checked, the uncheck fires onCheckedChanged, which saves the off state to
        // preferences.
        String provider = getLocationUtil().getBestProvider(fineCriteria, true);

        if (provider != null) {
            directionsButton.setEnabled(true);
            myLocationCheckBox.setEnabled(true);
        } else {
            directionsButton.setEnabled(false);
            myLocationCheckBox.setChecked(false);
            myLocationCheckBox.setEnabled(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderDisabled(String provider) {
        checkLocationProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderEnabled(String provider) {
        checkLocationProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationChanged(Location location) {
        // Stored even without a map so directions can still use it; the map update and reframing
        // run only when the map exists.
        lastKnownLocation = location;
        if (teslaMapView != null) {
            teslaMapView.setMyLocation(location);
            adjustMapView();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onGlobalLayout() {
        // Only sets the flag; the listener stays registered, so this runs again on every later
        // layout pass.
        mapLayoutDone = true;
    }
}
