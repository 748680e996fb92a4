/*
 * Records one session on the autopark screen: a SHA-1 hash of the user's email, the vehicle id,
 * the maneuvers run during the session and ping round-trip times. Callers append maneuvers and
 * pings as they happen, set the close time (and may override the open time), then read summary
 * values: min, max and average ping, each 0 for an empty list, and the session length in whole
 * seconds.
 */
package com.elnotec.data;

import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

/**
 * Keeps track of user interaction with the autopark screen/view.
 */
public class AutoparkExperienceLog {
    public String userEmail;
    public Long vehicleId;
    public Long connectionTimeMs;
    public List<AutoparkManeuverLog> maneuvers;
    public int numberOfConnects;
    private List<Integer> pingPongTimes;
    private Date autoparkScreenOpenTime;
    private Date autoparkScreenCloseTime;

    private static final String TAG = AutoparkExperienceLog.class.getSimpleName();

    public AutoparkExperienceLog(String email, Long vehicle) {
        // The email is kept only as its lowercase hex SHA-1 digest; if hashing throws, a null
        // email included, getHash logs it and returns its empty initial value.
        userEmail = getHash(email);
        vehicleId = vehicle;
        maneuvers = new ArrayList<>();
        pingPongTimes = new ArrayList<>();
        // Open time defaults to construction time; setScreenOpenTime can replace it.
        autoparkScreenOpenTime = new Date();
    }

    public void addPingPongTime(Integer time) {
        pingPongTimes.add(time);
    }

    public void addAutoparkManeuver(AutoparkManeuverLog log) {
        maneuvers.add(log);
    }

    public Integer getMinPingMs() {
        return pingPongTimes.size() == 0 ? 0 : Collections.min(pingPongTimes);
    }

    public Integer getMaxPingMs() {
        return pingPongTimes.size() == 0 ? 0 : Collections.max(pingPongTimes);
    }

    public Long getAvgPingMs() {
        return AutoparkManeuverLog.getAvg(pingPongTimes);
    }

    public Long getExperienceDuration() {
        // Milliseconds are divided by 1000 with truncation, e.g. 125,900 ms gives 125; the result
        // is null until both times are set.
        return (autoparkScreenCloseTime != null && autoparkScreenOpenTime != null) ?
                (autoparkScreenCloseTime.getTime() - autoparkScreenOpenTime.getTime()) / 1000 : null;
    }

    public void setScreenCloseTime(Date time) {
        autoparkScreenCloseTime = time;
    }

    public void setScreenOpenTime(Date time) {
        autoparkScreenOpenTime = time;
    }

    private static String getHash(String s) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(s.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to encrypt");
        }
        return sha1;
    }

    private static String byteToHex(final byte[] hash)
    {
        Formatter formatter = new Formatter();
        for (byte b : hash)
        {
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"),
            // so a 20-byte SHA-1 digest becomes 40 characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
}
