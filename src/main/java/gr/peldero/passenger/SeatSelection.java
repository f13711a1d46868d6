/*
 * Lets the user pick seats wagon by wagon for one train, then returns the picks to the caller as
 * JSON. onCreate reads the train key, the endpoints and a JSON response from the intent, builds
 * the wagon list through ParseJSON.getWagons, and then either restores seats passed in as
 * "saved_seats" or starts an empty selection keyed by wagon name. Clicking a wagon goes through
 * getClickedWagon, which shows either a seat grid or a category message for a wagon that cannot be
 * booked. The static fields theWagons, theSeats, requestCode and
 * AdapterSelectSeatWagon.selected_wagon hold shared state, and selected_wagon is reset in
 * onDestroy. The done button serializes theSeats with Gson and finishes.
 */
package gr.peldero.passenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.Adapters.AdapterSeatSelectionSeats;
import gr.peldero.passenger.Adapters.AdapterSelectSeatWagon;
import gr.peldero.passenger.POJOS.TheSeats;
import gr.peldero.passenger.POJOS.TheWagon;
import gr.peldero.passenger.enums.WagonCategories;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the wagon list's click listener through getClickedWagon and as the click handler for the
 * done icon.
 */
public class SeatSelection extends AppCompatActivity implements AdapterSelectSeatWagon.AdapterWagonListener, View.OnClickListener {

