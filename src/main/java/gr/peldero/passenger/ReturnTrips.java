/*
 * Shows the outbound trips of a round-trip search. It reads the dates from the "from" and "to"
 * intent extras and the stations from shared preferences, and it falls back to two default nodes
 * looked up in DatabaseNew. An ATDromologia request is then started, and its result arrives in
 * getDromologia. That method splits the trips by the return flag on each trip's first leg. It
 * shows the outbound list and keeps the return list in a static field for use outside this
 * instance. onResume rebuilds the outbound adapter once data exists.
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

public class ReturnTrips extends AppCompatActivity implements ATDromologia.DromologiaListener {
    SharedPreferences prefs;
    String fromDate;
    String returnDate;
    String pros;
    String apo;


    int pros_ID;
    int apo_ID;
    DatabaseNew db_new;
    TextView no_trips_tv;
    /**
     * Static, so it points at the recycler view of whichever instance last ran onCreate.
     */
    public static RecyclerView rv;

    //Toolbar stuff
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView the_date;
    TextView the_trip;

    private DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyy-MM-dd");
    private DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE, dd MMMM yyyy");

    /**
     * Starts at -1, a value no adapter position takes.
     */
    public static int selected_position_return_go = -1;

    ArrayList<TheAvailableTrips2>filteredArrayGo;
    /**
     * Filled by getDromologia with trips whose first leg has isReturn equal to 1.
     */
    public static ArrayList<TheAvailableTrips2>filteredArrayReturn;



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
        returnDate = getIntent().getStringExtra("to");

        // Both default lookups hit the database on every call, because Java evaluates the
        // arguments before getInt runs, even when the preference exists.
        apo_ID = prefs.getInt("selectedDepNodeID", db_new.getNodeID("ΑΘΗΝ"));
        pros_ID = prefs.getInt("selectedDestNodeID", db_new.getNodeID("ΘΕΣΣ"));

        apo = prefs.getString("selectedFromStationShort", db_new.getStation(apo_ID));
        pros = prefs.getString("selectedToStationShort", db_new.getStation(pros_ID));

        rv = findViewById(R.id.recycler_trips);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        rv.setLayoutManager(mLayoutManager);
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(true);



        // The arguments are the base URL, departure and destination short names, outbound date and
        // return date; the result comes back through getDromologia.
        ATDromologia attd = new ATDromologia(this, 2);
        attd.dromologiaListener = this;
        attd.execute(new String[]{MainActivity.MAIN_URL, apo, pros, fromDate, returnDate});

        // Guarded because parsing fromDate throws if the extra is missing or not in yyyy-MM-dd
        // form; the toolbar is then left without date and route, but the activity keeps running.
        try {
            setUpToolbarInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpToolbarInfo() {
        /*Toolbar Stuff*/
        //show dates
        the_date = findViewById(R.id.the_date);
        // Reformats the yyyy-MM-dd outbound date as weekday, day, full month name and year in the
        // device locale; the return date is not shown.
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
        // filteredArrayGo is null until the first callback, so an early resume shows nothing.
        // Later resumes build the adapter with a false flag instead of the station names.
        if(filteredArrayGo != null){
            TripsAdapterReturn adapter_go_trips = new TripsAdapterReturn(this, filteredArrayGo, 1, false);
            rv.setAdapter(adapter_go_trips);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                ReturnTrips.this.onBackPressed();
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getDromologia(ArrayList<TheAvailableTrips2> callBackList) {

       System.out.println("trip legs: " + callBackList);
        System.out.println("trip legs: " + callBackList.size());


        // Decided only from the first trip. The empty message is shown when no trips came back,
        // when the first trip has no legs, or when its first leg is a return leg.
        if( (callBackList.size() == 0)
                || (callBackList.get(0).getTripLegs().size() == 0)
                || (callBackList.get(0).getTripLegs().size() > 0
                    && callBackList.get(0).getTripLegs().get(0).getIsReturn() == 1)
            ) {
            no_trips_tv.setVisibility(View.VISIBLE);

        }else {

           filteredArrayGo = new ArrayList<>();
           filteredArrayReturn = new ArrayList<>();
           // Each trip is sorted by its first leg's flag. A trip with a flag other than 0 or 1
           // lands in neither list, and a later trip with no legs makes get(0) throw.
           for (TheAvailableTrips2 aTrip : callBackList) {
               if (aTrip.getTripLegs().get(0).getIsReturn() == 0) {
                   filteredArrayGo.add(aTrip);
               }

               if (aTrip.getTripLegs().get(0).getIsReturn() == 1) {
                   filteredArrayReturn.add(aTrip);
               }

           }

           TripsAdapterReturn adapter_go_trips = new TripsAdapterReturn(this, filteredArrayGo, 1, apo, pros);
           rv.setAdapter(adapter_go_trips);
       }



    }
}
