/*
 * Shows the usable coupons from the launching intent as a list with a checkbox on each row, and
 * merges two or more selected coupons into one through a server request. Selection is stored on
 * each coupon object, while the activity keeps a running total (merged_value) and count
 * (NumOfSelectedCoupons). Row clicks and the select-all button update both, and
 * ToggleButtonTextSelection reads them to enable and label the merge button. After the user
 * confirms a dialog, a GET request sends the selected serials. mergeResponse then appends the
 * returned coupon and remembers its serial for highlighting, and UpdateRecyclerWithData removes
 * the merged coupons and resets the totals.
 */
package gr.peldero.passenger.Account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flipview.FlipView;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMyCoupons extends AppCompatActivity {

    /**
     * The list the adapter reads by position, so every addition or removal must be followed by a
     * notify call on the adapter.
     */
    ArrayList<TheCoupons> coupons;
    ShowMyCouponsAdapter adapter;
    RecyclerView rv;
    TextView no_coupons;
    LinearLayoutManager llm;
    Button merge_coupons;
    ImageView selectAll_button;
    /**
     * Flipped only by the select-all button; single row clicks leave it unchanged, so the next
     * press flips from its last value, not from what is actually checked.
     */
    Boolean allSelected = false;
    ArrayList<TheCoupons> SelectedCoupons = new ArrayList<>();
    /**
     * Sum of the values of the checked coupons, shown on the merge button and in the confirmation
     * message; the click handlers keep it in step with NumOfSelectedCoupons.
     */
    double merged_value = 0;
    int NumOfSelectedCoupons =0;

    /**
     * Serial of the coupon returned by the last successful merge; while it is the empty string,
     * onBindViewHolder highlights no row.
     */
    String ReturnedMergedID="";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_mycoupons);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        tv.setText(R.string.my_coupons);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        merge_coupons = findViewById(R.id.merge_button);
        merge_coupons.setOnClickListener(v -> {
            // Rebuilt from the flags on each coupon rather than from the counters, so the request
            // carries exactly the rows checked at press time, ordered by expiry date.
            SelectedCoupons = getSelectedCoupons(coupons);

            //Check if Number of Vouchers is more than One and call accordingly if so
            if (SelectedCoupons.size()>1) {
                //The following loop updates the selected vouchers string for passing to link below
                String SelectedVouchers = "";
                for (TheCoupons coupon : SelectedCoupons) {
                    // Builds a repeated query parameter: serials A and B give
                    // "&vouchers[]=A&vouchers[]=B", which is appended to the merge URL below.
                    SelectedVouchers += "&vouchers[]=" + coupon.getSerial();
                }

                // A lambda can only capture effectively final locals, hence this copy of the
                // string built in the loop.
                final String finalSelectedVouchers = SelectedVouchers;

                AlertDialog.Builder builder = new AlertDialog.Builder(ShowMyCoupons.this);
                builder.setPositiveButton(R.string.merge, (dialog, which) -> {
                    GET get = new GET(ShowMyCoupons.this, 0, R.style.spots_dialog, getString(R.string.merge_coupons), true, true);
                    // The raw response goes to mergeResponse, which parses it and updates the
                    // list.
                    get.gListener = (type, response) -> mergeResponse(response);
                    get.execute(MainActivity.MAIN_URL + "&c=b.customers&op=merge_vouchers" + finalSelectedVouchers);
                });

                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                builder.create();
                LayoutInflater li = LayoutInflater.from(ShowMyCoupons.this);
                View dialogTitle = li.inflate(R.layout.dialog_header, null);
                TextView headerText = dialogTitle.findViewById(R.id.tv);
                headerText.setText(R.string.merge_coupons_title);
                builder.setCustomTitle(dialogTitle);

                // The placeholder is filled with the running total merged_value, not with a sum
                // recomputed from SelectedCoupons.
                builder.setMessage(String.format(getResources().getString(R.string.merge_coupons_confirm_msg), merged_value));
                builder.show();
            }
        });

        selectAll_button = findViewById(R.id.select_all_button);
        selectAll_button.setOnClickListener(v->{
            //toggle Select All action
            allSelected = !allSelected;
            // Total and count are reset and rebuilt on every press so repeated presses never
            // double-count; when deselecting all, they stay at zero.
            merged_value = 0;
            NumOfSelectedCoupons =0;
            for (TheCoupons coupon : coupons)
            {
                coupon.setIs_Selected(allSelected ? 1 : 0);

                if(allSelected) {
                    merged_value += coupon.getValue();
                    // Set to the whole list size on each pass, so the final value is the same
                    // however many times the loop runs.
                    NumOfSelectedCoupons = coupons.size();
                }
            }
            ToggleButtonTextSelection();
            //notify data change to reflect it on the screen
            adapter.notifyDataSetChanged();
        });

        llm = new LinearLayoutManager(this);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(llm);
        no_coupons = findViewById(R.id.no_coupons);
        no_coupons.setVisibility(View.GONE);
        // The merge button starts hidden and becomes visible only once ToggleButtonTextSelection
        // sees at least two selected coupons.
        merge_coupons.setVisibility(View.GONE);
        selectAll_button.setVisibility(View.GONE);

        Intent intent = getIntent();

        // Keeps only coupons flagged usable, ordered by expiry. The adapter is created only when
        // at least one remains; otherwise the empty-state text is shown.
        coupons = getUsableCoupons(intent.getParcelableArrayListExtra("coupons"));

        if (coupons.size() > 0) {
            adapter = new ShowMyCouponsAdapter();
            rv.setHasFixedSize(true);
            rv.setAdapter(adapter);
        } else {
            no_coupons.setVisibility(View.VISIBLE);
            merge_coupons.setVisibility(View.GONE);
            selectAll_button.setVisibility(View.GONE);
        }
    }

    /**
     * With fewer than two selected coupons, the button is disabled with black text but is not
     * hidden. From two up it is shown and enabled with white text, and its label carries the
     * total: coupons worth 5 and 7.5 add " (", the euro sign, 12.5 as formatted by
     * Utils.getFormattedPrice, and ")".
     */
    private void ToggleButtonTextSelection()
    {
        if(NumOfSelectedCoupons<2)
        {
            merge_coupons.setEnabled(false);
            merge_coupons.setTextColor(ContextCompat.getColor(ShowMyCoupons.this, R.color.black));
            merge_coupons.setText(getString(R.string.merge_coupons));
        }
        else {
            merge_coupons.setVisibility(View.VISIBLE);
            String txt = getString(R.string.merge_coupons)+" ("+getString(R.string.currency_euro)+Utils.getFormattedPrice(merged_value, false)+")";
            merge_coupons.setText(txt);
            merge_coupons.setEnabled(true);
            merge_coupons.setTextColor(ContextCompat.getColor(ShowMyCoupons.this, R.color.white));
        }
    }

    /**
     * Sorts through Utils.orderByExpireDate, then keeps entries whose is_usable flag is 1 in a
     * newly built list.
     */
    private ArrayList<TheCoupons> getUsableCoupons(ArrayList<TheCoupons> coupons) {
        //order by expire date
        coupons = Utils.orderByExpireDate(coupons);
        ArrayList<TheCoupons> ready_coupons =  new ArrayList<>();

        for (TheCoupons coupon : coupons) {
            if (coupon.getIs_usable() == 1) {
                ready_coupons.add(coupon);
            }
        }

        return ready_coupons;
    }

    /**
     * Same ordering and usable filter as getUsableCoupons, also requiring the selected flag to be
     * 1.
     */
    private ArrayList<TheCoupons> getSelectedCoupons(ArrayList<TheCoupons> coupons) {
        //order by expire date
        coupons = Utils.orderByExpireDate(coupons);
        ArrayList<TheCoupons> ready_coupons =  new ArrayList<>();

        for (TheCoupons coupon : coupons) {
            if (coupon.getIs_usable() == 1 && coupon.getIs_Selected() == 1) {
                ready_coupons.add(coupon);
            }
        }

        return ready_coupons;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up arrow, closes the screen the same way the back
        // button does.
        super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private class ShowMyCouponsAdapter extends RecyclerView.Adapter<ShowMyCouponsAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(ShowMyCoupons.this).inflate(R.layout.coupons_row2, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Recycled holders keep their old checkbox state, so the checkbox is always reset from
            // the coupon's selected flag.
            TheCoupons c = coupons.get(position);

            holder.id.setText(c.getSerial_pretty());
            holder.value.setText(Utils.getFormattedPrice(c.getValue(), true));
            holder.expires.setText(c.getExpire_date());

            Boolean isChecked = (c.getIs_Selected() == 1) ? true : false;

            holder.coupon_sel.setChecked(isChecked);
            // The card background is set in both branches so that a recycled card never keeps the
            // highlight of an earlier row.
            CardView cv_check =  holder.itemView.findViewById(R.id.VoucherBackface);
            //highlight the voucher created by the last merge
            if(!ReturnedMergedID.equals("") && c.getSerial() == ReturnedMergedID) {
                    cv_check.setCardBackgroundColor(ContextCompat.getColor(ShowMyCoupons.this, R.color.light_grey));
                }
            else
                {
                    cv_check.setCardBackgroundColor(ContextCompat.getColor(ShowMyCoupons.this, R.color.cardview_light_background));
            }

            CheckBox coupon_sel = cv_check.findViewById(R.id.coupon_sel);
        }

        @Override
        public int getItemCount() {
            return coupons == null ? 0 : coupons.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView id, value, expires;
            CheckBox coupon_sel;
            FlipView fv;

            Holder(View itemView) {
                super(itemView);
                id = itemView.findViewById(R.id.id);
                value = itemView.findViewById(R.id.value);
                expires = itemView.findViewById(R.id.expires);
                coupon_sel = itemView.findViewById(R.id.coupon_sel);

                // The toggle reads the coupon's flag, not the checkbox, and adjusts total and
                // count to match. On deselect, both are reduced only while merged_value is above
                // zero.
                coupon_sel.setOnClickListener(v->{
                    // getAdapterPosition gives the row's current position, so a click still maps
                    // to the right coupon after earlier rows were removed.
                    int pos = getAdapterPosition();
                    if (coupons.get(pos).getIs_Selected() == 1) {
                        coupon_sel.setChecked(false);
                        coupons.get(pos).setIs_Selected(0);
                        if(merged_value>0)
                        {
                            merged_value -= coupons.get(pos).getValue();
                            --NumOfSelectedCoupons;
                        }
                    } else {
                        coupon_sel.setChecked(true);
                        coupons.get(pos).setIs_Selected(1);
                        merged_value += coupons.get(pos).getValue();
                        ++NumOfSelectedCoupons;
                    }
                    ToggleButtonTextSelection();
                    //notify data change to reflect it on the screen
                    adapter.notifyItemChanged(getLayoutPosition());
                });
            }
        }
    }

    /**
     * Walks the list backwards so that each removal does not shift indices still to be visited:
     * for [A*, B, C*] it removes C at index 2, then A at index 0. Afterwards it clears both
     * counters and refreshes the button.
     */
    private void UpdateRecyclerWithData(){
        // Update the recyclerView, hiding the vouchers consumed
        for(int i = coupons.size()-1;i>=0;i--)
        {
            if(coupons.get(i).getIs_Selected() ==1)
            {
                    coupons.get(i).setIs_usable(0);
                    coupons.get(i).setIs_Selected(0);
                    coupons.remove(coupons.get(i));
            }
        }
        int recyclerItemCount = coupons.size();
        adapter.notifyDataSetChanged();
        // mergeResponse appended the new coupon before calling this method, so scrolling to the
        // last index brings it into view.
        llm.scrollToPosition(recyclerItemCount-1);
        NumOfSelectedCoupons =0;
        merged_value=0;
        // A single remaining coupon cannot be merged with anything, so both controls are hidden.
        if(recyclerItemCount==1){
            merge_coupons.setVisibility(View.GONE);
            selectAll_button.setVisibility(View.GONE);
        }else {
            ToggleButtonTextSelection();
        }
    }

    /*
    * Parses the merge response.
    * On success the new voucher is added to the list, its serial is kept for highlighting
    * and the merged vouchers are removed from the list.
    */
    private void mergeResponse(String response) {

        try {
            // Expects an int "status". When it is 1, a "data" object with "id", "amount", "month"
            // and "year" is expected. A missing key or malformed JSON throws JSONException, which
            // ends in the failure dialog below.
            JSONObject jo = new JSONObject(response);
            int status = jo.getInt("status");
            if (status == 1) {
                JSONObject data = jo.getJSONObject("data");

                String vnr = data.getString("id");
                // The spaced form of the id is kept for display, and the form with spaces removed
                // is stored and used to highlight the row.
                String ID = vnr.replace(" ", "");
                String vvalue = data.getString("amount");
                double val = Double.parseDouble(vvalue);
                // Two-digit year gets the "20" prefix: month "07" and year "25" give "07/2025".
                String expires_at = data.getString("month") + "/20" + data.getString("year");

                //create new entry and add it to the ArrayList
                coupons.add(new TheCoupons(ID,vnr,val,expires_at,"",1,0,0));

                String success_msg;
                String lang = Locale.getDefault().getLanguage();
                // The message is built inline: Greek text for the Greek locale, English for every
                // other locale.
                if (lang.equals("el")) {
                    success_msg = "Η συγχώνευση των κουπονιών ολοκληρώθηκε με επιτυχία. "
                            + "Το νέο κουπόνι που δημιουργήθηκε έχει κωδικό: \n" + vnr + " και \n"
                            + "αξία: " + vvalue + "€";
                } else {
                    success_msg = "Merging of the selected vouchers has completed successfully. "
                            + "The resulting voucher ID is: \n" + vnr + " \n and it's value is: "
                            + vvalue + "€";
                }

                //Show successful message to user
                Utils.showDismissDialog(this, getString(R.string.merge_coupons_title), success_msg);
                //Assign the new created serial to the "Global" variable for use in onBindViewHolder
                ReturnedMergedID = ID;

                //Update recyclerView!
                UpdateRecyclerWithData();

            } else {
                //show fail message to user
                Utils.showDismissDialog(this, getString(R.string.merge_coupons_title), getString(R.string.merge_coupons_failed));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            //show fail message to user
            Utils.showDismissDialog(this, getString(R.string.merge_coupons_title), getString(R.string.merge_coupons_failed));
        }
    }
}
