package com.elnotec.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elnotec.data.LocationData;
import com.elnotec.tesla.R;
import com.elnotec.util.GUIUtil;

import java.util.Locale;

/**
 * Tesla's implementation of the {@link TeslaMapView} class for Google Maps.
 */
public class TeslaGoogleMapView extends TeslaMapView{
	
	private static String TAG = "TeslaGoogleMapView";
	
	/** The zoom level the map starts at on first initialization. */
	private static final float MAP_DEFAULT_ZOOM = 17f;
	
	/** Map camera animation duration in milliseconds. */
	private static final int MAP_ANIMATION_DURATION_MS = 200;
	
	/** The MapView that this map view wraps. */
	private MapView mapView;
	
	/** The car marker is Google map's visual representation of the car. */
	private Marker carPositionMarker;
	
	/** The last heading stored for the car. */
	private float lastKnownHeading;
	
	/**
	 * Constructor for the {@link TeslaGoogleMapView} class.
	 * @param context A Context object to operate on.
	 */
	public TeslaGoogleMapView(Context context, Bundle savedInstanceState) {
		super(context);
		//Setup the map view and add it to us.
		mapView = new MapView(context); 
		addView(mapView);
		// NaN means no heading is stored yet, so setCarLocation stores the first heading it gets
		// even when moved is false.
		lastKnownHeading = Float.NaN;
	}

	/**
	 * MapView requires its host to forward each lifecycle call; these overrides do only that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
	    mapView.onCreate(savedInstanceState);
	    // A restored state already carries the camera position, so the default zoom is applied
	    // only on a fresh start.
	    setupLocation((savedInstanceState == null));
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
	    mapView.onLowMemory();
	}
	
	
	/**
	 * Initializes Google maps.
	 */
	private void setupMapsIfRequired(){
		try{
			MapsInitializer.initialize(getContext());
		}
		catch(Exception e){
			Log.e(TAG, "Can't initialize Google Maps", e);
		}
	}
	
