/*
 * Builds the stop list for one train once, in onCreate, and hands it to a RecyclerView; nothing
 * refreshes it later. Each stop becomes a ThePassingTrains row whose only real content is the
 * station name.
 */
package gr.peldero.passenger;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.AdapterShowPassingTrainStops;
import gr.peldero.passenger.POJOS.ThePassingTrains;
import gr.peldero.passenger.POJOS.TheStations;

import java.util.ArrayList;

/**
 * The stops of a passing train (PassingTrainsAdapter, extras train and date), listed with
 * AdapterShowPassingTrainStops. The stops come from the bundled client.db (DatabaseClient.getStops, table
 * thena_stathmeyseis), which has no times: time stays empty and delay is "-".
 */
public class ShowPassingTrain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_passing_train);
        String train = getIntent().getStringExtra("train");
        String date = getIntent().getStringExtra("date");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // Train and date only fill the title format; the stop query uses the train alone.
        toolbarTitle.setText(getString(R.string.passing_train_title, train, date));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DatabaseClient db = new DatabaseClient(this, "client.db", null, 1);
        ArrayList<ThePassingTrains> stops = new ArrayList<>();
        // Bounds of 0 and Integer.MAX_VALUE select every stop number the train has.
        for (TheStations stop : db.getStops(train, 0, Integer.MAX_VALUE))
            stops.add(new ThePassingTrains("", Utils.getStationName(this, stop.getStation(), stop.getStation()), "-", ""));
        RecyclerView rv = findViewById(R.id.passing_train_stops_rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new AdapterShowPassingTrainStops(this, stops));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like Back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
