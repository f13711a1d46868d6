/*
 * Lists wagons with their available-seat text and highlights at most one row, tracked in a static
 * selected_wagon index separate from AdapterSeatWagon's. Tapping a row rebinds the old highlight
 * and moves it to that row, or clears it on a second tap of the same row. The tapped position
 * alone is then passed to wagonListener, which must be set before any click.
 */
package gr.peldero.passenger.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.TheWagon;
import gr.peldero.passenger.R;

import java.util.ArrayList;

public class AdapterSelectSeatWagon extends RecyclerView.Adapter<AdapterSelectSeatWagon.Holder> {
    private final Context context;
    private final ArrayList<TheWagon> wagons;
    /**
     * Static, so it starts at 0, highlighting the first row, and the chosen index is shared by
     * every instance of this adapter.
     */
    public static int selected_wagon;

    public AdapterWagonListener wagonListener;

    public AdapterSelectSeatWagon(Context context, ArrayList<TheWagon> wagons){
        this.context = context;
        this.wagons = wagons;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.wagon_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.wagonTV.setText(wagons.get(position).getWagon());
        holder.availableSeatsTV.setText(wagons.get(position).getAvailableSeats());

        if (selected_wagon == position) {
            holder.cv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            holder.wagonTV.setTextColor(ContextCompat.getColor(context, R.color.cardview_light_background));
            holder.availableSeatsTV.setTextColor(ContextCompat.getColor(context, R.color.cardview_light_background));

        } else{
            holder.cv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardview_light_background));
            holder.wagonTV.setTextColor(ContextCompat.getColor(context, R.color.cardview_dark_background));
            holder.availableSeatsTV.setTextColor(ContextCompat.getColor(context, R.color.cardview_dark_background));
        }
    }

    @Override
    public int getItemCount() {
        return wagons.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView wagonTV, availableSeatsTV;
        CardView cv;

        Holder(View v){
            super(v);
            cv = v.findViewById(R.id.cv);
            wagonTV = v.findViewById(R.id.wagon_name);
            availableSeatsTV = v.findViewById(R.id.wagon_seats);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The old row is rebound first so it loses its accent colors before the index moves.
            notifyItemChanged(selected_wagon);
            if (selected_wagon != getLayoutPosition())
                selected_wagon = getLayoutPosition();
            else
                selected_wagon = RecyclerView.NO_POSITION;

            // If the tap cleared the selection, the index is now NO_POSITION and the tapped row
            // was already repainted by the earlier call.
            notifyItemChanged(selected_wagon);
            wagonListener.getClickedWagon(getLayoutPosition());
        }
    }

    public interface AdapterWagonListener {
        void getClickedWagon(int position);
    }
}
