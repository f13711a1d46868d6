/*
 * Builds one ticket page from a parcelable leg. newInstance stores the leg in the arguments, and
 * onCreateView inflates show_ticket and hides the parts the pager activity supplies. It then calls
 * showTheTicket, which fills the text views, draws the QR from the leg's binary, picks the logo
 * with setUpLogo and shows the expired mark by isExpired. The ticket layout is exposed to the host
 * through getScannedTicketDisplayLayout.
 */
package gr.peldero.passenger.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import gr.peldero.passenger.POJOS.TheTickets;
import gr.peldero.passenger.QRBitmap;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One leg of a stored ticket (ScannedTicketActivity pages them): the ticket with its QR code,
 * drawn in the show_ticket layout like ShowAccountTicket does for an account ticket.
 */
public class ScannedTicketFragment extends Fragment {

    private static final String ARG_TICKET = "theTicket";
    /**
     * dtf1 parses the stored yyyyMMdd date; dtf2 prints the full weekday, day, month and year
     * line, and dtf3 the short day/month form.
     */
    private final DateTimeFormatter dtf1 = DateTimeFormat.forPattern("yyyyMMdd");
    private final DateTimeFormatter dtf2 = DateTimeFormat.forPattern("EEE dd MMMM yyyy");
    private final DateTimeFormatter dtf3 = DateTimeFormat.forPattern("dd/MM");

    /**
     * Set in onCreateView, so getScannedTicketDisplayLayout returns null before the view exists.
     */
    private RelativeLayout scannedTicketDisplayLayout;

    public static ScannedTicketFragment newInstance(TheTickets theTicket) {
        ScannedTicketFragment fragment = new ScannedTicketFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TICKET, theTicket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.show_ticket, container, false);
        // the activity has its own toolbar and popup; the ticket is already stored
        v.findViewById(R.id.toolbar).setVisibility(View.GONE);
        v.findViewById(R.id.tract_trip).setVisibility(View.GONE);
        v.findViewById(R.id.store_to_db).setVisibility(View.GONE);
        scannedTicketDisplayLayout = v.findViewById(R.id.ticket_display_layout);
        // Without arguments or a ticket, the layout keeps its default content.
        TheTickets theTicket = getArguments() != null ? getArguments().getParcelable(ARG_TICKET) : null;
        if (theTicket != null) {
            showTheTicket(v, theTicket);
        }
        return v;
    }

    public RelativeLayout getScannedTicketDisplayLayout() {
        return scannedTicketDisplayLayout;
    }

    private void showTheTicket(View v, TheTickets ticket) {
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        TextView tv = v.findViewById(R.id.from);
        if (greek) {
            tv.setText(Utils.getFullStationName(getContext(), ticket.getDepStation()));
            tv = v.findViewById(R.id.to);
            tv.setText(Utils.getFullStationName(getContext(), ticket.getArrStation()));
        } else {
            tv.setText(Utils.getFullENName(getContext(), ticket.getDepStation()));
            tv = v.findViewById(R.id.to);
            tv.setText(Utils.getFullENName(getContext(), ticket.getArrStation()));
        }
        tv = v.findViewById(R.id.from_short);
        tv.setText(ticket.getDepStation());
        tv = v.findViewById(R.id.to_short);
        tv.setText(ticket.getArrStation());
        tv = v.findViewById(R.id.name);
        tv.setText(ticket.getName());
        tv = v.findViewById(R.id.discount);
        // The Greek discount label is the default. The English one replaces it only outside the
        // Greek locale and only when present.
        String discount = ticket.getEkpt_label_el();
        if (!greek && ticket.getEkpt_label_en() != null) {
            discount = ticket.getEkpt_label_en();
        }
        tv.setText(discount);
        tv = v.findViewById(R.id.travel_type);
        // An isReturn of 1 marks the return leg; any other value is shown as a forward trip.
        tv.setText(ticket.getIsReturn() == 1 ? getString(R.string.return_) : getString(R.string.forward));
        tv = v.findViewById(R.id.seat);
        tv.setText(ticket.getSeat());
        tv = v.findViewById(R.id.train);
        tv.setText(ticket.getTrain());
        // Parsed once and shared by the logo, the two date texts and the expiry check.
        LocalDate date = dtf1.parseLocalDate(ticket.getDepartDate());
        setUpLogo(v, date);
        tv = v.findViewById(R.id.date_full);
        tv.setText(dtf2.print(date));
        tv = v.findViewById(R.id.date_short);
        tv.setText(dtf3.print(date));
        tv = v.findViewById(R.id.from_time);
        tv.setText("(".concat(Utils.getFormattedTime(ticket.getDepTime())).concat(")"));
        tv = v.findViewById(R.id.webticket_id);
        // Shown as the web ticket id, a slash, then the validation code.
        tv.setText(String.valueOf(ticket.getWebTicketID()).concat("/").concat(String.valueOf(ticket.getValidation_code())));
        ImageView qr = v.findViewById(R.id.qr);
        // The QR image is generated from the leg's stored binary field.
        qr.setImageBitmap(QRBitmap.createQR(ticket.getBinary()));
        ImageView expired = v.findViewById(R.id.expired);
        expired.setVisibility(isExpired(ticket, date) ? View.VISIBLE : View.GONE);
    }

    // the night trains 600/601 still run on the day after their departure date
    private boolean isExpired(TheTickets ticket, LocalDate departDate) {
        String train = ticket.getTrain();
        LocalDate travelDate = departDate;
        if ("600".equals(train) || "601".equals(train) || "600\u0391".equals(train) || "601\u0391".equals(train)) {
            travelDate = departDate.plusDays(1);
        }
        // A ticket expires only after its travel date has passed. A night train leaving on day D
        // still shows as valid on D+1 and shows as expired from D+2.
        return travelDate.isBefore(LocalDate.now());
    }

    private void setUpLogo(View v, LocalDate date) {
        ImageView logo = v.findViewById(R.id.logo);
        boolean greek = Locale.getDefault().getLanguage().equals("el");
        // The holiday logo covers all of December, since a day >= 1 always holds, and January 1 to
        // 7. Every other date gets the regular logo, each in a Greek or English variant.
        if ((date.getMonthOfYear() == 12 && date.getDayOfMonth() >= 1) ||
                (date.getMonthOfYear() == 1 && date.getDayOfMonth() < 8)) {
            logo.setImageDrawable(ContextCompat.getDrawable(requireContext(), greek ? R.drawable.logo_christmas : R.drawable.logo_christmas_en));
        } else {
            logo.setImageDrawable(ContextCompat.getDrawable(requireContext(), greek ? R.drawable.logo : R.drawable.logo_en));
        }
    }
}
