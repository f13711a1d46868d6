/*
 * Binds each bought ticket to a passenger row showing its name, stations, departure time, cost,
 * seat and train. Time and price pass through the Utils formatters. Station codes are expanded to
 * full names in Greek when the device's default language is Greek and in English otherwise.
 */
package gr.peldero.passenger.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class BoughtTicketsAdapter extends RecyclerView.Adapter<BoughtTicketsAdapter.Holder>{
    private Context context;
    private ArrayList<TheTickets> tickets;

    public BoughtTicketsAdapter(Context context, ArrayList<TheTickets> tickets){
        this.context = context;
        this.tickets = tickets;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.passenger_row, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.name.setText(tickets.get(position).getName());
        // Departure time and amount are shown through Utils formatters rather than as stored.
        holder.depart_time.setText(Utils.getFormattedTime(tickets.get(position).getDepTime()));
        holder.cost.setText(Utils.getFormattedPrice(tickets.get(position).getAmount(), true));

        holder.seat.setText(tickets.get(position).getSeat());
        holder.train.setText(tickets.get(position).getTrain());

        // The language check runs on every bind, so rows bound after a locale change use the new
        // language. Any language other than "el" falls back to the English names.
        if(Locale.getDefault().getLanguage().equals("el")) {
            holder.depart_station.setText(Utils.getFullStationName(context, tickets.get(position).getDepStation()));
            holder.arrive_station.setText(Utils.getFullStationName(context, tickets.get(position).getArrStation()));
        } else{
            holder.depart_station.setText(Utils.getFullENName(context, tickets.get(position).getDepStation()));
            holder.arrive_station.setText(Utils.getFullENName(context, tickets.get(position).getArrStation()));
        }
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }


    public class Holder extends RecyclerView.ViewHolder{
        TextView name, depart_station, arrive_station, depart_time, cost, seat, train;

        public Holder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            depart_station = itemView.findViewById(R.id.depart);
            arrive_station = itemView.findViewById(R.id.destination);
            depart_time = itemView.findViewById(R.id.depart_time);
            cost = itemView.findViewById(R.id.cost);
            seat = itemView.findViewById(R.id.seat);
            train = itemView.findViewById(R.id.train);

        }

    }

}
