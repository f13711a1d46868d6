/*
 * Shows the user's tickets in three tabs (active, expired, cancelled), each rendered by a
 * TicketsFR fragment swapped into one container. The ticket lists are cached in static fields on
 * Utils. onCreate empties these caches, then seeds the active list from the intent. The other tabs
 * are fetched from the server the first time they are selected and parsed into MyTickets objects.
 * Selecting a tab replaces the fragment, and unselecting removes it; a rate-the-app prompt may
 * also appear on entry.
 */
package gr.peldero.passenger.Account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.Offers;
import gr.peldero.passenger.POJOS.MyTickets;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMyTickets extends AppCompatActivity {

    /**
     * Parses server dates in day/month/year form; dtf below prints them as abbreviated weekday,
     * day and abbreviated month in the device locale.
     */
    private DateTimeFormatter dtf2 = DateTimeFormat.forPattern("dd/MM/yyyy");
    /**
     * Parses boarding times for getIsUsable.
     */
    private DateTimeFormatter dtf3 = DateTimeFormat.forPattern("HH:mm");
    private DateTimeFormatter dtf = DateTimeFormat.forPattern("EE dd MMM");
    private TabLayout tabs;
    DatabaseNew db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_my_tickets);
        db = new DatabaseNew(this);

        tabs = findViewById(R.id.ticket_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = toolbar.findViewById(R.id.toolbar_title);

        tv.setText(R.string.my_tickets);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //asking user to rate after 10 purchases
        if (MainActivity.user != null && db.getTicketsNumber() >= MainActivity.MIN_NUM_TICKETS_FOR_RATE && !Offers.hasUserRateApp(this)) {
            if (Offers.hasEnoughLoginsForRate(this) && Offers.shouldIShowRatePrompt(this)) {
                Offers.showRateDialog(this);
            }
        }

        setTabs();

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Positions map to cache and server filter: 0 uses activeTickets and "active", 1
                // uses inactiveTickets and "expired", 2 uses cancelledTickets and "cancelled". A
                // non-null cache is shown without a request; a null one triggers a fetch that
                // fills it.
                switch (tab.getPosition()) {
                    case 0:
                        if (Utils.activeTickets != null) {
                            changeTab(0, Utils.activeTickets, true);
                        } else {
                            fetchTickets(0, "active");
                        }
                        break;
                    case 1:
                        if (Utils.inactiveTickets != null) {
                            changeTab(1, Utils.inactiveTickets, true);
                        } else {
                            fetchTickets(1, "expired");
                        }
                        break;
                    case 2:
                        if (Utils.cancelledTickets != null) {
                            changeTab(2, Utils.cancelledTickets, true);
                        } else {
                            fetchTickets(2, "cancelled");
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Removes the fragment of the tab being left, with the exit animation, before the
                // newly selected tab fills the container.
                FragmentManager fm = getSupportFragmentManager();
                TicketsFR current_tickets = (TicketsFR) fm.findFragmentById(R.id.tab_content);
                if (current_tickets != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit);
                    ft.remove(current_tickets);
                    ft.commit();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Must run before activeTickets is seeded, or it would wipe the list just set. It also
        // drops caches left from an earlier visit, so the other tabs fetch again.
        clearTickets();

        //first tab is always active tickets
        // a copy: clearTickets() must not empty the intent's own list, which a recreated screen reads again
        Utils.activeTickets = new ArrayList<>(getIntent().<MyTickets>getParcelableArrayListExtra("the_tickets"));
        // The container is empty on first display, so only an enter animation is used.
        changeTab(0, Utils.activeTickets, false);
    }

    //go one step back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each cache is emptied and set to null; null is the state that makes onTabSelected fetch
     * again.
     */
    private void clearTickets() {
        if (Utils.activeTickets != null) {
            Utils.activeTickets.clear();
            Utils.activeTickets = null;
        }

        if (Utils.inactiveTickets != null) {
            Utils.inactiveTickets.clear();
            Utils.inactiveTickets = null;
        }

        if (Utils.cancelledTickets != null) {
            Utils.cancelledTickets.clear();
            Utils.cancelledTickets = null;
        }
    }

    private void setTabs() {
        // Needs the layout to define at least three tabs, since getTabAt returns null for a
        // missing position and the setCustomView call would then throw.
        TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_ticket, null);
        tv.setText(getResources().getString(R.string.active));
        tabs.getTabAt(0).setCustomView(tv);
        TextView tv1 = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_ticket, null);
        tv1.setText(getResources().getString(R.string.inactive));
        tabs.getTabAt(1).setCustomView(tv1);
        TextView tv2 = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_ticket, null);
        tv2.setText(getResources().getString(R.string.canceled_cap));
        tabs.getTabAt(2).setCustomView(tv2);
    }

    private void fetchTickets(final int tab_position, String status) {
        // Without connectivity, the method returns before any request is made, and the tab's cache
        // stays null.
        if (!Utils.checkInternetConnectivity(this,
                getString(R.string.failed_connect),
                getString(R.string.no_network_connection))) {
            return;
        }

        GET u_get = new GET(ShowMyTickets.this, 0, R.style.spots_dialog, getString(R.string.spots_get_tickets), true, true);
        u_get.gListener = (type, response) -> {
            //check if session is expired
            if (Utils.updateSessionStatus(response)) {
                changeTab(tab_position, null, true);
            } else {
                switch (tab_position) {
                    case 0:
                        Utils.activeTickets = parseTheTickets(response);
                        changeTab(tab_position, Utils.activeTickets, true);
                        break;
                    case 1:
                        Utils.inactiveTickets = parseTheTickets(response);
                        changeTab(tab_position, Utils.inactiveTickets, true);
                        break;
                    case 2:
                        Utils.cancelledTickets = parseTheTickets(response);
                        changeTab(tab_position, Utils.cancelledTickets, true);
                        break;
                }
            }
        };

        // The filter value is the status string chosen in onTabSelected.
        u_get.execute(MainActivity.MAIN_URL + "&c=b.customers.new&op=list_purchases&getAllChanels=1&getMemberPurchases=1&filter=" + status);
    }

    /**
     * Always builds a fresh fragment that receives the list and tab position through its
     * arguments. commit throws IllegalStateException once the activity has saved its state; that
     * case shows an informative message instead.
     */
    private void changeTab(int position, ArrayList<MyTickets> theTickets, boolean animation) {
        try {
            TicketsFR ticketsFR = new TicketsFR();
            Bundle b = new Bundle();
            b.putParcelableArrayList("tickets", theTickets);
            b.putInt("position", position);
            ticketsFR.setArguments(b);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (animation) {
                ft.setCustomAnimations(R.anim.enter, R.anim.exit);
            } else {
                ft.setCustomAnimations(R.anim.enter, 0);
            }
            ft.replace(R.id.tab_content, ticketsFR);
            ft.commit();
        } catch (IllegalStateException e) {
            Utils.showInformativeMessage(this,
                    R.string.show_my_tickets_error_header,
                    R.string.show_my_tickets_error_message);
        }
    }

    /**
     * Reads data.etickets and builds one MyTickets per entry. A missing key or bad date stops the
     * loop, and the tickets parsed so far are returned; the result may be empty but is never null.
     */
    private ArrayList<MyTickets> parseTheTickets(String response) {
        ArrayList<MyTickets> ticketsObjects = new ArrayList<>();
        try {
            JSONObject returned_object = new JSONObject(response);
            JSONObject data = returned_object.getJSONObject("data");
            JSONArray array = data.getJSONArray("etickets");

            for (int i = 0; i < array.length(); i++) {

                String id = array.getJSONObject(i).getString("id");
                String serial = array.getJSONObject(i).getString("serial");
                String serial_pretty = array.getJSONObject(i).getString("code");
                String kostos = array.getJSONObject(i).getString("kostos");
                String treno = array.getJSONObject(i).getString("treno");
                String dbrd_string = array.getJSONObject(i).getString("dbrd");
                // The server's day/month/year date is reformatted for display through dtf.
                String date = dtf.print(dtf2.parseLocalDate(dbrd_string));
                String apo = array.getJSONObject(i).getString("apo");
                String ews = array.getJSONObject(i).getString("ews");

                String onoma = array.getJSONObject(i).getString("onoma");

                double tapo = array.getJSONObject(i).getDouble("tapo");
                double tews = array.getJSONObject(i).getDouble("tews");

                int status = array.getJSONObject(i).getInt("status");

                String points = array.getJSONObject(i).getString("points");

                int returnTicket = 0;
                String skelos = array.getJSONObject(i).getString("skelos");
                // A "skelos" value of "rtn" marks the ticket as a return leg (1); any other value
                // gives 0.
                if (skelos.equals("rtn"))
                    returnTicket = 1;

                String chanel;
                // A JSON null channel becomes an empty string.
                if (array.getJSONObject(i).isNull("chanel"))
                    chanel = "";
                else
                    chanel = array.getJSONObject(i).getString("chanel");


                String fromStation, toStation;
                // Station codes are turned into full Greek names for the Greek locale and English
                // names otherwise.
                String lang = Locale.getDefault().getLanguage();
                if (lang.equals("el")) {
                    fromStation = Utils.getFullStationName(this, apo);
                    toStation = Utils.getFullStationName(this, ews);
                } else {
                    fromStation = Utils.getFullENName(this, apo);
                    toStation = Utils.getFullENName(this, ews);
                }

                MyTickets myTickets = new MyTickets(id, serial, serial_pretty, treno, date, fromStation, toStation, onoma, status, kostos, points, returnTicket, tapo, tews, chanel);
                ticketsObjects.add(myTickets);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ticketsObjects;
    }

    //checking if ticket is usable
    //0 -> no because time has expired
    //1 -> yes
    private int getIsUsable(String dbrd_string, String board_time) {
        // Compares the ticket date with today. Before today gives 0 and after today gives 1. On
        // the same day, it gives 1 only if the boarding time, normalised by Utils.getFormattedTime
        // and parsed as HH:mm, is still later than now.
        LocalDate dbrd_date = dtf2.parseLocalDate(dbrd_string);
        LocalTime board_time_local = new LocalTime(dtf3.parseLocalTime(Utils.getFormattedTime(board_time)));

        if (dbrd_date.isBefore(LocalDate.now())) {
            //ticket date has expired, NOT usable
            return 0;
        } else if (dbrd_date.isAfter(LocalDate.now())) {
            //ticket date is after today, usable
            return 1;
        } else {
            //dbrd date is today
            //does time has expired?
            if (board_time_local.isAfter(LocalTime.now())) {
                //it's not expired, usable
                return 1;
            } else {
                //it's time has expired, NOT usable
                return 0;
            }
        }
    }

}