	/**
	 * Sets up the initial location for this map view.
	 * @param initCamera If this is a first time instantiation that requires initialization.
	 */
	private void setupLocation(boolean initCamera){
		// Maps must be initialized before the map and BitmapDescriptorFactory are used. A failure
		// is only logged, and getMap may then return null.
		setupMapsIfRequired();
		final GoogleMap map = mapView.getMap();
		
		if(map != null){
			//Set our settings 
			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setCompassEnabled(false);
			uiSettings.setMyLocationButtonEnabled(false);
			
			//Only zoom to a bigger zoom level if this is a first time initialization.
			if(initCamera){
				CameraUpdate camInit = CameraUpdateFactory.zoomTo(MAP_DEFAULT_ZOOM);
				map.moveCamera(camInit);
			}
			
			//Enable map tracking
			map.setMyLocationEnabled(true);

			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker marker) {
					if(listener != null){
						listener.onCarMarkerClick();
					}
					// Returning false keeps the map's default marker behaviour. Every marker click
					// reaches the listener, not only clicks on the car marker.
					return false;
				}
				
			});

			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					if(listener != null){
						listener.onCameraChange();
					}
					
				}
				
			});
		}
	}
	
	@Override
	public void setMyLocation(Location location) {
		//Google handles this for us
	}

	@Override
	public void setCarLocation(LocationData locationData, boolean moved) {
	
		// A null location leaves the marker unchanged.
		if(locationData != null){
		
			LatLng carLatLng = new LatLng(locationData.latitude.floatValue(), locationData.longitude.floatValue());
			
			// The marker is created once, on the first non-null location that arrives while the
			// map is available; later calls only move and rotate it.
			if(carPositionMarker == null){
				final GoogleMap map = mapView.getMap();
				if(map == null){
					return;
				}
				MarkerOptions carMarkerOptions = new MarkerOptions();
				carMarkerOptions.position(carLatLng);
				carMarkerOptions.flat(true);
				//Add the marker
				carPositionMarker = map.addMarker(carMarkerOptions);
				//Customize the marker to use an image
				carPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_location_vehicle));
				//Anchor it to match the center of the ring.
				carPositionMarker.setAnchor(0.5f, 0.609375f);
			}
			
			//Update Google maps marker position
			carPositionMarker.setPosition(carLatLng);
			
			//Store the heading when asked to, or when none is known yet.
			if(moved || Float.isNaN(lastKnownHeading)){
				lastKnownHeading = locationData.heading;
			}
			
			//Rotate the marker to the car's reported heading.
			carPositionMarker.setRotation(locationData.heading);
		}
	}

	@Override
	public Point getCarMarkerViewPosition() {
		// Stays null until both the map and the car marker exist. The point is in pixels relative
		// to the map view.
		Point p = null;
		final GoogleMap map = mapView.getMap();
		if(map != null && carPositionMarker != null){
		    Projection proj = map.getProjection();
		    //Get the current LatLng screen position of this marker.
		    LatLng carPosition = carPositionMarker.getPosition();
		    //Convert that to a screen location.
		    p = proj.toScreenLocation(carPosition);
		}
		return p;
	}

	@Override
	public void centerCamera(double latitude, double longitude) {
		final GoogleMap map = mapView.getMap();
		if(map != null){
			LatLng latlng = new LatLng(latitude, longitude);
		    CameraUpdate update = CameraUpdateFactory.newLatLng(latlng);
		    map.moveCamera(update);
		}
	}

	@Override
	public void adjustCamera(boolean myLocation, boolean carLocation, Location myLatestLocation, LocationData carLatestLocation) {
		final GoogleMap map = mapView.getMap();
		if(map != null){
			CameraUpdate update = null;
		
			//Verify that the car location is valid.
			boolean isCarLocationValid = (carLatestLocation != null && carLatestLocation.latitude != null && carLatestLocation.longitude != null);
			
			// With both tracked, two known points are framed together; otherwise whichever point
			// is known is centred. With nothing valid the camera stays where it is.
			if(myLocation && carLocation){
				//We are tracking both locations.
				if(myLatestLocation != null && isCarLocationValid){
					//The car and our phone's location are valid.
					double myLat = myLatestLocation.getLatitude();
					double myLng = myLatestLocation.getLongitude();
					
					double carLat = carLatestLocation.latitude.floatValue();
					double carLng = carLatestLocation.longitude.floatValue();
					
					LatLngBounds bounds = LatLngBounds.builder()
							.include(new LatLng(myLat, myLng))
							.include(new LatLng(carLat, carLng))
							.build();
					// This overload needs the map view to be laid out already; called before the
					// first layout it throws IllegalStateException. The 250 is padding in pixels
					// kept between the two points and the map edges.
					update = CameraUpdateFactory.newLatLngBounds(bounds, 250);
				}
				else if(myLatestLocation != null){
					//Just our phone's location.
					update = CameraUpdateFactory.newLatLng(
							new LatLng(myLatestLocation.getLatitude(), myLatestLocation.getLongitude()));
				}
				else if(isCarLocationValid){
					//Just the car's location.
					update = CameraUpdateFactory.newLatLng(
							new LatLng(carLatestLocation.latitude.floatValue(), carLatestLocation.longitude.floatValue()));
				}
			}
			else if(myLocation && myLatestLocation != null){
				//Only tracking our phone's location.
				update = CameraUpdateFactory.newLatLng(
						new LatLng(myLatestLocation.getLatitude(), myLatestLocation.getLongitude()));
			}
			else if(carLocation && isCarLocationValid){
				//Only tracking the car's location.
				update = CameraUpdateFactory.newLatLng(
						new LatLng(carLatestLocation.latitude.floatValue(), carLatestLocation.longitude.floatValue()));
			}
			
			//Only animate if you pass us a new update to use.
			if(update != null){
				map.animateCamera(update, MAP_ANIMATION_DURATION_MS, null);
			}
		}
	}

	@Override
	public MapType getMapType() {
		return null;
	}

	@Override
	public void setMapType(MapType mapType) {
		final GoogleMap map = mapView.getMap();
		if(map != null){
			int googleType;
			switch(mapType){
			case MAP_TYPE_SATELLITE:
				googleType = GoogleMap.MAP_TYPE_SATELLITE;
				break;
			case MAP_TYPE_HYBRID:
				googleType = GoogleMap.MAP_TYPE_HYBRID;
				break;
			default:
				googleType = GoogleMap.MAP_TYPE_NORMAL;
				break;
			}
			
			//Never apply an empty map type.
			if(googleType != GoogleMap.MAP_TYPE_NONE){
				map.setMapType(googleType);
			}
		}
		
	}

	@Override
	public void enableLocationTracking() {
		final GoogleMap map = mapView.getMap();
		if(map != null){
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void disableLocationTracking() {
		final GoogleMap map = mapView.getMap();
		if(map != null){
			map.setMyLocationEnabled(false);
		}
	}
	
	@Override
	public void launchDirections(Activity activity , Location myLocation, LocationData carLocation, boolean isModelS){
		// Any failure here, including a null carLocation, is logged and swallowed, so callers
		// never see an exception.
		try{
			int resID = GUIUtil.getStringResourceIdentifier("location_directions_end", isModelS, getResources());
	        // Locale.ENGLISH keeps a decimal point in the coordinates whatever the device locale,
	        // e.g. 37.500000 rather than 37,500000, which would clash with the comma between
	        // latitude and longitude.
	        Uri mapsUri = Uri.parse(String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s@%f,%f", getResources().getString(resID), carLocation.latitude, carLocation.longitude));
	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, mapsUri);
	        
	        //Set this if going to google maps directly
	        intent.setPackage("com.google.android.apps.maps");
	        
	        // If the Maps package set above is not installed, this throws
	        // ActivityNotFoundException, which the catch below only logs.
	        activity.startActivity(intent);
		}
		catch(Exception e){
			Log.e(TAG, "launchDirections", e);
		}
    }
}
