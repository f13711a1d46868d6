/*
 * Shows the user's promotions in a RecyclerView and lets the user pick one to apply to a booking.
 * The constructor sorts the promotions by expiry date, and each row shows a label and info text in
 * Greek or English, chosen by the device language. Tapping a row opens a yes/no dialog. Yes copies
 * the chosen promo into static fields on Promos, sets Utils.USE_PROMO and
 * MainActivity.loadBookingFR, then brings MainActivity back to the front.
 */
package gr.peldero.passenger.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Account.Promos;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.ThePromos;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PromosAdapter extends RecyclerView.Adapter<PromosAdapter.Holder> {
    private Activity activity;
    private DateTimeFormatter dtf;
    private ArrayList<ThePromos> promos;

    public PromosAdapter(Activity activity) {
        // The pattern must match the text that Utils.getPromoDate produces, because orderByDate
        // parses that text back into dates.
        this.dtf = DateTimeFormat.forPattern("EEE, dd MMM yyyy");
        this.activity = activity;
        this.promos = new ArrayList();
        // If sorting throws, for example because a date string does not fit dtf's pattern, the
        // catch keeps the promotions in the order given by getPromos.
        try {
            this.promos = orderByDate(MainActivity.user.getPromos());
        } catch (Exception e) {
            e.printStackTrace();
            this.promos = MainActivity.user.getPromos();
        }
    }

    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new Holder(LayoutInflater.from(this.activity).inflate(R.layout.promo_row2, viewGroup, false));
    }

    public void onBindViewHolder(Holder holder, int position) {

        ThePromos promo = this.promos.get(position);

        // Only the language code "el" selects the Greek fields. Every other locale falls back to
        // English.
        if (Locale.getDefault().getLanguage().equals("el")) {
            holder.label.setText(promo.getLabel_el());
        } else {
            holder.label.setText(promo.getLabel_en());
        }

        if (Locale.getDefault().getLanguage().equals("el")) {
            holder.info.setText(promo.getInfo_el());
        } else {
            holder.info.setText(promo.getInfo_en());
        }

        // Shows the same formatted string that orderByDate parses for sorting.
        holder.expire_date.setText(Utils.getPromoDate(promo.getValid_until()));
    }

    public int getItemCount() {
        return MainActivity.user.getPromos().size();
    }

    // Sorts the list in place by expiry date, earliest first
    private ArrayList<ThePromos> orderByDate(ArrayList<ThePromos> promos) {
        // Each comparison turns valid_until into display text and then parses it into a LocalDate.
        // Comparing LocalDates orders the dates by calendar, not by the letters of the string.
        Collections.sort(promos, (o1, o2) -> dtf.parseLocalDate(
                Utils.getPromoDate(o1.getValid_until())).compareTo(dtf.parseLocalDate(Utils.getPromoDate(o2.getValid_until()))));
        return promos;
    }

    private void showDialog(final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
                .setPositiveButton(this.activity.getString(R.string.yes), (dialog, which) -> {

                    // The position is captured when the row is tapped and indexes this.promos, the
                    // sorted list.
                    ThePromos promo = PromosAdapter.this.promos.get(position);


                    // These static fields carry the chosen promo to whatever screen reads Promos
                    // after MainActivity restarts.
                    Promos.offer_id = promo.getToken_id();
                    Promos.label_el = promo.getLabel_el();
                    Promos.label_en = promo.getLabel_en();
                    Promos.info_el = promo.getInfo_el();
                    Promos.info_en = promo.getInfo_en();
                    Utils.USE_PROMO = true;
                    MainActivity.loadBookingFR = true;

                    Intent intent = new Intent(PromosAdapter.this.activity, MainActivity.class);
                    // CLEAR_TOP finishes any activities above an existing MainActivity instead of
                    // stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PromosAdapter.this.activity.startActivity(intent);
                }).setNegativeButton(this.activity.getString(R.string.no), (dialog, which) -> {
                    // Clears the flag, so an earlier "yes" does not stay in effect after a later
                    // "no".
                    Utils.USE_PROMO = false;
                    dialog.dismiss();
                }).create();

        // getWindow is reached only after create(), and the animation is set before show() so it
        // applies when the dialog opens.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animations;

        View header = LayoutInflater.from(this.activity).inflate(R.layout.dialog_header, null);
        ((TextView) header.findViewById(R.id.tv)).setText(this.activity.getString(R.string.use_promo1));
        alertDialog.setCustomTitle(header);

        alertDialog.setMessage(this.activity.getString(R.string.use_promo2));
        // With cancel turned off, the dialog closes only through the yes or no buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public class Holder extends RecyclerView.ViewHolder {
        ImageView promo_icon;
        TextView info;
        TextView label;
        TextView expire_date;

        public Holder(View itemView) {
            super(itemView);
            this.promo_icon = itemView.findViewById(R.id.promo_icon);
            this.info = itemView.findViewById(R.id.info);
            this.label = itemView.findViewById(R.id.label);
            this.expire_date = itemView.findViewById(R.id.expire_date);

            // getLayoutPosition is read at click time, so a recycled holder reports the row it
            // currently shows.
            itemView.setOnClickListener(v -> PromosAdapter.this.showDialog(getLayoutPosition()));
        }
    }
}
