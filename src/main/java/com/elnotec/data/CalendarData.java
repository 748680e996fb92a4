/*
 * Holds device calendars and their events, keyed by calendar id, so they can be passed between
 * Android components as a Parcel and turned into a JSON document. Calendars must be added before
 * their events, since addEvent drops any event whose calendar id is unknown. Parceling writes a
 * calendar count and then each calendar with its events in a fixed field order that the Parcel
 * constructors read back in the same order. toJSON sorts calendars by id and each calendar's
 * events by start time, then event id.
 */
package com.elnotec.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarData implements Parcelable {
    private static final String TAG = "CalendarData";

    /**
     * Set only through setAccessDisabled; it isn't written to the parcel, so an instance rebuilt
     * from a Parcel reports false.
     */
    private boolean accessDisabled;
    private HashMap<Integer, Calendar> calendars;


    public CalendarData() {
        this.calendars = new HashMap<Integer, Calendar>();
        accessDisabled = false;
    }

    public void setAccessDisabled(boolean accessDisabled) {
        this.accessDisabled = accessDisabled;
    }

    public boolean isAccessDisabled() {
        return accessDisabled;
    }

    public void addCalendar(int id, String name, String color) {
        // Adding an id that already exists replaces that calendar, discarding the events it held.
        calendars.put(id, new Calendar(id, name, color));
    }


    @SuppressWarnings("UnusedDeclaration")
    public CalendarData(Parcel parcel) {
        this.calendars = new HashMap<Integer, Calendar>();
        // Reads the count written first by writeToParcel, then that many calendars; entries are
        // keyed by their own id, so the order in which the HashMap wrote them doesn't matter.
        int calendarCount = DataUtil.deparcelizeInt(parcel);
        for(int i = 0; i < calendarCount; i++) {
            Calendar c = new Calendar(parcel);
            calendars.put(c.id, c);
        }
    }

    public void addEvent(int calendarId, long eventId,
        String title, long dtstart, long dtend, boolean allDay,
        String location, String color, String organizer,
        int status, String description
    ) {
        // Events whose calendar id hasn't been added are logged and dropped, not kept for later.
        if(calendars.containsKey(calendarId)) {
            calendars.get(calendarId).addEvent(new CalendarEvent(eventId, title, dtstart, dtend, allDay, location, color, organizer, status, description));
        } else {
            Log.w("CalendarData", "throwing away event \"" + title + "\", couldn't find calendar with id: " + calendarId);
        }
    }



    public JSONObject toJSON() {
        JSONArray calendarJSON = new JSONArray();

        ArrayList<Calendar> calendarList = new ArrayList<Calendar>(calendars.values());
        // Sorting with Calendar.compareTo gives ascending id order, so the output order is fixed
        // even though HashMap iteration order is not.
        Collections.sort(calendarList);
        for(Calendar cal : calendarList) {
            calendarJSON.put(cal.toJSON());
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("calendars", calendarJSON);
        } catch (Exception e) {
            Log.e("CalendarData", "toJSON", e);
        }

        return obj;
    }


    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<CalendarData> CREATOR = new Parcelable.Creator<CalendarData>() {
        public CalendarData createFromParcel(Parcel in) {
            return new CalendarData(in);
        }

        public CalendarData[] newArray(int size) {
            return new CalendarData[size];
        }
    };

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the calendar count, then each calendar as written by Calendar.writeToParcel;
        // it must stay in step with the Parcel constructor.
        DataUtil.parcelizeGeneric(dest, calendars.size());
        for (Calendar c : calendars.values()) {
            c.writeToParcel(dest);
        }
    }


    /**
     * One calendar and its events; events are kept in insertion order and sorted only when JSON is
     * built, with eventsSorted recording whether that sort still holds.
     */
    private class Calendar implements Comparable<Calendar> {
        public int id;
        public String name;
        public String color;
        public ArrayList<CalendarEvent> events;
        private boolean eventsSorted;

        public Calendar(int id, String name, String color) {
            events = new ArrayList<CalendarEvent>();
            this.id = id;
            this.name = name;
            this.color = color;
            this.eventsSorted = false;
        }

        /**
         * Reads id, name, color, event count and events in the exact order writeToParcel writes
         * them; events come back in written order, so the sort flag starts cleared.
         */
        public Calendar(Parcel p) {
            events = new ArrayList<CalendarEvent>();

            id = DataUtil.deparcelizeInt(p);
            name = DataUtil.deparcelizeString(p);
            color = DataUtil.deparcelizeString(p);
            int eventCount = DataUtil.deparcelizeInt(p);
            for(int i = 0; i < eventCount; i++) {
                events.add(new CalendarEvent(p));
            }

            eventsSorted = false;
        }

        public int compareTo(Calendar other) {
            // Subtracting ids orders calendars ascending, e.g. id 3 against id 7 gives -4.
            return id - other.id;
        }

        public void addEvent(CalendarEvent event) {
            events.add(event);
            // A new event may break the order, so the next toJSON sorts again.
            eventsSorted = false;
        }

        public void writeToParcel(Parcel p) {
            DataUtil.parcelizeGeneric(p, id);
            DataUtil.parcelizeGeneric(p, name);
            DataUtil.parcelizeGeneric(p, color);
            DataUtil.parcelizeGeneric(p, events.size());
            for(CalendarEvent event : events) {
                event.writeToParcel(p);
            }
        }


        /**
         * Emits name, color and the sorted events, but not the id; if any put throws, it is logged
         * and the partly filled object is returned.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();

            try {
                json.put("name", name);
                json.put("color", color);

                if(!eventsSorted) {
                    Collections.sort(events);
                    eventsSorted = true;
                }

                JSONArray eventsArray = new JSONArray();
                for(CalendarEvent event : events) {
                    eventsArray.put(event.toJSON());
                }
                json.put("events", eventsArray);
            } catch (Exception e) {
                Log.e("Calendar", "toJSON", e);
            }

            return json;
        }
    }


    /**
     * One calendar event; status reaches JSON only through the cancelled flag, and eventId is used
     * only to order events and in the parcel.
     */
    private class CalendarEvent implements Comparable<CalendarEvent> {
        public long eventId;
        public String name;
        public long dtstart;
        public long dtend;
        public boolean allDay;
        public String location;
        public String color;
        public String organizer;
        public int status;
        public String description;

        public CalendarEvent(long eventId, String name, long dtstart, long dtend, boolean allDay, String location, String color, String organizer, int status, String description) {
            this.eventId = eventId;
            this.name = name;
            this.dtstart = dtstart;
            this.dtend = dtend;
            this.allDay = allDay;
            this.location = location;
            this.color = color;
            this.organizer = organizer;
            this.status = status;
            this.description = description;
        }

        @SuppressWarnings("UnusedDeclaration")
        public CalendarEvent(Parcel p) {
            name = DataUtil.deparcelizeString(p);
            dtstart = DataUtil.deparcelizeLong(p);
            dtend = DataUtil.deparcelizeLong(p);
            allDay = DataUtil.deparcelizeBool(p);
            location = DataUtil.deparcelizeString(p);
            color = DataUtil.deparcelizeString(p);
            organizer = DataUtil.deparcelizeString(p);
            status = DataUtil.deparcelizeInt(p);
            eventId = DataUtil.deparcelizeLong(p);
            description = DataUtil.deparcelizeString(p);
        }

        void writeToParcel(Parcel p) {
            DataUtil.parcelizeGeneric(p, name);
            DataUtil.parcelizeGeneric(p, dtstart);
            DataUtil.parcelizeGeneric(p, dtend);
            DataUtil.parcelizeGeneric(p, allDay);
            DataUtil.parcelizeGeneric(p, location);
            DataUtil.parcelizeGeneric(p, color);
            DataUtil.parcelizeGeneric(p, organizer);
            DataUtil.parcelizeGeneric(p, status);
            DataUtil.parcelizeGeneric(p, eventId);
            DataUtil.parcelizeGeneric(p, description);
        }


        public JSONObject toJSON() {
            JSONObject json = new JSONObject();

            // Always written as false; no field sets it.
            boolean tentative = false;
            // Only the provider's STATUS_CANCELED value counts as cancelled; every other status
            // gives false.
            boolean cancelled = (status == CalendarContract.Events.STATUS_CANCELED);

            try {
                json.put("name", name);
                json.put("start", dtstart);
                json.put("end", dtend);
                json.put("location", location);
                json.put("all_day", allDay);
                json.put("color", color);
                json.put("organizer", organizer);
                json.put("cancelled", cancelled);
                json.put("tentative", tentative);
                json.put("description", description);

            } catch (Exception e) {
                Log.e("CalendarEntry", "toJSON", e);
            }

            return json;
        }

        public int compareTo(CalendarEvent other) {
            // Orders by start time, then by event id when starts tie, e.g. two events starting at
            // 1000 with ids 5 and 2 put id 2 first.
            return dtstart == other.dtstart ? Long.compare(eventId, other.eventId) : Long.compare(dtstart, other.dtstart);
        }
    }
}
