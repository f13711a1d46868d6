/*
 * Lets the user choose departure and destination stations and travel dates, then opens a trip
 * list. Station picks go through SearchStation started for a result, with request 1 for departure
 * and 2 for destination; before the destination list opens, the allowed destinations for the
 * chosen departure are fetched from the server and stored in MainActivity.subDepNodes. Chosen
 * stations are kept in the default SharedPreferences and restored by initializeNodes the next time
 * the view is built. The search button checks the dates and starts ShowAvailableTrips for a
 * one-way trip, or ReturnTrips when the return toggle is on, passing the dates as yyyy-MM-dd
 * extras.
 */
package gr.peldero.passenger.Fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.shimmer.ShimmerFrameLayout;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.ParseJSON;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ReturnTrips;
import gr.peldero.passenger.ReturnTripsReturn;
import gr.peldero.passenger.SearchStation;
import gr.peldero.passenger.ShowAvailableTrips;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view shares one onClick, which picks the action by comparing view ids, and the
 * return toggle reports to onCheckedChanged.
 */
public class BookingsFR extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    Context context;
    View v;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView fromStation;
    TextView toStation;
    TextView goDay;
    TextView goMonth;
    TextView goYear;
    TextView rtnDay;
    TextView rtnMonth;
    TextView rtnYear;

    RelativeLayout departure_rel;
    RelativeLayout return_rel;

    ShimmerFrameLayout shimmer;
    ShimmerFrameLayout shimmer2;

    /**
     * Chosen departure and return dates; toLD becomes null whenever the return toggle is switched
     * off, and is reset to today when it is switched on.
     */
    LocalDate fromLD;
    LocalDate toLD;
    /**
     * Built fresh each time a date picker opens, then changed by that picker's date listener.
     */
    Calendar fromCal;
    Calendar toCal;
    Calendar fromCalDefaultDT;

    Button searchBTN;

    SwitchCompat hasReturnToggle;
    ImageView switchIV;

    DatabaseNew db_new;

    /**
     * Display names of the chosen stations; while one equals the departure_ or destination
     * placeholder string, that station counts as not chosen.
     */
    String selectedFromStation;
    String selectedToStation;
    /**
     * Short station codes, sent to the server and saved in preferences.
     */
    String selectedFromStationShort;
    String selectedToStationShort;
    /**
     * Node ids, taken from the "position" extra of SearchStation or restored from preferences.
     */
    int selectedDepNodeID;
    int selectedDestNodeID;

    /**
     * dtf2 formats the dates sent as intent extras; dtf3 prints the full month name in the default
     * locale.
     */
    DateTimeFormatter dtf2 = DateTimeFormat.forPattern("yyyy-MM-dd");
    DateTimeFormatter dtf3 = DateTimeFormat.forPattern("MMMM");

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.booking_fr, container, false);
        goDay = v.findViewById(R.id.go_day);
        goMonth = v.findViewById(R.id.go_month);
        goYear = v.findViewById(R.id.go_year);
        rtnDay = v.findViewById(R.id.rtn_day);
        rtnMonth = v.findViewById(R.id.rtn_month);
        rtnYear = v.findViewById(R.id.rtn_year);
        // Uses the container's context, so this fragment needs a non-null container.
        context = container.getContext();

        // Gradient Effect
        shimmer = v.findViewById(R.id.shimmer_view_container);
        // Each shimmer sweep lasts 1300 ms, followed by a 700 ms pause before the next one.
        shimmer.setDuration(1300);
        shimmer.setRepeatDelay(700);
        shimmer.startShimmerAnimation();
        shimmer2 = v.findViewById(R.id.shimmer_view_container2);
        shimmer2.setDuration(1300);
        shimmer2.setRepeatDelay(700);
        shimmer2.startShimmerAnimation();

        // Elements Start
        departure_rel = v.findViewById(R.id.departure_date);
        departure_rel.setOnClickListener(this);
        return_rel = v.findViewById(R.id.return_date);
        return_rel.setOnClickListener(this);
        searchBTN= v.findViewById(R.id.searchTrainsBTN);
        searchBTN.setOnClickListener(this);
        fromStation = v.findViewById(R.id.train_label);
        fromStation.setOnClickListener(this);
        toStation = v.findViewById(R.id.train_tv);
        toStation.setOnClickListener(this);
        switchIV = v.findViewById(R.id.switch_im);
        switchIV.setOnClickListener(this);
        hasReturnToggle = v.findViewById(R.id.return_toggle);
        hasReturnToggle.setOnCheckedChangeListener(this);
        // Elements End

        // Toolbar
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.reservation));

        // prefs must be set before initializeNodes runs, because that method reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initializeNodes();
        updateRelatives();
        // plusDays(0) returns today's date unchanged; fromLD and toLD must be set before
        // updateGoDates and updateRTNDates, which read them without null checks.
        fromLD = LocalDate.now().plusDays(0);
        toLD = LocalDate.now().plusDays(0);
        updateGoDates();
        updateRTNDates();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this fragment resumes, the static selection positions of the three trip list
        // screens are set back to -1.
        ShowAvailableTrips.selected_position = -1;
        ReturnTrips.selected_position_return_go = -1;
        ReturnTripsReturn.selected_position_return_return = -1;
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        // Stations are swapped only when both are chosen, meaning neither equals its placeholder.
        if(viewID == switchIV.getId()){
            if (!selectedFromStation.equals(getString(R.string.departure_)) && !selectedToStation.equals(getString(R.string.destination))) {
                switchStations(selectedFromStation, selectedToStation);
            }
        }else if (viewID == departure_rel.getId()){
            showFromDatePickerDialog();
        }else if (viewID == return_rel.getId()){
            showToDatePickerDialog();
        }else if (viewID == fromStation.getId()){
            // The departure search opens only once MainActivity.depNodes is loaded; until then the
            // tap does nothing.
            if (MainActivity.depNodes != null) {
                Intent departureIntent = new Intent(getContext(), SearchStation.class);
                departureIntent.putExtra("type", 1);
                // Type 1 and request code 1 mark this as a departure pick for both SearchStation
                // and onActivityResult.
                startActivityForResult(departureIntent, 1);
            }
        }else if(viewID == toStation.getId()){
            // A destination pick first needs a server request for the allowed destinations; see
            // retrieveDestinationNodes.
            retrieveDestinationNodes(selectedFromStationShort);
        }else if(viewID == searchBTN.getId()){
            // Stations are saved as soon as this check passes, before startDromologia checks the
            // dates, so they stay saved even if a date is rejected.
            if (MainActivity.depNodes != null && !selectedFromStation.equals(getString(R.string.departure_) )&& !selectedToStation.equals(getString(R.string.destination))) {
                UpdatePreferences();
                startDromologia();
            }
            else{
                Utils.showInformativeMessage(context, R.string.select_departure_destination_title, R.string.select_departure_destination_message);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent leaves every selection unchanged.
        if(data!=null) {
            if (requestCode == 1) {
                selectedFromStation = data.getStringExtra("station");
                fromStation.setText(selectedFromStation);
                // If the "position" extra is missing, the node id falls back to 0.
                selectedDepNodeID = data.getIntExtra("position", 0);
                selectedFromStationShort = data.getStringExtra("station_short");
                // Allowed destinations depend on the departure, so a new departure resets any
                // chosen destination to the placeholder.
                if (!selectedToStation.equals(getString(R.string.destination))) {
                    selectedToStation = getString(R.string.destination);
                    toStation.setText(selectedToStation);
                }
                // The destination field starts disabled when nothing is restored, so the first
                // departure pick enables it.
                if (!toStation.isEnabled())
                    handleDestinationField(true);
            } else if (requestCode == 2) {
                selectedToStation = data.getStringExtra("station");
                toStation.setText(selectedToStation);
                selectedDestNodeID = data.getIntExtra("position", 0);
                selectedToStationShort = data.getStringExtra("station_short");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any change of the toggle drops the return date, so a return date chosen earlier is lost;
        // turning it on sets the return date back to today.
        toCal = null;
        toLD = null;
        updateRelatives();
        if (isChecked){ //go-return
            toLD = LocalDate.now().plusDays(0);
            updateRTNDates();
        }
    }

    /**
     * In return mode both dates must be set, the departure must not be before today, and the
     * return must be on or after the departure before ReturnTrips opens. In one-way mode the
     * departure must be today or later before ShowAvailableTrips opens. For example, a return the
     * day before the departure shows the return_before_depart snackbar.
     */
    private void startDromologia() {
        LocalDate today = LocalDate.now();
        Intent intent;
        if( hasReturnToggle.isChecked()) {
            if ((fromLD != null) && (toLD != null)){
                if (fromLD.isBefore(today))
                    Utils.showSnackbar(getActivity(), getString(R.string.wrong_depart_date));
                else {
                    if (toLD.isAfter(fromLD) || toLD.equals(fromLD)) {
                        intent = new Intent(getContext(), ReturnTrips.class);
                        startIntent(intent);
                    } else
                        Utils.showSnackbar(getActivity(), getString(R.string.return_before_depart));
                }
            }else{
                // Names the first missing date: departure if fromLD is null, otherwise return.
                if(!(fromLD != null))
                    Utils.showSnackbar(getActivity(), getString(R.string.no_selected_depart_date));
                else
                    Utils.showSnackbar(getActivity(), getString(R.string.no_selected_return_date));
            }
        }else {
            if (fromLD != null) {
                if ((fromLD.isAfter(today) || fromLD.isEqual(today))) {
                    intent = new Intent(getContext(), ShowAvailableTrips.class);
                    startIntent(intent);
                } else
                    Utils.showSnackbar(getActivity(), getString(R.string.wrong_depart_date));
            } else
                Utils.showSnackbar(getActivity(), getString(R.string.no_selected_depart_date));
        }
    }
    /**
     * "from" is always sent; "to" is added only in return mode, where startDromologia has already
     * checked that toLD is set.
     */
    private void startIntent(Intent intent){
        intent.putExtra("from", dtf2.print(fromLD));
        if(hasReturnToggle.isChecked())
            intent.putExtra("to", dtf2.print(toLD));
        startActivity(intent);
    }

    /**
     * Opens the departure picker at the current fromLD with today as the earliest date; the chosen
     * date updates fromLD and its labels.
     */
    public void showFromDatePickerDialog(){
        final DatePickerDialog.OnDateSetListener go = (view, year, month, day) -> {
            // The listener writes into the fromCal field, which is created below before the dialog
            // is shown.
            fromCal.set(Calendar.YEAR, year);
            fromCal.set(Calendar.MONTH, month);
            fromCal.set(Calendar.DAY_OF_MONTH, day);
            fromLD = LocalDate.fromCalendarFields(fromCal);
            updateGoDates();
        };

        // Both branches set the earliest selectable date to the current moment.
        fromCalDefaultDT = Calendar.getInstance();
        fromCalDefaultDT.add(Calendar.DATE, 0);
        long min;
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            min = System.currentTimeMillis();
        }else{
            min = fromCalDefaultDT.getTimeInMillis();
        }

        fromCal = Calendar.getInstance();
        fromCal.set(Calendar.YEAR, fromLD.getYear());
        // Calendar months start at 0 and Joda months at 1, so Joda month 3 becomes Calendar month
        // 2.
        fromCal.set(Calendar.MONTH, fromLD.getMonthOfYear() - 1);
        fromCal.set(Calendar.DAY_OF_MONTH, fromLD.getDayOfMonth());
        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), go, fromCal.get(Calendar.YEAR), fromCal.get(Calendar.MONTH), fromCal.get(Calendar.DAY_OF_MONTH));

        DatePicker dp = dpDialog.getDatePicker();
        dp.setMinDate(min);
        dpDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dpDialog.show();
    }
    /**
     * Opens the return picker at toLD; its earliest date is today, not the departure date, so the
     * return-after-departure rule is checked only in startDromologia.
     */
    public void showToDatePickerDialog(){
        final DatePickerDialog.OnDateSetListener go = (view, year, month, day) -> {
            toCal.set(Calendar.YEAR, year);
            toCal.set(Calendar.MONTH, month);
            toCal.set(Calendar.DAY_OF_MONTH, day);
            toLD = LocalDate.fromCalendarFields(toCal);
            updateRTNDates();
        };

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 0);

        toCal = Calendar.getInstance();
        // toDate gives the start of that day in the default time zone.
        toCal.setTime(toLD.toDate());
        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), go, toCal.get(Calendar.YEAR), toCal.get(Calendar.MONTH), toCal.get(Calendar.DAY_OF_MONTH));

        DatePicker dp = dpDialog.getDatePicker();
        dp.setMinDate(now.getTimeInMillis());
        dpDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;
        dpDialog.show();
    }

    /**
     * Swaps the names, node ids and short codes of the two stations; the parameters hold the
     * current names, and the second one hides the field with the same name.
     */
    private void switchStations(String temp, String selectedToStation) {
        shimmer.stopShimmerAnimation();
        shimmer2.stopShimmerAnimation();

        int temp_pos;

        temp_pos = selectedDepNodeID;
        selectedDepNodeID = selectedDestNodeID;
        selectedDestNodeID = temp_pos;
        selectedFromStation = selectedToStation;
        // this. is needed because the parameter hides the field.
        this.selectedToStation = temp;
        // temp is reused to hold the departure short code during the swap.
        temp = selectedFromStationShort;
        selectedFromStationShort = selectedToStationShort;
        selectedToStationShort = temp;

        fromStation.setText(selectedFromStation);
        toStation.setText(this.selectedToStation);

        shimmer.startShimmerAnimation();
        shimmer2.startShimmerAnimation();
    }
    /**
     * Restores saved stations only if a departure id was saved and MainActivity.depNodes is
     * loaded; otherwise both fields show placeholders.
     */
    private void initializeNodes(){
        db_new = new DatabaseNew(getContext());
        if(prefs.contains("selectedDepNodeID")){
            retrieveStationsFields();
            if(MainActivity.depNodes != null) {
                setStationsFields();
            }else{
                resetStationsFields();
            }
        }else{
            resetStationsFields();
        }
    }
    /**
     * Also saves the return date as yyyyMMdd, but only when toLD is set.
     */
    private void UpdatePreferences(){
        prefsEditor = prefs.edit();
        prefsEditor.putInt("selectedDepNodeID", selectedDepNodeID);
        prefsEditor.putInt("selectedDestNodeID", selectedDestNodeID);
        prefsEditor.putString("selectedFromStationShort", selectedFromStationShort);
        prefsEditor.putString("selectedToStationShort", selectedToStationShort);
        if(toLD!=null)
            prefsEditor.putString("returnDate", toLD.toString("yyyyMMdd"));
        prefsEditor.apply();
    }
    private void retrieveStationsFields(){
        // These defaults apply only to keys missing from preferences; the node ids fall back to
        // lookups by fixed station codes.
        selectedDepNodeID = prefs.getInt("selectedDepNodeID", db_new.getNodeID("ΑΘΗΝ"));
        selectedFromStationShort = prefs.getString("selectedFromStationShort", db_new.getStation(selectedDepNodeID));
        selectedDestNodeID = prefs.getInt("selectedDestNodeID", db_new.getNodeID("ΘΕΣΣ"));
        selectedToStationShort = prefs.getString("selectedToStationShort", db_new.getStation(selectedDestNodeID));
    }
    private void setStationsFields(){
        // Greek locales read the label_el column; every other language reads label_en.
        String langCol;
        if(Locale.getDefault().getLanguage().equals("el"))
            langCol = "label_el";
        else
            langCol = "label_en";

        selectedFromStation = db_new.getStationFullName(selectedDepNodeID, langCol);
        selectedToStation = db_new.getStationFullName(selectedDestNodeID, langCol);
        fromStation.setText(selectedFromStation);
        toStation.setText(selectedToStation);
        handleDestinationField(true);

        // Writes the restored values back, so any keys that fell back to defaults are now stored.
        prefsEditor = prefs.edit();
        prefsEditor.putInt("selectedDepNodeID", selectedDepNodeID);
        prefsEditor.putInt("selectedDestNodeID", selectedDestNodeID);
        prefsEditor.putString("selectedFromStationShort", selectedFromStationShort);
        prefsEditor.putString("selectedToStationShort", selectedToStationShort);
        prefsEditor.apply();
    }
    private void resetStationsFields(){
        // The placeholders also mark "no station chosen"; the destination stays disabled, with no
        // chevron, until a departure is picked.
        selectedFromStation = getString(R.string.departure_);
        selectedToStation = getString(R.string.destination);
        fromStation.setText(selectedFromStation);
        toStation.setText(selectedToStation);
        toStation.setEnabled(false);
        toStation.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
    }
    private void updateRelatives(){

        // The return label is looked up on every call instead of being kept in a field.
        TextView rtn = v.findViewById(R.id.return_label);
        if(hasReturnToggle.isChecked()) {
            rtn.setVisibility(View.VISIBLE);
            rtnDay.setVisibility(View.VISIBLE);
            rtnMonth.setVisibility(View.VISIBLE);
            rtnYear.setVisibility(View.VISIBLE);
        }else{
            rtn.setVisibility(View.GONE);
            rtnDay.setVisibility(View.GONE);
            rtnMonth.setVisibility(View.GONE);
            rtnYear.setVisibility(View.GONE);
        }
    }
    /**
     * Needs a non-null fromLD.
     */
    private void updateGoDates(){
        goDay.setText(String.valueOf(fromLD.getDayOfMonth()));
        goMonth.setText(dtf3.print(fromLD));
        goYear.setText(String.valueOf(fromLD.getYear()));
    }
    /**
     * Needs a non-null toLD; every caller sets it first.
     */
    private void updateRTNDates(){
        rtnDay.setText(String.valueOf(toLD.getDayOfMonth()));
        rtnMonth.setText(dtf3.print(toLD));
        rtnYear.setText(String.valueOf(toLD.getYear()));
    }
    /**
     * true enables the field and shows the chevron; false does not disable it and only resets the
     * destination to the placeholder.
     */
    private void handleDestinationField(boolean enabled){
        if(enabled) {
            toStation.setEnabled(true);
            toStation.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.chevron_right_white), null);
        }else{
            selectedToStation = getString(R.string.destination);
            toStation.setText(selectedToStation);
        }
    }
    private void retrieveDestinationNodes(String fromStationShort){
        GET toNodes = new GET(getActivity(), 0,R.style.spots_dialog, getString(R.string.spots_get_stations), true, true);
        // The listener gets the response text, extracts its station list, and on a non-empty list
        // stores the matching sub-nodes before opening SearchStation for a destination pick.
        toNodes.gListener = (type, response) -> {
            try {
                JSONObject stationsJSON = new JSONObject(response);
                ArrayList<String> subNodes =ParseJSON.getStations(stationsJSON);
                if(subNodes.size() > 0){
                    MainActivity.subDepNodes = db_new.getAllSubNodes(subNodes);
                    Intent arrivalIntent = new Intent(getContext(), SearchStation.class);
                    arrivalIntent.putExtra("type", 2);
                    startActivityForResult(arrivalIntent, 2);
                }
                else{
                    // An empty list or unparsable JSON resets the destination to the placeholder
                    // and shows an error dialog instead.
                    handleDestinationField(false);
                    Utils.showDismissDialog(getActivity(), getString(R.string.failed_connect), getString(R.string.no_nodes));
                }
            } catch (JSONException e) {
                handleDestinationField(false);
                Utils.showDismissDialog(getActivity(), getString(R.string.failed_connect), getString(R.string.no_nodes));
            }
        };
        // The query asks the server for the allowable destinations of the departure station's
        // short code.
        toNodes.execute(MainActivity.MAIN_URL+"&c=dromologia&op=getAllowableDestinations&station="+fromStationShort);
    }
}
