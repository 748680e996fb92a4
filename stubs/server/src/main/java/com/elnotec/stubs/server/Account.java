// Stand-in for the owner API server: one account, its password, its cars and its settings.
package com.elnotec.stubs.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Account {
    public final long userId;
    public final String email;
    public volatile String password;
    public volatile boolean locked;
    public final List<Car> cars = new ArrayList<Car>();
    /** Notification preferences, as last set (keys of the notification_preferences reply). */
    public final JSONObject notificationPreferences = new JSONObject();
    /** Ids of the cars whose notifications this account gets. */
    public final Set<Long> subscriptions = new HashSet<Long>();
    public volatile int referralCount;
    public final List<String> logs = new ArrayList<String>();

    public Account(long userId, String email, String password) {
        this.userId = userId;
        this.email = email;
        this.password = password;
        for (String k : new String[] {"alarm", "charging_started", "charging_interrupted", "charging_complete",
                "update_available", "car_active", "autopark_forward_started", "autopark_completed_success",
                "autopark_unavailable_plugged_in"}) {
            Car.put(notificationPreferences, k, true);
        }
    }

    public Car car(long id) {
        for (Car c : cars) {
            if (c.id == id || c.vehicleId == id) return c;
        }
        return null;
    }
}
