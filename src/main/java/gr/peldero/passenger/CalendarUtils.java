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
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds the legs of bought trips to the device's calendar, one event per leg, when the user turned on
 * "add trip to calendar" (pref addTripToCalendar, ProfileSettings, which also asked for the permission).
 */
public class CalendarUtils {

    private static final String TRIP_TIME_ZONE = "Europe/Athens";

    private final Activity activity;
    private final ArrayList<TheCalendarEvent> events;

    public CalendarUtils(Activity activity, ArrayList<TheCalendarEvent> events) {
        this.activity = activity;
        this.events = events;
    }

    public void addTripToCalendar() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean("addTripToCalendar", false))
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            ContentResolver resolver = activity.getContentResolver();
            long calendarId = getCalendarId(resolver);
            if (calendarId < 0)
                return;
            for (TheCalendarEvent event : events) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, activity.getString(R.string.app_name) + " - " + getStationName(event.getDepStation()));
                values.put(CalendarContract.Events.EVENT_LOCATION, getStationName(event.getDepStation()));
                values.put(CalendarContract.Events.DTSTART, getMillis(event.getDepartureDate(), event.getDepartureTime()));
                values.put(CalendarContract.Events.DTEND, getMillis(event.getArrivalDate(), event.getArrivalTime()));
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TRIP_TIME_ZONE);
                resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the user's primary calendar, else the first visible one; -1 when there is none
    private long getCalendarId(ContentResolver resolver) {
        long calendarId = -1;
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY},
                CalendarContract.Calendars.VISIBLE + " = 1", null, null);
        if (cursor == null)
            return calendarId;
        while (cursor.moveToNext()) {
            if (calendarId < 0 || cursor.getInt(1) == 1)
                calendarId = cursor.getLong(0);
            if (cursor.getInt(1) == 1)
                break;
        }
        cursor.close();
        return calendarId;
    }

    private String getStationName(String station) {
        if (Locale.getDefault().getLanguage().equals("el"))
            return Utils.getFullStationName(activity, station);
        return Utils.getFullENName(activity, station);
    }

    // date yyyyMMdd and time HH.mm as the ticket legs keep them
    private static long getMillis(int date, double time) {
        int hours = (int) time;
        int minutes = (int) Math.round((time - hours) * 100);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TRIP_TIME_ZONE));
        calendar.clear();
        calendar.set(date / 10000, date / 100 % 100 - 1, date % 100, hours, minutes);
        return calendar.getTimeInMillis();
    }
}
