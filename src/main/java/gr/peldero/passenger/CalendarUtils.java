/*
 * Turns ticket legs into device calendar events through the CalendarContract provider.
 * addTripToCalendar is the batch path: it checks the addTripToCalendar preference and both
 * calendar permissions, then calls addEvent for each leg in the list given to the constructor.
 * addEvent can also be called alone for one leg. It picks a target calendar with getCalendarId and
 * converts each leg's numeric date and time with getMillis, reading both in the fixed trip time
 * zone.
 */
package gr.peldero.passenger;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import gr.peldero.passenger.POJOS.TheCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adds the legs of bought trips to the device's calendar, one event per leg, when the user turned on
 * "add trip to calendar" (pref addTripToCalendar, ProfileSettings, which also asked for the permission).
 */
public class CalendarUtils {

    /**
     * Both getMillis and the event's EVENT_TIMEZONE use this zone, so a leg's times mean the same
     * instant whatever zone the device is set to.
     */
    private static final String TRIP_TIME_ZONE = "Europe/Athens";

    private final Activity activity;
    private final ArrayList<TheCalendarEvent> events;

    public CalendarUtils(Activity activity, ArrayList<TheCalendarEvent> events) {
        this.activity = activity;
        this.events = events;
    }

    /**
     * Does nothing when the preference is off or either permission is missing. The per-leg results
     * of addEvent are ignored, so one failed leg does not stop the rest.
     */
    public void addTripToCalendar() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean("addTripToCalendar", false))
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        for (TheCalendarEvent event : events)
            addEvent(event);
    }

    // inserts one leg into the first visible calendar the user can add events to, the primary one first
    public boolean addEvent(TheCalendarEvent event) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            // A negative id means no visible writable calendar was found, and no event is
            // inserted.
            long calendarId = getCalendarId(resolver);
            if (calendarId < 0)
                return false;
            String station = Utils.getStationName(activity, event.getDepStation(), event.getDepStation());
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, activity.getString(R.string.tickets_calendar_event_title, station));
            values.put(CalendarContract.Events.EVENT_LOCATION, station);
            values.put(CalendarContract.Events.DTSTART, getMillis(event.getDepartureDate(), event.getDepartureTime()));
            values.put(CalendarContract.Events.DTEND, getMillis(event.getArrivalDate(), event.getArrivalTime()));
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TRIP_TIME_ZONE);
            // The provider returns the new event's Uri, or null when the insert fails; null
            // becomes false.
            return resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private long getCalendarId(ContentResolver resolver) {
        long calendarId = -1;
        // Selects calendars that are visible and allow at least contributor access, so they can
        // take new events. Primary calendars are ordered first, so the first row is the preferred
        // one.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + "=1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null,
                CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (cursor == null)
            return calendarId;
        // An empty result leaves the id at -1.
        if (cursor.moveToFirst())
            calendarId = cursor.getLong(0);
        cursor.close();
        return calendarId;
    }

    // date yyyyMMdd and time HH.mm as the ticket legs keep them
    private static long getMillis(int date, double time) {
        int hours = (int) time;
        // The decimal part holds minutes, not a fraction of an hour. For 0.58, hours is 0 and 0.58
        // * 100 is 57.99999999999999, which rounds to 58, giving 00:58; truncating would give 57.
        int minutes = (int) Math.round((time - hours) * 100);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TRIP_TIME_ZONE));
        // clear() zeroes the seconds and milliseconds, so the instant falls exactly on the minute.
        calendar.clear();
        // The yyyyMMdd int is split arithmetically: / 10000 is the year, / 100 % 100 is the month
        // minus one because Calendar months start at 0, and % 100 is the day.
        calendar.set(date / 10000, date / 100 % 100 - 1, date % 100, hours, minutes);
        return calendar.getTimeInMillis();
    }
}
