/*
 * Finds the stop numbers of the two station codes on the given train, reads the stops between them
 * and lists their names. Once the map is ready, it adds a marker per stop, joins the stops with a
 * line and fits the camera around them. stops and stopNames are filled in onCreate and share
 * indices, and onMapReady relies on that to title each marker.
 */
package gr.peldero.passenger;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import gr.peldero.passenger.POJOS.TheStations;

import java.util.ArrayList;

/**
 * The route of a ticket's train between its two stations (ShowAccountTicket, extras from, to (full names),
 * from_short, to_short (station codes) and train): the train's stops between the two, read from the bundled
 * client.db (DatabaseClient.getStno, getStops), as markers joined by a line on the map and as a list.
 */
public class TrackTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned in onCreate before getMapAsync is called, so onMapReady always finds it set.
     */
    private ArrayList<TheStations> stops;
    /**
     * Entry i is the display name of stops.get(i).
     */
    private final ArrayList<String> stopNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_trip);
        String from = getIntent().getStringExtra("from");
        String to = getIntent().getStringExtra("to");
        String fromShort = getIntent().getStringExtra("from_short");
        String toShort = getIntent().getStringExtra("to_short");
        String train = getIntent().getStringExtra("train");

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.tickets_track_trip_title, train));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView route = findViewById(R.id.track_trip_route);
        // Station codes look up a localized name, and the full names from the extras serve as the
        // fallback.
        route.setText(getString(R.string.tickets_track_trip_route, Utils.getStationName(this, fromShort, from), Utils.getStationName(this, toShort, to)));

        DatabaseClient db = new DatabaseClient(this, "client.db", null, 1);
        // The stop sequence numbers of the two stations on this train are the bounds of the stop
        // query.
        int stno1 = db.getStno(train, fromShort);
        int stno2 = db.getStno(train, toShort);
        stops = db.getStops(train, stno1, stno2);

        for (TheStations stop : stops)
            stopNames.add(Utils.getStationName(this, stop.getStation(), stop.getStation()));
        ListView stopsList = findViewById(R.id.track_trip_stops);
        stopsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stopNames));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // Without a map fragment in the layout there is no map, but the list above still
            // shows.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (stops.isEmpty()) {
            // Nothing to draw. Returning here also matters because LatLngBounds.Builder.build()
            // throws when no point was included.
            return;
        }
        PolylineOptions line = new PolylineOptions()
                .color(ContextCompat.getColor(this, R.color.colorPrimary))
                .width(8);
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < stops.size(); i++) {
            googleMap.addMarker(new MarkerOptions().position(stops.get(i).getLatLng()).title(stopNames.get(i)));
            line.add(stops.get(i).getLatLng());
            bounds.include(stops.get(i).getLatLng());
        }
        googleMap.addPolyline(line);
        // newLatLngBounds needs the map to be laid out, so the camera move waits for the loaded
        // callback. The 100 is padding in pixels on each side.
        googleMap.setOnMapLoadedCallback(() -> googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100)));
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
