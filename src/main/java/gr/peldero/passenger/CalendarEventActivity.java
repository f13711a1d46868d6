package gr.peldero.passenger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gr.peldero.passenger.POJOS.TheCalendarEvent;

import java.util.ArrayList;

/**
 * Adds the trip the user chose on a ticket screen (ShowAccountTicket, ScannedTicketActivity) to the device
 * calendar, then closes. Reads the bundle extra "calendarEventsBundle": "theCalendarEvents"
 * (ArrayList<TheCalendarEvent>, the ticket's legs) and "currentItem" (the leg on screen); that one leg is
 * inserted with CalendarUtils. The caller has already been granted READ_CALENDAR and WRITE_CALENDAR.
 */
public class CalendarEventActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("calendarEventsBundle");
        boolean added = false;
        if (bundle != null) {
            ArrayList<TheCalendarEvent> theCalendarEvents = bundle.getParcelableArrayList("theCalendarEvents");
            int currentItem = bundle.getInt("currentItem");
            // currentItem is 0 when absent. A missing list or an out-of-range index shows the "not
            // added" toast instead of throwing.
            if (theCalendarEvents != null && currentItem >= 0 && currentItem < theCalendarEvents.size()) {
                // Unlike addTripToCalendar, this does not check the preference or the permissions.
                // addEvent catches its own failures and returns false.
                added = new CalendarUtils(this, theCalendarEvents).addEvent(theCalendarEvents.get(currentItem));
            }
        }
        Utils.showToast(this, getString(added ? R.string.trip_added_calendar : R.string.tickets_trip_not_added_calendar));
        finish();
    }
}
