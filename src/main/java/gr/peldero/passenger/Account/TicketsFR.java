/*
 * Shows one tab of purchased tickets from the fragment's arguments, choosing between a
 * session-expired message, an empty message and a list. The tab number read in onCreateView is
 * kept in a field so that the inner adapter's click handler can pass it on together with the
 * ticket's id, code and serial. The adapter only binds rows; it never changes the list it is
 * given.
 */
package gr.peldero.passenger.Account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.MyTickets;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;

/**
 * One tab of ShowMyTickets: the account's purchased tickets of list_purchases, argument "position"
 * 0 = active, 1 = expired, 2 = cancelled ("tickets" is null when the session has expired).
 * A click opens ShowAccountTicket with extras id, code, serial and position.
 */
public class TicketsFR extends Fragment {

    /**
     * Tab index from the arguments, kept for showTicket; inside the adapter it is hidden by
     * onBindViewHolder's position parameter, which is the row index.
     */
    private int position;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tickets_list, container, false);
        RecyclerView rv = v.findViewById(R.id.tickets_rv);
        TextView noTickets = v.findViewById(R.id.no_tickets);

        // Whoever creates the fragment must set its arguments; without them this line throws.
        ArrayList<MyTickets> tickets = getArguments().getParcelableArrayList("tickets");
        position = getArguments().getInt("position");

        if (tickets == null) {
            // A null list reuses the no-tickets view, replacing its text with session_expired.
            noTickets.setText(R.string.session_expired);
            noTickets.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        } else if (tickets.isEmpty()) {
            noTickets.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        } else {
            noTickets.setVisibility(View.GONE);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            rv.setAdapter(new Adapter(tickets));
        }
        return v;
    }

    private void showTicket(MyTickets ticket) {
        Intent intent = new Intent(getActivity(), ShowAccountTicket.class);
        intent.putExtra("id", ticket.getId());
        intent.putExtra("code", ticket.getCode());
        intent.putExtra("serial", ticket.getSerial());
        // The tab, not the row, goes to ShowAccountTicket.
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final ArrayList<MyTickets> tickets;

        Adapter(ArrayList<MyTickets> tickets) {
            this.tickets = tickets;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.ticket_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            MyTickets ticket = tickets.get(position);
            holder.from.setText(ticket.getFrom());
            holder.to.setText(ticket.getTo());
            holder.date.setText(ticket.getTravel_date());
            // Only the departure time is reformatted; the date is shown as the ticket holds it.
            holder.time.setText(Utils.getFormattedTime(ticket.getFromTime()));
            holder.train.setText(ticket.getTrain());
            holder.name.setText(ticket.getName());
            // The listener captures this row's ticket, so a recycled holder gets a new listener on
            // each bind.
            holder.itemView.setOnClickListener(view -> showTicket(ticket));
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

        /**
         * Looks up the six text views once per holder, so binding does not search the row layout
         * again.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView from, to, date, time, train, name;

            Holder(@NonNull View itemView) {
                super(itemView);
                from = itemView.findViewById(R.id.ticket_row_from);
                to = itemView.findViewById(R.id.ticket_row_to);
                date = itemView.findViewById(R.id.ticket_row_date);
                time = itemView.findViewById(R.id.ticket_row_time);
                train = itemView.findViewById(R.id.ticket_row_train);
                name = itemView.findViewById(R.id.ticket_row_name);
            }
        }
    }
}
