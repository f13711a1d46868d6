/*
 * Runs the one-way trip search and shows its results. onCreate reads the node IDs and station
 * codes from the default preferences, starts ATDromologia with this activity as its listener, and
 * fills the toolbar with the date and full station names. getDromologia later receives the list
 * and binds it to the static RecyclerView through TripsAdapterReturn. availableTrips stays null
 * until a non-empty result arrives, and onResume rebinds it only after that.
 */
package gr.peldero.passenger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.TripsAdapterReturn;
import gr.peldero.passenger.Asyncs.ATDromologia;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One-way trip list: searches the trips for the stations BookingsFR saved in the prefs and the
 * date of extra "from" (yyyy-MM-dd); a selected trip goes straight to TicketDetails.
 */
public class ShowAvailableTrips extends AppCompatActivity implements ATDromologia.DromologiaListener {
    SharedPreferences prefs;
    String fromDate;
    String pros;
    String apo;

    int pros_ID;
    int apo_ID;
    DatabaseNew db_new;
    TextView no_trips_tv;
    /**
     * Public and static, so it points at the list of whichever instance ran onCreate last.
     */
    public static RecyclerView rv;

    //Toolbar stuff
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView the_date;
    TextView the_trip;

    /**
     * dtf1 must match the format of the "from" extra, or parseLocalDate throws in
     * setUpToolbarInfo. dtf2 prints the date in the default locale.
     */
    private DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyy-MM-dd");
    private DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE, dd MMMM yyyy");

    public static int selected_position = -1;

    ArrayList<TheAvailableTrips2> availableTrips;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_available_trips_return);

        //Toolbar set up
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.depart);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        db_new = new DatabaseNew(this);

        no_trips_tv = findViewById(R.id.no_trips);

        fromDate = getIntent().getStringExtra("from");

        // The saved prefs win and the database lookups only supply defaults. Java evaluates the
        // arguments first, so those lookups still run on every call.
        apo_ID = prefs.getInt("selectedDepNodeID", db_new.getNodeID("ΑΘΗΝ"));
        pros_ID = prefs.getInt("selectedDestNodeID", db_new.getNodeID("ΘΕΣΣ"));

        // The fallback station is derived from the ID resolved just above, so the ID lines must
        // run first.
        apo = prefs.getString("selectedFromStationShort", db_new.getStation(apo_ID));
        pros = prefs.getString("selectedToStationShort", db_new.getStation(pros_ID));

        rv = (RecyclerView) findViewById(R.id.recycler_trips);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        rv.setLayoutManager(mLayoutManager);
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(true);


        //One way: the return date is not used, the departure date fills its place
        ATDromologia attd = new ATDromologia(this, 1);
        attd.dromologiaListener = this;
        // The search runs asynchronously and its results arrive later in getDromologia, so
        // onCreate ends with an empty list on screen.
        attd.execute(new String[]{MainActivity.MAIN_URL, apo, pros, fromDate, fromDate});

        // A missing or malformed date, or a failed name lookup, only leaves the toolbar info
        // unset. The search has already started.
        try {
            setUpToolbarInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpToolbarInfo() {
        /*Toolbar Stuff*/
        //show date
        the_date = findViewById(R.id.the_date);
        // Reparses the numeric yyyy-MM-dd extra and prints it as weekday, day, month name and
        // year.
        the_date.setText(dtf2.print(dtf1.parseLocalDate(fromDate)));

        //the trip with full station names
        String language = "label_".concat(Locale.getDefault().getLanguage().equals("el") ? "el" : "en");

        String apo_full_name = db_new.getStationFullName(apo_ID, language);
        String pros_full_name = db_new.getStationFullName(pros_ID, language);

        the_trip = findViewById(R.id.the_trip);
        the_trip.setText(apo_full_name.concat(" ").concat("➠").concat(" ").concat(pros_full_name));
    }


    @Override
    protected void onResume() {
        super.onResume();
        //TripsAdapterReturn.trips is static and shared: bind this screen's list again
        if (availableTrips != null) {
            TripsAdapterReturn adapter_trips = new TripsAdapterReturn(this, availableTrips, 0, false);
            rv.setAdapter(adapter_trips);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like Back.
            ShowAvailableTrips.this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getDromologia(ArrayList<TheAvailableTrips2> callBackList) {

        // An empty list, or a first trip with no legs, counts as no trips. In that case the
        // message is shown and availableTrips is not updated.
        if ((callBackList.size() == 0)
                || (callBackList.get(0).getTripLegs().size() == 0)) {
            no_trips_tv.setVisibility(View.VISIBLE);
        } else {
            availableTrips = callBackList;
            // The list is kept in availableTrips so onResume can bind it again after another
            // screen has used the shared adapter data.
            TripsAdapterReturn adapter_trips = new TripsAdapterReturn(this, availableTrips, 0, apo, pros);
            rv.setAdapter(adapter_trips);
        }
    }
}
