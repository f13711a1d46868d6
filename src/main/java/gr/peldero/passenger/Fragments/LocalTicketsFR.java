/*
 * Filters a shared ticket list into one tab and opens a chosen ticket. onCreateView reads the full
 * list and a tab position from the arguments, keeps every ticket in allTickets, and passes only
 * the matching ones to the inner Adapter. A row click calls showTicket. It searches allTickets,
 * not just the shown rows, for legs sharing the ticket's web ticket id, reloads each from
 * DatabaseNew and starts ScannedTicketActivity with them.
 */
package gr.peldero.passenger.Fragments;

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

import gr.peldero.passenger.DatabaseNew;
import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.R;
import gr.peldero.passenger.ScannedTicketActivity;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One tab of MyLocalTicketsFR: the tickets saved on the device (DatabaseNew.getTicketsForAdapter), argument
 * "position" 0 = active (travel date today or later), 1 = inactive. A click opens the ticket with its QR
 * (its legs, read in full with getTicketForSerial) in ScannedTicketActivity.
 */
public class LocalTicketsFR extends Fragment {

    /**
     * dtf1 parses the stored yyyyMMdd departure date; dtf2 prints it on rows in the device's
     * default locale.
     */
    private final DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");
    private final DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EE dd MMM");
    /**
     * Holds the tickets of both tabs, so showTicket can group legs that fall into different tabs.
     */
    private ArrayList<TheTickets> allTickets;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tickets_list, container, false);
        RecyclerView rv = v.findViewById(R.id.tickets_rv);
        TextView noTickets = v.findViewById(R.id.no_tickets);

        allTickets = getArguments().getParcelableArrayList("tickets");
        int position = getArguments().getInt("position");
        // A missing list is treated as empty, which shows the no-tickets message.
        if (allTickets == null) {
            allTickets = new ArrayList<>();
        }
        ArrayList<TheTickets> shown = new ArrayList<>();
        for (TheTickets ticket : allTickets) {
            // A ticket counts as inactive only when its date is strictly before today, so a ticket
            // for today stays in the active tab.
            boolean inactive = dtf1.parseLocalDate(ticket.getDepartDate()).isBefore(LocalDate.now());
            // A position other than 0 or 1 matches nothing and shows the empty message.
            if ((position == 0 && !inactive) || (position == 1 && inactive)) {
                shown.add(ticket);
            }
        }

        if (shown.isEmpty()) {
            noTickets.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        } else {
            noTickets.setVisibility(View.GONE);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            rv.setAdapter(new Adapter(shown));
        }
        return v;
    }

    // the legs of the clicked ticket, with binary (QR), seat and check code from the database
    private void showTicket(TheTickets clicked) {
        DatabaseNew db = new DatabaseNew(getContext());
        ArrayList<TheTickets> legs = new ArrayList<>();
        for (TheTickets ticket : allTickets) {
            // The identity check keeps the clicked ticket even when its web ticket id is null. A
            // non-null id also pulls in every other ticket with the same id.
            if (ticket == clicked || (clicked.getWebTicketID() != null && clicked.getWebTicketID().equals(ticket.getWebTicketID()))) {
                // Each leg is reloaded by serial number. A null result is skipped rather than
                // stopping the loop.
                TheTickets leg = db.getTicketForSerial(ticket.getSn());
                if (leg != null) {
                    legs.add(leg);
                }
            }
        }
        // With no leg found there is nothing to display, so the user gets an error toast instead
        // of an empty ticket screen.
        if (legs.isEmpty()) {
            Utils.showToast(getContext(), getString(R.string.ticket_download_error));
            return;
        }
        Intent intent = new Intent(getActivity(), ScannedTicketActivity.class);
        intent.putParcelableArrayListExtra("theTickets", legs);
        startActivity(intent);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final ArrayList<TheTickets> tickets;

        Adapter(ArrayList<TheTickets> tickets) {
            this.tickets = tickets;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.ticket_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            TheTickets ticket = tickets.get(position);
            // The Greek locale shows the Greek full station names; any other language shows the
            // English ones.
            if (Locale.getDefault().getLanguage().equals("el")) {
                holder.from.setText(Utils.getFullStationName(getContext(), ticket.getDepStation()));
                holder.to.setText(Utils.getFullStationName(getContext(), ticket.getArrStation()));
            } else {
                holder.from.setText(Utils.getFullENName(getContext(), ticket.getDepStation()));
                holder.to.setText(Utils.getFullENName(getContext(), ticket.getArrStation()));
            }
            // The date is parsed from yyyyMMdd and reprinted as weekday, day and short month.
            holder.date.setText(dtf2.print(dtf1.parseLocalDate(ticket.getDepartDate())));
            holder.time.setText(Utils.getFormattedTime(ticket.getDepTime()));
            holder.train.setText(ticket.getTrain());
            holder.name.setText(ticket.getName());
            // The lambda captures this row's ticket, so a click opens the item bound at that
            // moment.
            holder.itemView.setOnClickListener(view -> showTicket(ticket));
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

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
