/*
 * Describes a single autopark maneuver: its type, outcome and failure reason, start and end times,
 * the car's position, and heartbeat intervals added as they arrive. Readers get coordinates
 * rounded to two decimals, heartbeat min, max and average, and the duration in whole seconds; the
 * static getAvg is also used by AutoparkExperienceLog for its ping average.
 */
package com.elnotec.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A class for keeping track of user interaction in the autopark experience.
 */
public class AutoparkManeuverLog {

    public int pauseTimeoutsTriggered;
    public ManeuverType type;
    public ManeuverResult result;
    public String reason; // If unsuccessful, the reason
    private Date maneuverStartTime;
    private Date maneuverEndTime;
    private Double carLatitude;
    private Double carLongitude;
    private ArrayList<Integer> heartbeatTimes;
    /**
     * Locale.ROOT keeps '.' as the decimal separator, so the formatted text can be parsed back by
     * Double.valueOf whatever the device locale.
     */
    private static final DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public enum ManeuverType {
        forward,
        reverse,
    }

    public enum ManeuverResult {
        completed_successfully,
        command_failed_to_send,
        command_rejected,
        command_timed_out,
        abort_timeout_triggered,
        web_socket_disconnected,
        user_failed_to_abort,
        user_successfully_aborted,
        encountered_error,
        encountered_panic,
    }
    
    public AutoparkManeuverLog(Date date, Double latitude, Double longitude) {
        maneuverStartTime = date;
        heartbeatTimes = new ArrayList<>();
        carLatitude = latitude;
        carLongitude = longitude;
    }

    public Double getFuzzedLong() {
        // Rounds to two decimals by formatting then parsing, e.g. 13.40567 becomes "13.41" then
        // 13.41; a stored value of exactly 181.0 yields null instead.
        return carLongitude != 181.0 ? Double.valueOf(df.format(carLongitude)) : null;
    }

    public Double getFuzzedLat() {
        // Same rounding as getFuzzedLong; a stored value of exactly 91.0 yields null.
        return carLatitude != 91.0 ? Double.valueOf(df.format(carLatitude)) : null;
    }

    public Long getAvgHeartbeatMs() {
        return getAvg(heartbeatTimes);
    }

    public Integer getMinHeartbeatMs() {
        return heartbeatTimes.size() == 0 ? 0 : Collections.min(heartbeatTimes);
    }

    public Integer getMaxHeartbeatMs() {
        return heartbeatTimes.size() == 0 ? 0 : Collections.max(heartbeatTimes);
    }

    public void addHeartbeat(Integer heartbeatTime) {
        heartbeatTimes.add(heartbeatTime);
    }

    public void setEndTime(Date date) {
        maneuverEndTime = date;
    }

    public Long getManeuverDuration() {
        return (maneuverEndTime != null && maneuverStartTime != null) ?
                (maneuverEndTime.getTime() - maneuverStartTime.getTime()) / 1000 : null;
    }

    /**
     * Sums into a long and divides by the count with truncation, e.g. [10, 15] gives 25 / 2 = 12;
     * an empty list gives 0 rather than dividing by zero.
     */
    public static long getAvg(List<Integer> times) {
        long avg;

        if (times.size() == 0) {
            avg = 0;
        } else {
            long sum = 0;
            for (Integer i : times) {
                sum += i;
            }
            avg = sum / times.size();
        }

        return avg;
    }
}
