/*
 * Shows a passing train's stops as a list with one fixed header row on top. Position 0 is always
 * the header and position n shows stop n - 1. Each stop row shows station, time and delay, and the
 * delay is colored by whether it holds a real value.
 */
package gr.peldero.passenger.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.ThePassingTrains;
import gr.peldero.passenger.R;

import java.util.ArrayList;

public class AdapterShowPassingTrainStops extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<ThePassingTrains> stops;
    Context context;
    private final int HEADER = 0, ITEM = 1;

    public AdapterShowPassingTrainStops(Context context, ArrayList<ThePassingTrains> stops){
        this.stops = stops;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER)
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.show_passing_train_header, parent, false));
        else
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.show_passing_train_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder){
            // Shifts by one because the header occupies position 0, so position 1 shows the first
            // stop.
            ThePassingTrains tp = stops.get(position - 1);

            ((ItemHolder)holder).station.setText(tp.getStat());
            ((ItemHolder)holder).time.setText(tp.getOra());

            String del = tp.getDelay();
            ((ItemHolder)holder).delay.setText(tp.getDelay());

            // A delay of exactly "-" is shown in black as no delay; any other text, including
            // other forms of zero, is shown in red.
            if (del.equals("-"))
                ((ItemHolder)holder).delay.setTextColor(ContextCompat.getColor(context, R.color.black));
            else
                ((ItemHolder)holder).delay.setTextColor(ContextCompat.getColor(context, R.color.red));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty stop list still shows the header alone.
        return stops.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return HEADER;
        else
            return ITEM;
    }

    private class ItemHolder extends RecyclerView.ViewHolder{
        TextView station, time, delay;

        ItemHolder(View v){
            super(v);

            time = v.findViewById(R.id.time);
            station = v.findViewById(R.id.station);
            delay = v.findViewById(R.id.delay);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder{

        HeaderHolder(View v){
            super(v);
        }
    }
}
