/*
 * Binds one row per passenger on a payment summary. Each row shows the name, and the discount text
 * in Greek when the device language is Greek and in English otherwise. It also shows a seat
 * summary decoded from the passenger's JSON seat string and the discounted price formatted by
 * Utils. Rows read the list passed to the constructor by position.
 */
package gr.peldero.passenger.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.peldero.passenger.POJOS.ThePassengers;
import gr.peldero.passenger.POJOS.TheTrainAndSeat;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class WebPaymentAdapter extends RecyclerView.Adapter<WebPaymentAdapter.Holder> {

    private final Context context;
    private final ArrayList<ThePassengers> passengers;

    public WebPaymentAdapter(Context context, ArrayList<ThePassengers> passengers) {
        this.context = context;
        this.passengers = passengers;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.web_payment_row2, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        holder.name.setText(passengers.get(position).getName());

        // "el" is the Greek language code; any other default language falls back to the English
        // discount text.
        if (Locale.getDefault().getLanguage().equals("el")) {
            holder.discount.setText(passengers.get(position).getDiscount_el());
        } else {
            holder.discount.setText(passengers.get(position).getDiscount_en());
        }

        holder.seats.setText(getSeats(passengers.get(position).getSeat()));
        holder.cost.setText(Utils.getFormattedPrice(passengers.get(position).getDiscountedPrice(), true));
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView name, discount, seats, cost;

        Holder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            discount = itemView.findViewById(R.id.discount);
            seats = itemView.findViewById(R.id.seats);
            cost = itemView.findViewById(R.id.cost);
        }
    }


    //Comma-separated seat numbers, or a count of seats on trains without a seat number
    private String getSeats(String jsonSeatsString) {

        // The anonymous TypeToken subclass keeps the generic list type, so Gson builds
        // TheTrainAndSeat elements. The input must be a JSON array, because the loop below needs a
        // non-null list.
        Type type = new TypeToken<ArrayList<TheTrainAndSeat>>() {}.getType();
        ArrayList<TheTrainAndSeat> seats = new Gson().fromJson(jsonSeatsString, type);

        StringBuilder builder = new StringBuilder();
        int unallocatedSeats = 0;

        //Check what data we have
        for (TheTrainAndSeat seat : seats) {
            // Each entry's seat must be non-null. Entries with a seat number are listed, entries
            // with a blank seat but a train are counted, and entries with neither are skipped.
            if (!seat.getSeat().isEmpty()) {
                builder.append(seat.getSeat()).append(", ");
            } else if (seat.getTrain() != null){
                unallocatedSeats++;
            }
        }

        //If any seat numbers were collected, drop the trailing separator
        if (builder.length() > 0) {
            // Cuts the final ", ": seats 12 and 14 build "12, 14, " and return "12, 14". Counted
            // seats are not reported once any number exists.
            return builder.substring(0, builder.length() - 2);
        } else {
            //Determine plurality
            int format = unallocatedSeats > 1 ? R.string.allocated_seats :
                    R.string.allocated_seat;
            return String.format(context.getString(format), String.valueOf(unallocatedSeats));
        }
    }
}
