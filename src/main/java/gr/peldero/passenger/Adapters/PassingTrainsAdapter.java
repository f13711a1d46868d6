/*
 * Shows one row per train record, giving the train, a time, the from and to values and two further
 * times. Tapping a row opens ShowPassingTrain for that train. The row's train value and the single
 * date string given to the constructor travel as intent extras, so every row forwards the same
 * date.
 */
package gr.peldero.passenger.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.ThePassingTrains;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ShowPassingTrain;

import java.util.ArrayList;

public class PassingTrainsAdapter extends RecyclerView.Adapter<PassingTrainsAdapter.Holder> {

    private ArrayList<ThePassingTrains> trains;
    private Context context;
    /**
     * One date for the whole list, forwarded unchanged with every tap.
     */
    private String date;

    public PassingTrainsAdapter(Context context, ArrayList<ThePassingTrains> trains, String date){
        this.trains = trains;
        this.context = context;
        this.date = date;
    }

    /**
     * The holder is its own click listener and registers itself on the whole row view in the
     * constructor.
     */
    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView pass_by_tv, train_tv, from_tv, to_tv, depart_time_tv, arrival_time_tv;
        CardView passingCV;
        Holder(@NonNull View itemView) {
            super(itemView);
            passingCV = itemView.findViewById(R.id.passing_train_cv);
            pass_by_tv = itemView.findViewById(R.id.pass_by_tv);
            train_tv = itemView.findViewById(R.id.train_tv);
            from_tv = itemView.findViewById(R.id.from_tv);
            to_tv = itemView.findViewById(R.id.to_tv);
            depart_time_tv = itemView.findViewById(R.id.depart_time);
            arrival_time_tv = itemView.findViewById(R.id.arrival_time);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, ShowPassingTrain.class);
            i.putExtra("train", trains.get(getLayoutPosition()).getTreno());
            i.putExtra("date", date);
            context.startActivity(i);
        }
    }

    @NonNull
    @Override
    public PassingTrainsAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PassingTrainsAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.passing_train_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PassingTrainsAdapter.Holder holder, final int position) {
        // Each text view is filled directly from one getter of the record; for example, getOra
        // goes into pass_by_tv and getTreno into train_tv.
        ThePassingTrains currentTrain = trains.get(position);
        holder.train_tv.setText(currentTrain.getTreno());
        holder.pass_by_tv.setText(currentTrain.getOra());
        holder.from_tv.setText(currentTrain.getApo());
        holder.to_tv.setText(currentTrain.getPros());
        holder.depart_time_tv.setText(currentTrain.getT_apo());
        holder.arrival_time_tv.setText(currentTrain.getT_ews());
    }

    @Override
    public int getItemCount() {
        return trains.size();
    }
}
