/*
 * Checks the home screen and the location tab of the main activity against the host's server data.
 * Each test signs in and waits for a named car to be current and shown. openMap then clicks the
 * location tab and waits for a map view inside its touch wrapper, and the Google helper also waits
 * for the car's marker on that map. setUp grants both location permissions before any activity
 * starts.
 */
package com.elnotec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotec.host.AppHost;
import com.elnotec.stubs.server.Car;
import com.elnotec.tesla.R;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.views.TeslaBaiduMapView;
import com.elnotec.views.TeslaGoogleMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 home status; J21-J23 the map tab, horn and lights from its overlay, directions. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndMapJobsTest {
    private AppHost host;
    private TeslaActivity main;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Waits until the given car id is current, the vehicle picture is shown and the given name is
     * visible.
     */
    private void signIn(long carId, String name) {
        main = host.signInOwner();
        host.waitFor(name + " shown", () -> host.binder.getCurrentVehicleId() == carId
                && main.findViewById(R.id.homeVehicleImageView).isShown() && AppHost.visibleTexts(main).contains(name));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The map view inside the location tab, once the car's position is on it. */
    private View openMap() {
        // Idles 600 ms before the location tab is clicked.
        host.idle(600);
        host.click(main.findViewById(R.id.tabLocationButton));
        // A one-element array lets the lambda hand back the view it found.
        final ViewGroup[] map = new ViewGroup[1];
        host.waitFor("map with the car", () -> {
            ViewGroup frame = main.findViewById(R.id.location_mapview_touchwrapper);
            // Null while the wrapper is missing or has no children; otherwise its first child is
            // taken as the map view.
            map[0] = frame == null || frame.getChildCount() == 0 ? null : (ViewGroup) frame.getChildAt(0);
            // Ready only when the directions button is shown as well.
            return map[0] != null && map[0].isShown() && main.findViewById(R.id.locationDirectionsButton).isShown();
        });
        return map[0];
    }

    /** The Google map of the location tab, once the fragment has put the car's marker on it. */
    private com.google.android.gms.maps.GoogleMap openGoogleMapWithTheCar() {
        TeslaGoogleMapView map = (TeslaGoogleMapView) openMap();
        // The first child of TeslaGoogleMapView is cast to the library's MapView, whose getMap
        // gives the GoogleMap used for the marker and type checks.
        com.google.android.gms.maps.GoogleMap google = ((com.google.android.gms.maps.MapView) map.getChildAt(0)).getMap();
        host.waitFor("car marker", () -> !google.getMarkers().isEmpty());
        return google;
    }

    @Test
    public void j11_homeShowsNameChargeAddressLockAndPicture() {
        signIn(1001, "Red Arrow");
        // The first status line must be the charging-state string from resources.
        assertEquals(main.getString(R.string.charge_state_charging), text(R.id.home_status));
        assertFalse(text(R.id.home_status_second_line).isEmpty());
        assertEquals("3500 Deer Creek Rd", text(R.id.homeAddressLine1TextView));
        // The expected second address line ends with a space.
        assertEquals("Palo Alto, CA ", text(R.id.homeAddressLine2TextView));
        assertTrue(main.findViewById(R.id.home_lock_status_image_view).isShown());
        assertTrue(main.findViewById(R.id.homeVehicleChargeStateBarView).isShown());
    }

    @Test
    public void j21_mapTabShowsTheCarAndTogglesSatellite() {
        signIn(1001, "Red Arrow");
        com.google.android.gms.maps.GoogleMap google = openGoogleMapWithTheCar();
        // The first marker's latitude must match the car's within 1e-4.
        assertEquals(37.4292, google.getMarkers().get(0).getPosition().latitude, 1e-4);
        host.click(main.findViewById(R.id.locationSatelliteCheckBox));
        // One click on the satellite box switches the map type to hybrid.
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
    }

    @Test
    public void j21_carConfiguredForChinaGetsTheBaiduMap() {
        // Car 1002 is stored as the current vehicle before sign-in, so the app opens on that car
        // and its location tab holds the Baidu map view.
        host.app.getSharedPreferences(TeslaActivity.PREF_FILE_NAME, 0).edit().putLong(TeslaActivity.PREF_CURRENT_VEHICLE_ID, 1002).commit();
        signIn(1002, "Blue Falcon");
        TeslaBaiduMapView map = (TeslaBaiduMapView) openMap();
        com.baidu.mapapi.map.BaiduMap baidu = ((com.baidu.mapapi.map.MapView) map.getChildAt(0)).getMap();
        host.waitFor("car marker", () -> !baidu.getMarkers().isEmpty());
    }

    @Test
    public void j22_hornAndLightsFromTheMapOverlay() {
        signIn(1001, "Red Arrow");
        openMap();
        // Car 1001's server record, read for its horn and flash counts.
        Car s = host.server.car(1001);
        host.click(main.findViewById(R.id.status_overlay_horn_lights_button));
        host.waitFor("honk and flash", () -> s.honks == 1 && s.flashes == 1);
    }

    @Test
    public void j23_directionsToTheCar() {
        signIn(1001, "Red Arrow");
        // Called only to wait for the car's marker, so that the directions button has a position
        // to use.
        openGoogleMapWithTheCar(); // the fragment knows where the car is
        View directions = main.findViewById(R.id.locationDirectionsButton);
        assertTrue(directions.isEnabled());
        host.click(directions);
        Intent maps = host.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Keeps what follows the last @ in the query and splits it at commas; a query ending in
        // @1.5,-2.5 gives at = {1.5, -2.5}.
        String[] at = maps.getData().getQuery().replaceAll(".*@", "").split(",");
        assertEquals(37.4292, Double.parseDouble(at[0]), 1e-4);
        assertEquals(-122.1381, Double.parseDouble(at[1]), 1e-4);
    }
}
