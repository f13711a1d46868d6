/*
 * Shows one page per scanned ticket from the intent, with tabs titled by departure station and a
 * settings icon that opens a popup with calendar and print actions. At creation the tickets that
 * have an arrival date and are not expired are copied into theCalendarTickets, and the icon is
 * hidden when none qualify. As pages change, the pager adapter shows or hides the icon by the
 * front ticket's expiry and records that page's layout for printing. The calendar action asks for
 * calendar permissions if needed. Once they are held, it opens CalendarEventActivity with the
 * converted events and the shown ticket's index among them.
 */
package gr.peldero.passenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gr.peldero.passenger.Adapters.PrintTicketAdapter;
import gr.peldero.passenger.Fragments.ScannedTicketFragment;
import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.ThePrintedPassbook;
import gr.peldero.passenger.POJOS.TheTickets;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScannedTicketActivity extends AppCompatActivity
{

    // Views
    private ViewPager scannedTicketViewpager;
    /**
     * Layout of the page currently in front, updated in setPrimaryItem and handed to the print
     * adapter.
     */
    private RelativeLayout scannedTicketDisplayLayout;
    private ImageView scannedTicketSettings;
    // Other
    private ArrayList<TheTickets> theTickets;
    /**
     * Assigned only by isArrivalDateNull when at least one ticket qualifies, so it stays null
     * otherwise.
     */
    private ArrayList<TheTickets> theCalendarTickets;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_ticket);
        // Initialize Views
        scannedTicketViewpager = findViewById(R.id.scanned_ticket_viewpager);
        TabLayout scannedTicketTabs = findViewById(R.id.scanned_ticket_tabs);
        Toolbar scannedTicketToolbar = findViewById(R.id.scanned_ticket_toolbar);
        scannedTicketSettings = findViewById(R.id.scanned_ticket_settings);
        // Set up Toolbar
        setTitle("");
        setSupportActionBar(scannedTicketToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Get ArrayList
        theTickets = getIntent().getParcelableArrayListExtra("theTickets");
        // Popup Listener
        boolean popupEnabled = !isArrivalDateNull(theTickets);
        scannedTicketSettings.setVisibility(popupEnabled ? View.VISIBLE : View.GONE);
        scannedTicketSettings.setOnClickListener(v -> showPopup());
        // Set up TabLayoput
        PagerAdapter scannedTicketPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        scannedTicketViewpager.setAdapter(scannedTicketPagerAdapter);
        scannedTicketViewpager.setCurrentItem(0);
        scannedTicketTabs.setupWithViewPager(scannedTicketViewpager);

        // Up to three tabs use fixed width; four or more tabs scroll.
        if (theTickets.size() < 4)
        {
            scannedTicketTabs.setTabMode(TabLayout.MODE_FIXED);
        }
        else
        {
            scannedTicketTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the calendar request code triggers the event, and only when the first result is
        // granted; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == Utils.PERMISSION_READ_WRITE_CALENDAR)
        {
            addTripToCalendar();
        }
    }

    // Pager Adapter
    private class PagerAdapter extends FragmentPagerAdapter
    {

        PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position)
        {
            // Each page gets a new fragment built from the ticket at the same index.
            return ScannedTicketFragment.newInstance(theTickets.get(position));
        }

        @Override
        public int getCount()
        {
            return theTickets.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String pageTitle;

            // The tab title is the departure station's full name, in Greek or English depending on
            // the device language.
            if (Locale.getDefault().getLanguage().equals("el"))
            {
                pageTitle = Utils.getFullStationName(ScannedTicketActivity.this, theTickets.get(position).getDepStation());
            }
            else
                {
                    pageTitle = Utils.getFullENName(ScannedTicketActivity.this, theTickets.get(position).getDepStation());
                }

            return pageTitle;
        }

        /**
         * Runs for the page in front. The settings icon follows that ticket's expiry, and the
         * fragment's layout is kept so printing captures the visible page.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            super.setPrimaryItem(container, position, object);
            scannedTicketSettings.setVisibility(isExpired(theTickets.get(position)) ? View.GONE : View.VISIBLE);
            scannedTicketDisplayLayout = ((ScannedTicketFragment) object).getScannedTicketDisplayLayout();
        }
    }

    /**
     * Returns true when no ticket has both an arrival date and an unexpired travel date. Otherwise
     * it copies the qualifying tickets into the field and returns false. Example: of three
     * tickets, one expired and one lacking an arrival date, a single calendar ticket remains and
     * the result is false.
     */
    private boolean isArrivalDateNull(ArrayList<TheTickets> theTickets)
    {
        // This local list shadows the field, and the field is replaced only when the list is
        // non-empty.
        ArrayList<TheTickets> theCalendarTickets = new ArrayList<>();

        for (TheTickets ticket : theTickets)
        {
            if (ticket.getArriveDate() != null && !isExpired(ticket))
            {
                theCalendarTickets.add(ticket);
            }
        }

        if (theCalendarTickets.size() > 0)
        {
            this.theCalendarTickets = new ArrayList<>();
            this.theCalendarTickets.addAll(theCalendarTickets);
            return false;
        }

        return true;
    }

    /**
     * Compares the travel date with today: a ticket dated today is not expired, while one dated
     * yesterday is.
     */
    private boolean isExpired(TheTickets theTicket)
    {
        LocalDate travelDate;
        // Departure dates are compact yyyyMMdd strings; any other shape makes parsing throw.
        DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");

        // For the four listed train codes, a ticket stays valid one day longer, so yesterday's
        // departure still counts as current.
        if (theTicket.getTrain().equals("600") || theTicket.getTrain().equals("601") || theTicket.getTrain().equals("600\u0391") || theTicket.getTrain().equals("601\u0391"))
        {
            travelDate = dtf1.parseLocalDate(theTicket.getDepartDate()).plusDays(1);
        }
        else
        {
            travelDate = dtf1.parseLocalDate(theTicket.getDepartDate());
        }
        return travelDate.isBefore(LocalDate.now());
    }

// ------------------------------------ Popup ----------------------------------------------------
    private void showPopup()
    {
        // Open popup window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup, null);
        // The last argument makes the popup focusable, and with outside touch enabled a tap
        // outside dismisses it; it spans the full width under the icon.
        final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(scannedTicketSettings);

        // Initialize views
        ImageView passbookImage = layout.findViewById(R.id.passbook_im);
        TextView passbookLabel = layout.findViewById(R.id.passbook);
        ImageView saveImage = layout.findViewById(R.id.save_im);
        TextView saveLabel = layout.findViewById(R.id.save_lbl);
        ImageView dividerPassbook = layout.findViewById(R.id.imageView66);
        ImageView dividerCalendar = layout.findViewById(R.id.divider_calendar);

        // Hide Passbook and Save options
        passbookImage.setVisibility(View.GONE);
        passbookLabel.setVisibility(View.GONE);
        saveImage.setVisibility(View.GONE);
        saveLabel.setVisibility(View.GONE);
        dividerPassbook.setVisibility(View.GONE);
        dividerCalendar.setVisibility(View.GONE);

        // Calendar Option
        ImageView calendarImage = layout.findViewById(R.id.calendar_icon);
        TextView calendarLabel = layout.findViewById(R.id.calendar_label);

        // Icon and label run the same action. The popup closes right away, even while a permission
        // dialog is pending.
        calendarImage.setOnClickListener(v ->
        {
            // Add the trip to the calendar and close the popup
            onRemindMe(v);
            popupWindow.dismiss();
        });

        calendarLabel.setOnClickListener(v ->
        {
            // Add the trip to the calendar and close the popup
            onRemindMe(v);
            popupWindow.dismiss();
        });

        // Print Option
        ImageView printImage = layout.findViewById(R.id.print_icon);
        TextView printLabel = layout.findViewById(R.id.print_label);

        printImage.setOnClickListener(v ->
        {
            // Print the currently shown ticket
            TheTickets theTicket = theTickets.get(scannedTicketViewpager.getCurrentItem());
            ArrayList<ThePrintedPassbook> thePrintedPassbooks = new ArrayList<>();
            thePrintedPassbooks.add(new ThePrintedPassbook(Integer.valueOf(theTicket.getDepartDate()), String.valueOf(theTicket.getWebTicketID()), theTicket.getTrain()));
            // scannedTicketDisplayLayout comes from the latest setPrimaryItem call, so it matches
            // the visible page.
            new PrintTicketAdapter(ScannedTicketActivity.this, thePrintedPassbooks, scannedTicketDisplayLayout).printTicket();
        });

        printLabel.setOnClickListener(v ->
        {
            // Print the currently shown ticket
            TheTickets theTicket = theTickets.get(scannedTicketViewpager.getCurrentItem());
            ArrayList<ThePrintedPassbook> thePrintedPassbooks = new ArrayList<>();
            thePrintedPassbooks.add(new ThePrintedPassbook(Integer.valueOf(theTicket.getDepartDate()), String.valueOf(theTicket.getWebTicketID()), theTicket.getTrain()));
            new PrintTicketAdapter(ScannedTicketActivity.this, thePrintedPassbooks, scannedTicketDisplayLayout).printTicket();
        });
    }


// ---------------------------------- Add to Calendar --------------------------------------------

    private void onRemindMe(@NonNull View view)
    {
        // Both read and write calendar permission are required. If either is missing, both are
        // requested and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
        {
            addTripToCalendar();
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, Utils.PERMISSION_READ_WRITE_CALENDAR);
        }
    }

    private void addTripToCalendar()
    {
        Intent intent = new Intent(getApplicationContext(), CalendarEventActivity.class);
        // If CalendarEventActivity is already in the task, the activities above it are closed
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        // theCalendarTickets holds the same objects as theTickets, so the conversion rewrites the
        // times of the tickets shown here too.
        bundle.putParcelableArrayList("theCalendarEvents", convertToCalendarEvent(theCalendarTickets));
        // the shown leg's place among the calendar legs, which leave out the expired ones
        bundle.putInt("currentItem", theCalendarTickets.indexOf(theTickets.get(scannedTicketViewpager.getCurrentItem())));
        intent.putExtra("calendarEventsBundle", bundle);
        startActivity(intent);
    }

    /**
     * Each ticket becomes an event from its compact dates, its departure station and its times as
     * decimal numbers. The tickets' own time fields are overwritten with the converted text, and a
     * repeat call leaves them unchanged because they no longer contain a colon.
     */
    private ArrayList<TheCalendarEvent> convertToCalendarEvent(ArrayList<TheTickets> theTickets)
    {
        ArrayList<TheCalendarEvent> theCalendarEvents = new ArrayList<>();

        for (TheTickets ticket : theTickets)
        {
            ticket.setDepTime(formatTime(ticket.getDepTime()));
            ticket.setArrTime(formatTime(ticket.getArrTime()));
            // Dates must parse as integers and converted times as doubles, or a
            // NumberFormatException is thrown.
            theCalendarEvents.add(new TheCalendarEvent(Integer.valueOf(ticket.getDepartDate()),
                                                    Integer.valueOf(ticket.getArriveDate()),
                                                    ticket.getDepStation(),
                                                    Double.valueOf(ticket.getDepTime()),
                                                    Double.valueOf(ticket.getArrTime())));
        }
        return theCalendarEvents;
    }

    /**
     * Turns hour:minute text into a decimal-looking string, so "09:30" becomes "9.30" and "14:05"
     * becomes "14.05". Text without a colon is returned as is. Only one leading zero is dropped,
     * so "00:15" becomes "0.15".
     */
    private String formatTime(String dateTime)
    {
        String time = dateTime;
        if (time.contains(":"))
        {
            time = time.replace(":", ".");

            if (time.startsWith("0"))
            {
                time = time.substring(1);
            }
        }
        return time;
    }
}
