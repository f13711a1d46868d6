/*
 * Displays the return-direction trips handed over in the intent and, once the user picks one,
 * sends the chosen return legs together with the outbound legs to the ticket details screen.
 * onCreate reads the trip lists and the saved station choices. It then either shows the empty
 * message or attaches an adapter after a short delay, and the header shows the route reversed with
 * a formatted date. Selection is shared through static fields: onClick reads the static index and
 * looks the trip up in the adapter's static trips list. A return is accepted only when its first
 * leg departs strictly after the last outbound leg arrives.
 */
package gr.peldero.passenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.TripsAdapterReturn;
import gr.peldero.passenger.POJOS.TheAvailableTrips2;
import gr.peldero.passenger.POJOS.TheTripLegs;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReturnTripsReturn extends AppCompatActivity implements View.OnClickListener
{

    Toolbar toolbar;
    TextView toolbarTitle,no_trips_tv, the_date,the_trip;
    SharedPreferences prefs;
    String returnDate;
    private String apo, pros;
    int apo_ID, pros_ID;
    /**
     * Index of the chosen return trip in the adapter's list; -1 means none. Being static, it is
     * not reset when a new instance of this screen is created.
     */
    public static int selected_position_return_return = -1;
    public static RecyclerView rv;
    DatabaseNew db_new;
    ArrayList<TheAvailableTrips2> returnArray;
    /**
     * Outbound legs from the intent; static, and read in onClick, where its last element gives the
     * outbound arrival time.
     */
    public static ArrayList<TheTripLegs> tripLegsesGO;
    /**
     * Parses a date string joined directly to a time string, as built in onClick; the joined text
     * must fit this pattern as a whole or parsing throws.
     */
    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMddHH:ss");
    /**
     * dtf1 reads compact yyyyMMdd dates and dtf2 renders them for the header as weekday, day, full
     * month name and year.
     */
    private DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");
    private DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE, dd MMMM yyyy");
    /**
     * Passed through to the adapter; defaults to true when the intent lacks the extra.
     */
    boolean doesSupportReservation;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_available_trips_return);

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.return_);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // returnArray is used below without a null check, so the caller must always supply the
        // "trip" extra.
        returnArray = getIntent().getParcelableArrayListExtra("trip");
        tripLegsesGO = getIntent().getParcelableArrayListExtra("trip_go");
        doesSupportReservation = getIntent().getBooleanExtra("doesSupportReservation",true);
        no_trips_tv = findViewById(R.id.no_trips);

        rv = findViewById(R.id.recycler_trips);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(mLayoutManager);
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        db_new = new DatabaseNew(this);
        // Saved station choices fall back to fixed database lookups. Java evaluates the default
        // arguments first, so the database is queried even when a saved value exists.
        apo_ID = prefs.getInt("selectedDepNodeID", db_new.getNodeID("\u0391\u0398\u0397\u039D"));
        pros_ID = prefs.getInt("selectedDestNodeID", db_new.getNodeID("\u0398\u0395\u03A3\u03A3"));
        apo = prefs.getString("selectedFromStationShort", db_new.getStation(apo_ID));
        pros = prefs.getString("selectedToStationShort", db_new.getStation(pros_ID));
        // May be null; the header uses it only when there are no trips.
        returnDate = prefs.getString("returnDate", null);

        // An empty list leaves the recycler without an adapter and shows the message instead.
        if (returnArray.size() == 0)
        {
            no_trips_tv.setVisibility(View.VISIBLE);
        } else {
            loadTrips();
        }

        // Any exception while filling the header is printed and ignored, so the screen still opens
        // without that text.
        try{
            setUpToolbarInfo();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setUpToolbarInfo()
    {
        String apo_name, pros_name, date;

        // Trip TextView (return direction: destination to origin)
        String lang = Locale.getDefault().getLanguage();
        // A Greek device language gets the Greek full names; any other language gets the English
        // ones.
        if (lang.equals("el")) {
            pros_name = Utils.getFullStationName(this, pros);
            apo_name = Utils.getFullStationName(this, apo);
        } else {
            pros_name = Utils.getFullENName(this, pros);
            apo_name = Utils.getFullENName(this, apo);
        }
        the_trip = findViewById(R.id.the_trip);
        // The destination comes first because this screen lists the way back.
        the_trip.setText(pros_name.concat(" ").concat("\u27A0").concat(" ").concat(apo_name));

        // Date TextView
        the_date = findViewById(R.id.the_date);
        // Date priority: the first leg of the first trip, then the saved return date, else an
        // empty string.
        if (returnArray.size() > 0)
        {
            date = dtf1.parseLocalDate(returnArray.get(0).getTripLegs().get(0).getDepartDate()).toString(dtf2);
        }
        else
            {
                 if (returnDate != null)
                     {
                        date = dtf1.parseLocalDate(returnDate).toString(dtf2);
                     }
                else
                    {
                        date ="";
                    }
        }
        the_date.setText(date);
    }


    private void loadTrips()
    {
        Handler mHandler = new Handler();
        // The adapter is attached 200 ms later on the looper of the thread running onCreate. It
        // receives the list by reference along with the two station codes.
        mHandler.postDelayed(() ->
        {
            TripsAdapterReturn mTripsAdapterReturn = new TripsAdapterReturn(this, returnArray, 2, doesSupportReservation,apo,pros);
            rv.setAdapter(mTripsAdapterReturn);
        }, 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow acts as back, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        } return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v)
    {
        ReturnTripsReturn act = ReturnTripsReturn.this;

        // Any value other than -1 is used directly as an index into the adapter's static list.
        if (selected_position_return_return != -1)
        {
            TheAvailableTrips2 selectedReturnTrip = TripsAdapterReturn.trips.get(selected_position_return_return);
            ArrayList<TheTripLegs> returnTripLegses = selectedReturnTrip.getTripLegs();

            String arrivalDate;
            int sizeGo;
            // tripLegsesGO must hold at least one leg, or the index sizeGo-1 fails.
            sizeGo = tripLegsesGO.size();

            // Outbound arrival is the last leg's arrival date followed by its to-time. The return
            // departure is the first return leg's date followed by its from-time. Equal instants
            // are rejected because isAfter is strict.
            arrivalDate = tripLegsesGO.get(sizeGo-1).getArrivalDate();
            arrivalDate = arrivalDate + tripLegsesGO.get(sizeGo-1).getToTime();

            LocalDateTime arriveDateTimeTripGo = new LocalDateTime(dtf.parseDateTime(arrivalDate));
            LocalDateTime departDateTimeTripReturn = new LocalDateTime(dtf.parseDateTime(returnTripLegses.get(0).getDepartDate()+ returnTripLegses.get(0).getFromTime()));

            // Return must depart after the outbound trip arrives
            if (departDateTimeTripReturn.isAfter(arriveDateTimeTripGo))
            {
                    // Both leg lists go to TicketDetails as extras; this screen stays on the back
                    // stack.
                    Intent i = new Intent(getApplicationContext(), TicketDetails.class);
                    i.putExtra("trip_go", tripLegsesGO);
                    i.putExtra("trip_return", returnTripLegses);
                    startActivity(i);
            }
            else
                {
                Utils.showSnackbar(act,getString(R.string.return_before_depart));
                }
        }
        else
            {
                Utils.showSnackbar(act,getString(R.string.no_selected_trip));
            }
    }
}
