/*
 * Shows one wagon's seat map and lets the user pick seats. Each cell's layout comes from the
 * seat's availability code: table codes get a table cell and every other code gets a seat cell.
 * Selection is kept in two places that must agree. The static selectedItems array, parallel to the
 * static seats list, drives the colors. The shared SeatSelection.theSeats map, from wagon to seat
 * labels, keeps picks across wagons. The constructor seeds the array from that map, and each click
 * updates both and rebinds the row. A click adds a seat only while fewer than five are chosen
 * across all wagons.
 */
package gr.peldero.passenger.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.TheSeats;
import gr.peldero.passenger.R;
import gr.peldero.passenger.SeatDirection;
import gr.peldero.passenger.SeatSelection;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.WagonLayout;

import java.util.ArrayList;
import java.util.Map;

public class AdapterSeatSelectionSeats extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final String wagon;
    /**
     * Static, so each new adapter replaces the list for every reader, together with selectedItems,
     * which is indexed by the same positions.
     */
    public static ArrayList<TheSeats> seats;
    /**
     * One flag per seat position; true paints the seat in the accent color. Only the constructor
     * and clicks keep it in step with SeatSelection.theSeats.
     */
    public static Boolean[] selectedItems;

    /**
     * Constructor of the Adapter for the Seats
     * @param activity The Actvity we are in
     * @param seats  All the seats
     * @param wagon The scanned wagon(the one we clicked)
     */
    public AdapterSeatSelectionSeats(Activity activity, ArrayList<TheSeats> seats, String wagon) {
        this.wagon = wagon;
        this.activity = activity;
        AdapterSeatSelectionSeats.seats = seats;
        selectedItems = new Boolean[seats.size()];

        // Collects this wagon's earlier picks so a reopened wagon shows them. For example, if
        // theSeats maps "A" to ["12", "14"] and wagon is "A", the loops below set true at every
        // position whose seat label is "12" or "14".
        ArrayList<String> selected_seats = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : SeatSelection.theSeats.entrySet()) {
            // Only the entry whose key equals this wagon contributes, and a null list for it adds
            // nothing.
            if (wagon.equals(entry.getKey()))
                if (entry.getValue() != null)
                    for (String s : entry.getValue())
                        selected_seats.add(s);
        }

        // Initialize all the items with False
        for (int i=0; i<seats.size(); i++)
            selectedItems[i] = false;

        // Set the previously clicked seats
        for (int i=0; i<seats.size(); i++)
            for (int j=0; j<selected_seats.size();j++)
                if (seats.get(i).getSeat().equals(selected_seats.get(j)))
                    selectedItems[i] = true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the availability code (see getItemViewType), so only the TABLE code
        // gets the table cell. Corridors and all seat kinds share the seat cell.
        if (viewType == WagonLayout.TABLE.getValue())
            return new TableHolder(LayoutInflater.from(activity).inflate(R.layout.table_row, parent, false));
        else
            return new Holder(LayoutInflater.from(activity).inflate(R.layout.seats_row2, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Table cells are not bound here; their "T" label is set once when the holder is built.
        if (holder instanceof Holder) {
            ((Holder) holder).seatTV.setText(seats.get(position).getSeat());

            // If the seat is a Corridor make it invisible
            if (seats.get(position).getAvailability() == WagonLayout.CORRIDOR.getValue()) {
                ((Holder) holder).rowCV.setVisibility(View.INVISIBLE);
            } else {
                // ##############
                // Initialization
                // ##############
                if (seats.get(position).getAvailability() == WagonLayout.SEAT_AVAILABLE.getValue()) { // The seats that are available for selection
                    // A selected seat gets a flat accent fill with light text, and the direction
                    // drawables are applied only when it is not selected.
                    if (selectedItems[position]) {
                        ((Holder) holder).seatTV.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                        ((Holder) holder).seatTV.setTextColor(ContextCompat.getColor(activity, R.color.cardview_light_background));
                    } else {
                        ((Holder) holder).seatTV.setBackgroundColor(ContextCompat.getColor(activity, R.color.cardview_light_background));
                        ((Holder) holder).seatTV.setTextColor(ContextCompat.getColor(activity, R.color.cardview_dark_background));

                        // The drawable depends on the direction
                        if (seats.get(position).getDirection() == SeatDirection.FORWARD.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.forward_seat);
                        // setBackgroundResource replaces the plain color set above, so that color
                        // stays only when the direction matches none of the three values.
                        if (seats.get(position).getDirection() == SeatDirection.BACKWARD.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.backward_seat);
                        if (seats.get(position).getDirection() == SeatDirection.BOTH_WAYS.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.dotted_seat);
                    }
                } else if (seats.get(position).getAvailability() == WagonLayout.SEAT_SUGGESTED.getValue()) { // The suggested seats
                    if (selectedItems[position]) {
                        ((Holder) holder).seatTV.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                        ((Holder) holder).seatTV.setTextColor(ContextCompat.getColor(activity, R.color.cardview_light_background));
                    } else {
                        ((Holder) holder).seatTV.setBackgroundColor(ContextCompat.getColor(activity, R.color.peach_yellow));
                        ((Holder) holder).seatTV.setTextColor(ContextCompat.getColor(activity, R.color.jelly_bean));

                        // The drawable depends on the direction
                        if (seats.get(position).getDirection() == SeatDirection.FORWARD.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.forward_seat_suggested);
                        if (seats.get(position).getDirection() == SeatDirection.BACKWARD.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.backward_seat_suggested);
                        if (seats.get(position).getDirection() == SeatDirection.BOTH_WAYS.getValue())
                            ((Holder) holder).seatTV.setBackgroundResource(R.drawable.dotted_seat_suggested);
                    }
                } else if (seats.get(position).getAvailability() == WagonLayout.SEAT_UNSAFE.getValue()) { // The seats that cant be selected because of the safety requirements

                    // The drawable depends on the direction
                    if (seats.get(position).getDirection() == SeatDirection.FORWARD.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.forward_seat_unavailable_safety);
                    // Unsafe and unavailable seats ignore selectedItems and only get a direction
                    // drawable; onClick ignores taps on them.
                    if (seats.get(position).getDirection() == SeatDirection.BACKWARD.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.backward_seat_unavailable_safety);
                    if (seats.get(position).getDirection() == SeatDirection.BOTH_WAYS.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.dotted_seat_unavailable_safety);
                } else if (seats.get(position).getAvailability() == WagonLayout.SEAT_NOT_AVAILABLE.getValue()) { // The seats that cant be selected

                    // The drawable depends on the direction
                    if (seats.get(position).getDirection() == SeatDirection.FORWARD.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.forward_seat_unavailable);
                    if (seats.get(position).getDirection() == SeatDirection.BACKWARD.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.backward_seat_unavailable);
                    if (seats.get(position).getDirection() == SeatDirection.BOTH_WAYS.getValue())
                        ((Holder) holder).seatTV.setBackgroundResource(R.drawable.dotted_seat_unavailable);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return seats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView reuses holders only within one view type, so a holder bound for one
        // availability code is only rebound for seats with that same code.
        return seats.get(position).getAvailability();
    }

    static class TableHolder extends RecyclerView.ViewHolder{
        public TextView tableLabel;

        TableHolder(View v){
            super(v);
            tableLabel = v.findViewById(R.id.table_label);
            tableLabel.setText("T");
        }
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView seatTV;
        CardView rowCV;
        RelativeLayout rel;

        Holder(View v){
            super(v);
            rel = v.findViewById(R.id.relative_seat);
            rowCV = v.findViewById(R.id.seats_row_cv);
            seatTV = v.findViewById(R.id.seat);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only available and suggested seats toggle; corridor, unsafe and unavailable cells do
            // nothing when tapped.
            if ((seats.get(getLayoutPosition()).getAvailability() == WagonLayout.SEAT_AVAILABLE.getValue() || seats.get(getLayoutPosition()).getAvailability() == WagonLayout.SEAT_SUGGESTED.getValue())){

                // Select or deselect (Change the Boolean will change the color)
                notifyItemChanged(getLayoutPosition()); // In order to refresh

                if (selectedItems[getLayoutPosition()]) {
                    selectedItems[getLayoutPosition()] = false;
                    // Remove the deselected Seat
                    ArrayList<String> selected_seats = SeatSelection.theSeats.get(wagon);
                    // ArrayList.remove(Object) drops the first entry equal to this seat's label
                    // from the wagon's list.
                    selected_seats.remove(seats.get(getLayoutPosition()).getSeat()); // We need to reverse the changes made earlier

                    SeatSelection.theSeats.put(wagon, selected_seats);

                } else{
                    // The limit counts picks in every wagon, not just this one. With 3 seats in
                    // one wagon and 2 in another, the count is 5, so the tap only shows a toast
                    // and changes nothing.
                    if (getSeatsNumber() < 5) {
                        selectedItems[getLayoutPosition()] = true;

                        // Add the selected Seats
                        ArrayList<String> selected_seats = SeatSelection.theSeats.get(wagon);
                        // A wagon with no picks yet has no list in the map, so one is created here
                        // and stored by the put below.
                        if (selected_seats == null)
                            selected_seats = new ArrayList<>();

                        selected_seats.add(seats.get(getLayoutPosition()).getSeat());

                        SeatSelection.theSeats.put(wagon, selected_seats);
                    } else{
                        Utils.showToast(activity, activity.getString(R.string.max_number_seats));
                    }
                }

                // Rebinding makes onBindViewHolder repaint the seat from the flag just changed.
                notifyItemChanged(getLayoutPosition()); // In order to refresh
            }
        }
    }

    /**
     * Method to return the number of selected seats
     * @return The number of selected Seats
     */
    private int getSeatsNumber(){
        int counter = 0;
        // Adds up the list sizes of every wagon in the shared map, skipping null lists, to get the
        // total that onClick checks against the limit of five.
        for (Map.Entry<String, ArrayList<String>> entry : SeatSelection.theSeats.entrySet()) {
            ArrayList<String> value = entry.getValue();

            if (value != null)
                counter += value.size();
        }

        return counter;
    }
}
