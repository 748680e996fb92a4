/*
 * Wraps the system LocationManager as one shared listener. The first get creates the instance,
 * fetches the manager and creates the listener list. startLocationUpdates subscribes it to the
 * GPS, network and passive providers. Each location, status and provider callback is then passed
 * on to every registered LocationUtilListener, and the latest non-null location is kept. A flag
 * stops repeated start or stop calls from subscribing or removing twice.
 */
package com.elnotec.util;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LocationUtil implements LocationListener {

    // singleton
    private static LocationUtil instance = null;
    /**
     * Later calls return the first instance and ignore their Application.
     */
    public static LocationUtil get(Application app) {
        if (instance == null){
            instance = new LocationUtil();
            instance.locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
            instance.locationListeners = new ArrayList();
        }
        return instance;
    }
    // prevent use of constructor - use a getter to get the instance
    private LocationUtil() {
    }

    // notify listeners to this class
    public interface LocationUtilListener {
        abstract void onLocationChanged(Location location);
        abstract void onStatusChanged(String provider, int status, Bundle extras);
        abstract void onProviderEnabled(String provider);
        abstract void onProviderDisabled(String provider);
    }

    /**
     * Changed only by startLocationUpdates and stopLocationUpdates. It reports whether this object
     * is subscribed to the providers.
     */
    private boolean isListeningForLocationUpdates;
    private ArrayList locationListeners;
    private LocationManager locationManager;

    // keep the last known location
    private Location lastKnownLocation;

    // ***************************************************************************************************************
    // GETTERS/SETTERS
    // ***************************************************************************************************************
    public Location getLastKnownLocation()              {   return lastKnownLocation;   }
    public boolean getIsListeningForLocationUpdates()   {   return isListeningForLocationUpdates;   }

    // ***************************************************************************************************************
    // PUBLIC METHODS
    // ***************************************************************************************************************
    // add/remove to list of location state change listeners - return true on success
    public boolean addLocationListener(Object listener) {
        // Accepts only LocationUtilListener objects. A repeat is not added twice but still returns
        // true.
        if (listener instanceof LocationUtilListener) {
            if (!locationListeners.contains(listener))
                locationListeners.add(listener);
            return true;
        }
        return false;
    }
    public boolean removeLocationListener(Object listener) {
        // Returns false when the listener was not registered. Matching uses equals.
        if (locationListeners.contains(listener)){
            locationListeners.remove(listener);
            return true;
        }
        return false;
    }

    // subscribe to location updates
    public void startLocationUpdates() {
        // Time and distance limits of 0 ask each provider for every update it produces. The flag
        // is set only after all three requests return.
        if(!instance.isListeningForLocationUpdates){
            // ask for all the location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, instance);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, instance);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, instance);
            instance.isListeningForLocationUpdates = true;
        }
    }

    // unsubscribe to location updates
    public void stopLocationUpdates() {
        if(instance.isListeningForLocationUpdates){
            // One removeUpdates call drops all three provider subscriptions, since they share this
            // listener.
            locationManager.removeUpdates(instance);
            instance.isListeningForLocationUpdates = false;
        }
    }

    // passthrough to locationManager
    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    // return true when a location service that is NOT PASSIVE is enabled
    public boolean areLocationServicesEnabled(){
        // Only enabled providers are listed. [passive] gives false, [passive, network] gives true
        // and an empty list gives false.
        List<String> providers = locationManager.getProviders(true);
        for (String s : providers) {
            if (!s.equals(LocationManager.PASSIVE_PROVIDER))
                return true;
        }
        return false;
    }

    // ***************************************************************************************************************
    // LOCATION LISTENER INTERFACE - LocationListener
    // ***************************************************************************************************************
    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the stored one in place but is still passed to the listeners.
        if (location != null) {
            lastKnownLocation = location;
        }

        LocationUtilListener listener;
        // Listeners are called in the order they were added.
        for (Object obj : locationListeners) {
            listener = (LocationUtilListener)obj;
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationUtilListener listener;
        // Forwarded unchanged to each listener. Provider enabled and disabled events below work
        // the same way.
        for (Object obj : locationListeners) {
            listener = (LocationUtilListener)obj;
            listener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationUtilListener listener;
        for (Object obj : locationListeners) {
            listener = (LocationUtilListener)obj;
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationUtilListener listener;
        for (Object obj : locationListeners) {
            listener = (LocationUtilListener)obj;
            listener.onProviderDisabled(provider);
        }
    }

}
