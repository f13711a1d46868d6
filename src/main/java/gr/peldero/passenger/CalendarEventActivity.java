package gr.peldero.passenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.appcompat.app.AppCompatActivity;

import gr.peldero.passenger.POJOS.TheCalendarEvent;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adds the trip the user chose on a ticket screen (ShowAccountTicket, ScannedTicketActivity) to the device
 * calendar, then closes. Reads the bundle extra "calendarEventsBundle": "theCalendarEvents"
 * (ArrayList<TheCalendarEvent>, the ticket's legs) and "currentItem" (the leg on screen); that one leg is
 * inserted through CalendarContract into the first visible writable calendar (primary first), from departure
 * to arrival in Greek time (Europe/Athens), titled with the departure station, with a reminder one hour before.
 * The caller has already been granted READ_CALENDAR and WRITE_CALENDAR.
 */
public class CalendarEventActivity extends AppCompatActivity {

    private static final String TIME_ZONE = "Europe/Athens";
    private static final int REMINDER_MINUTES = 60;
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMdd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("calendarEventsBundle");
        boolean added = false;
        if (bundle != null) {
            ArrayList<TheCalendarEvent> theCalendarEvents = bundle.getParcelableArrayList("theCalendarEvents");
            int currentItem = bundle.getInt("currentItem");
            if (theCalendarEvents != null && currentItem >= 0 && currentItem < theCalendarEvents.size()) {
                added = addEvent(theCalendarEvents.get(currentItem));
            }
        }
        Utils.showToast(this, getString(added ? R.string.trip_added_calendar : R.string.tickets_trip_not_added_calendar));
        finish();
    }

    private boolean addEvent(TheCalendarEvent event) {
        long calendarId = getCalendarId();
        if (calendarId == -1) {
            return false;
        }
        String station;
        if (Locale.getDefault().getLanguage().equals("el")) {
            station = Utils.getFullStationName(this, event.getDepStation());
        } else {
            station = Utils.getFullENName(this, event.getDepStation());
        }
        if (station == null) {
            station = event.getDepStation();
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, getString(R.string.tickets_calendar_event_title, station));
        values.put(CalendarContract.Events.EVENT_LOCATION, station);
        values.put(CalendarContract.Events.DTSTART, toMillis(event.getDepartureDate(), event.getDepartureTime()));
        values.put(CalendarContract.Events.DTEND, toMillis(event.getArrivalDate(), event.getArrivalTime()));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TIME_ZONE);
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (eventUri == null) {
            return false;
        }
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
        reminder.put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        return true;
    }

    // first visible calendar the user can add events to, the primary one first
    private long getCalendarId() {
        long id = -1;
        Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + "=1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null,
                CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    // date yyyyMMdd and time HH.mm (e.g. 7.3 is 07:30)
    private long toMillis(int date, double time) {
        int hours = (int) time;
        int minutes = (int) Math.round((time - hours) * 100);
        return dtf.parseLocalDate(String.valueOf(date))
                .toDateTime(new LocalTime(hours, minutes), DateTimeZone.forID(TIME_ZONE))
                .getMillis();
    }
}