    // Widgets
    Toolbar toolbar;
    TextView toolbarTitle, trainTV;
    RecyclerView rvWagon, rvSeats;
    // Adapter
    AdapterSelectSeatWagon wagonsAdapter;
    // Seats array
    public static ArrayList<String> wagons;
    /**
     * Parsed from json_obj by parseResponseWagons. Its indices are the positions used by the wagon
     * adapter, isBookable, findFirstBClass and loadSeatsAdapter.
     */
    public static ArrayList<TheWagon> theWagons;
    ArrayList<TheSeats> seats;
    /**
     * Maps a wagon name to its selected seats, and a null value means no seats are chosen in that
     * wagon. LinkedHashMap keeps the wagons in list order when the map is serialized. It is public
     * static, so other classes can reach it without a reference to this activity.
     */
    public static LinkedHashMap<String, ArrayList<String>> theSeats;
    // Departure / Arrival
    String from, to;
    // JSON
    String json_str;
    /**
     * Holds the "data" object of the intent JSON, whose members are keyed first by train key and
     * then by wagon name.
     */
    JSONObject json_obj;
    ImageView done;
    /**
     * Taken from the "request" extra, with -1 when it is absent, and passed back as the result
     * code in onClick.
     */
    public static int requestCode;
    String key;
    private TextView wagonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seat_selection);

        done = findViewById(R.id.done);
        done.setOnClickListener(this);

        wagonBar = findViewById(R.id.wagonBar);

        rvWagon = findViewById(R.id.recycler_wagon);
        rvSeats = findViewById(R.id.recycler_seats);

        rvWagon.setNestedScrollingEnabled(false);
        rvSeats.setNestedScrollingEnabled(false);

        rvWagon.setFocusable(false);
        rvSeats.setFocusable(false);

        rvWagon.setHasFixedSize(true);
        rvSeats.setHasFixedSize(true);

        trainTV = findViewById(R.id.train_short);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.select_seat);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The hint opens automatically only once per activity preferences, because showHint stores
        // the "shown" flag.
        if (!hasHintShown()) {
            showHint();
        }

        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");
        json_str = getIntent().getStringExtra("json");
        key = getIntent().getStringExtra("train");
        requestCode = getIntent().getIntExtra("request", -1);
        // Builds a title such as "<train label> <key> (<from> ➠ <to>)" by plain string
        // concatenation.
        trainTV.setText(getString(R.string.train).concat(" ").concat(key).concat(" (").concat(from).concat(" ").concat("\u27a0").concat(" ").concat(to).concat(")"));

        try {
            json_obj = new JSONObject(json_str).getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<LinkedHashMap<String, ArrayList<String>>>(){}.getType();
        // A missing "saved_seats" extra gives a null map from Gson, and that null picks the
        // fresh-start branch below.
        LinkedHashMap<String, ArrayList<String>> seatsFromIntent = gson.fromJson(getIntent().getStringExtra("saved_seats"), type);

        // Must run before either branch, because findFirstBClass and both adapters read theWagons.
        parseResponseWagons(json_obj);

        // restore previously selected seats if any were passed in
        if (seatsFromIntent != null) {
            try {
                // Copies the restored picks into the static map, so that the done button returns
                // them together with any later changes.
                theSeats = new LinkedHashMap<>(seatsFromIntent);
                loadWagonAdapter();

                // The restore path selects the same starting wagon as the fresh path: the first
                // bookable wagon whose name starts with Beta, or else wagon 0.
                AdapterSelectSeatWagon.selected_wagon = findFirstBClass(json_obj);
                seats = ParseJSON.getSeatsForWagon(json_obj.get(key), theWagons.get(AdapterSelectSeatWagon.selected_wagon).getWagon());
                loadSeatsAdapter(findFirstBClass(json_obj));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The fresh path rebuilds theSeats with an empty entry for every wagon before loading
            // both lists.
            parseResponse(json_obj, findFirstBClass(json_obj));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getClickedWagon(int position) {
        try {
            // The first value is the wagon's "non_bookable" flag, where 0 means its seat grid can
            // be shown. The second value is its "category".
            Pair<Integer, String> wagonPair = isBookable(json_obj, position);
            if (wagonPair.first == 0) {
                wagonBar.setVisibility(View.GONE);
                rvSeats.setVisibility(View.VISIBLE);

                // Reloads the seats for the clicked wagon each time, and sizes the grid with the
                // column count that ParseJSON reports.
                seats = ParseJSON.getSeatsForWagon(json_obj.get(key), theWagons.get(position).getWagon());
                AdapterSeatSelectionSeats seatsAdapter = new AdapterSeatSelectionSeats(this, seats, theWagons.get(position).getWagon());
                GridLayoutManager seatsLayout = new GridLayoutManager(getApplicationContext(), ParseJSON.getColumnCount(), GridLayoutManager.VERTICAL, false);
                rvSeats.setLayoutManager(seatsLayout);
                rvSeats.setNestedScrollingEnabled(false);
                rvSeats.setAdapter(seatsAdapter);
            } else {
                // A wagon that cannot be booked hides the grid and shows a localized description
                // of its category instead.
                rvSeats.setVisibility(View.GONE);
                String message = getCategory(wagonPair.second);
                wagonBar.setText(message);
                wagonBar.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the shared selection so that the next instance of this screen does not start with
        // a stale highlighted wagon.
        AdapterSelectSeatWagon.selected_wagon = RecyclerView.NO_POSITION;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == done.getId()) {
            Gson gson = new Gson();
            String selectedSeats = gson.toJson(theSeats);
            Intent intent = new Intent();
            intent.putExtra("seats", selectedSeats);
            // The caller receives its own request extra as the result code, with the selection
            // under the "seats" extra.
            setResult(requestCode, intent);
            finish();
        }
    }

    private void parseResponseWagons(JSONObject json) {
        // Also replaces json_obj, so that later lookups use the same object the wagons were read
        // from.
        json_obj = json;
        theWagons = ParseJSON.getWagons(json_obj, key);
    }

    private void parseResponse(JSONObject json, int selectedWagon) {
        // Every wagon gets a null entry first, so the map's key order matches the wagon list even
        // before anything is picked.
        theSeats = new LinkedHashMap<>();

        for (int i = 0; i < theWagons.size(); i++) {
            theSeats.put(theWagons.get(i).getWagon(), null);
        }

        try {
            AdapterSelectSeatWagon.selected_wagon = selectedWagon;
            seats = ParseJSON.getSeatsForWagon(json.get(key), theWagons.get(AdapterSelectSeatWagon.selected_wagon).getWagon());
            loadWagonAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // seats stays null when the lookup above threw, and in that case no seat grid is built.
        if (seats != null) {
            loadSeatsAdapter(selectedWagon);
        }
    }

    private void loadWagonAdapter() {
        wagonsAdapter = new AdapterSelectSeatWagon(this, theWagons);
        // Registers this activity so that wagon taps reach getClickedWagon.
        wagonsAdapter.wagonListener = this;
        LinearLayoutManager wagonLayout = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        rvWagon.setLayoutManager(wagonLayout);
        rvWagon.setNestedScrollingEnabled(false);

        rvWagon.setAdapter(wagonsAdapter);
    }
    /**
     * Does the same work as getClickedWagon but uses the seats already loaded into the field. An
     * IllegalArgumentException from the adapter or the layout manager is dropped silently.
     */
    private void loadSeatsAdapter(int position) {
        try {
            Pair<Integer, String> wagonPair = isBookable(json_obj, position);
            if (wagonPair.first == 0) {
                wagonBar.setVisibility(View.GONE);
                rvSeats.setVisibility(View.VISIBLE);

                AdapterSeatSelectionSeats seatsAdapter = new AdapterSeatSelectionSeats(this, seats, theWagons.get(position).getWagon());
                GridLayoutManager seatsLayout = new GridLayoutManager(getApplicationContext(), ParseJSON.getColumnCount(), GridLayoutManager.VERTICAL, false);
                rvSeats.setLayoutManager(seatsLayout);
                rvSeats.setNestedScrollingEnabled(false);
                rvSeats.setAdapter(seatsAdapter);
            } else {
                rvSeats.setVisibility(View.GONE);
                String message = getCategory(wagonPair.second);
                wagonBar.setText(message);
                wagonBar.setVisibility(View.VISIBLE);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    // first bookable wagon whose name starts with the Greek capital Beta, otherwise the first wagon
    private int findFirstBClass(JSONObject json) {
        // For example, with wagons "Α1", "Β2", "Β3" where Β2 has non_bookable 1, the loop returns
        // 2. If no wagon matches, it returns 0.
        for (int i = 0; i < theWagons.size(); i++) {
            if (theWagons.get(i).getWagon().startsWith("\u0392") && isBookable(json, i).first == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads json[key][wagon name]. A missing or null "non_bookable" counts as 0 and a missing
     * "category" counts as "". If the train or the wagon object is missing, the catch returns (0,
     * ""), so the wagon is treated as bookable.
     */
    private Pair<Integer, String> isBookable(JSONObject json, int position) {
        try {
            JSONObject object = json.getJSONObject(key).getJSONObject(theWagons.get(position).getWagon());

            int nonBookable;
            if (!object.isNull("non_bookable")) {
                nonBookable = object.getInt("non_bookable");
            } else {
                nonBookable = 0;
            }

            String category;
            if (!object.isNull("category")) {
                category = object.getString("category");
            } else {
                category = "";
            }

            return new Pair<>(nonBookable, category);
        } catch (JSONException e) {
            return new Pair<>(0, "");
        }
    }

    /**
     * Compares the category case-insensitively against each WagonCategories value. An unknown
     * category yields "", so the bar is shown with empty text.
     */
    private String getCategory(String category) {
        if (category.equalsIgnoreCase(WagonCategories.ENGINE.getCategory())) {
            return getString(R.string.engine_layout);
        } else if (category.equalsIgnoreCase(WagonCategories.RAILCAR.getCategory())) {
            return getString(R.string.railcar_layout);
        } else if (category.equalsIgnoreCase(WagonCategories.BUS.getCategory())) {
            return getString(R.string.bus_layout);
        } else if (category.equalsIgnoreCase(WagonCategories.PSG.getCategory())) {
            return getString(R.string.psg_layout);
        } else if (category.equalsIgnoreCase(WagonCategories.CANTEEN.getCategory())) {
            return getString(R.string.canteen_layout);
        } else if (category.equalsIgnoreCase(WagonCategories.FREIGHT.getCategory())) {
            return getString(R.string.freight_layout);
        } else {
            return "";
        }
    }

    /**
     * Counts the chosen seats across all wagons and skips null entries. For example, {"Β1": [a,
     * b], "Β2": null} gives 2.
     */
    private int getSeatsNumber() {
        int seatsTotal = 0;
        for (Map.Entry<String, ArrayList<String>> entry : theSeats.entrySet()) {
            if (entry.getValue() != null) {
                seatsTotal += entry.getValue().size();
            }
        }

        return seatsTotal;
    }

    /**
     * Reopens the hint on demand and ignores the stored flag that onCreate checks.
     */
    public void onHint(View view) {
        showHint();
    }

    private void showHint() {
        View v = getLayoutInflater().inflate(R.layout.tip_seats, null);

        // The positive button has an empty action, so it only dismisses the dialog. Because
        // setCancelable(false) is set below, that button is the only way to close it.
        AlertDialog hintSeats = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.close), (dialogInterface, i) -> { }).create();
        View header = LayoutInflater.from(this).inflate(R.layout.dialog_header, null);
        ((TextView) header.findViewById(R.id.tv)).setText(getString(R.string.seats_hint));

        hintSeats.setCustomTitle(header);
        hintSeats.setView(v);
        hintSeats.getWindow().getAttributes().windowAnimations = R.style.zoom;
        hintSeats.setCancelable(false);
        hintSeats.show();

        // save in preferences the fact that user has seen the hint
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("shown", true);
        editor.apply();
    }

    private boolean hasHintShown() {
        // Defaults to false, so the first launch shows the hint.
        return getPreferences(Context.MODE_PRIVATE).getBoolean("shown", false);
    }
}
