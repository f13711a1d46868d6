/*
 * Keeps an editable list of voucher codes typed by the user, checks each complete code against the
 * server, and shows the total of usable voucher values on an external button. The list starts with
 * one blank entry. The external new_coupon icon appends more blank entries, and each row's delete
 * icon removes its entry. Typing an 18-character code into an unvalidated row calls
 * validateCoupon, whose reply marks the entry as used, usable or not found, rewrites its text and
 * refreshes the row. updateButtonPrice then sums the entries whose is_usable is 1.
 */
package gr.peldero.passenger.Adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Asyncs.GET;
import gr.peldero.passenger.MainActivity;
import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.WebPayment;

import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONObject;

public class ManualCouponsAdapter extends RecyclerView.Adapter<ManualCouponsAdapter.Holder> {

    private Button add_coupon;
    private Activity activity;
    /**
     * Static, so it is shared by every instance and readable from other classes; each constructor
     * call replaces it with a fresh list, discarding any earlier entries.
     */
    public static ArrayList<TheCoupons> coupons;
    private ImageView new_coupon;
    /**
     * Guards onTextChanged against the text changes that follow a server reply. validateCoupon
     * sets it true, the next onTextChanged skips validation and clears it again, so the setText
     * and rebind after a reply do not start another check.
     */
    private boolean is_first_text_change;

    public  ManualCouponsAdapter(Activity activity, ImageView new_coupon, Button add_coupon){
        this.activity = activity;
        coupons = new ArrayList<>();
        // The list opens with one blank entry so there is a field to type the first code into.
        coupons.add(new TheCoupons(-1));
        this.new_coupon = new_coupon;
        this.add_coupon = add_coupon;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.account_coupons_row2, parent, false));
    }

    public class Holder extends RecyclerView.ViewHolder {
        EditText couponET;
        ImageView add, delete_coupon, divider;

        public Holder(final View itemView) {
            super(itemView);

            couponET = itemView.findViewById(R.id.coupon_et);
            add = itemView.findViewById(R.id.new_coupon);
            delete_coupon = itemView.findViewById(R.id.delete_coupon);
            divider = itemView.findViewById(R.id.divider);

            // Captured so the listeners below ask for the holder's layout position when they fire,
            // not when it is created; holders are reused for different positions.
            final Holder holder = this;

            // Rebuilds the list without the entry at this row's current position. It then
            // refreshes every row and recomputes the total, so a removed usable voucher stops
            // counting.
            delete_coupon.setOnClickListener(v->{
                ArrayList<TheCoupons> theCoupons = new ArrayList<>();
                for(int i=0; i<coupons.size(); i++){
                    if(i != holder.getLayoutPosition()){
                        theCoupons.add(coupons.get(i));
                    }
                }
                coupons = new ArrayList<>();
                coupons.addAll(theCoupons);
                notifyDataSetChanged();
                updateButtonPrice();
            });

            // new_coupon is the one external icon passed to the constructor, so every holder
            // re-registers a listener on the same view. With 5 entries the size check passes and a
            // sixth is added; with 6 it fails. No entry is added while any entry's serial is still
            // null.
            new_coupon.setOnClickListener(v->{
                if(coupons.size() <= 5 && !hasEmptyET()) {
                    coupons.add(new TheCoupons(-1));
                    notifyDataSetChanged();
                }

            });


            couponET.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A check starts only when the text is exactly 18 characters long and the
                    // entry has not yet been validated. Shorter or longer text, or an already
                    // validated entry, does nothing.
                    if(s.length() == 18 && coupons.get(holder.getLayoutPosition()).getHas_been_validated() == 0){
                        if(!is_first_text_change) {
                            validateCoupon(s.toString(), holder.getLayoutPosition(), couponET);
                        }
                    }
                    is_first_text_change = false;
                }

                public void afterTextChanged(Editable s) {
                }

            });

        }
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        TheCoupons coupon = coupons.get(position);
        // After a reply this is either the masked summary built in validateCoupon or the raw code
        // as typed.
        holder.couponET.setText(coupon.getSerial_with_price());
        // Only the last row hides its divider.
        if(coupons.size()-1 == position){
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Accepted vouchers (is_usable 1) are locked against editing. Entries marked used (0), not
        // found (2) or never checked stay editable, so the user can correct them.
        if(coupon.getIs_usable() == 1){
            holder.couponET.setFocusable(false);
            holder.couponET.setClickable(false);
            holder.couponET.setEnabled(false);
        }else{
            holder.couponET.setFocusable(true);
            holder.couponET.setClickable(true);
            holder.couponET.setEnabled(true);
        }

    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    private void validateCoupon(String coupon, final int position, final EditText couponET){
        final GET get = new GET(activity, 0, R.style.spots_dialog, activity.getString(R.string.spots_check_coupon), true, true);
        // Runs with the server reply; position and couponET are the row values captured when the
        // check started.
        get.gListener = (response_code, response_body) -> {
            // Set before parsing, so it is set even when the reply fails to parse or has a status
            // other than 1.
            is_first_text_change = true;
            try{
                JSONObject theJSON = new JSONObject(response_body);
                // Only status 1 is handled. For any other status the entry is left unchanged and
                // the row is not refreshed.
                if(theJSON.getInt("status") == 1){
                    JSONObject vouchersByCode = theJSON.getJSONObject("data");
                    // "data" is an object keyed by code, and only its first key is read, because
                    // each request sends a single code.
                    String key = vouchersByCode.keys().next();
                    JSONObject data = theJSON.getJSONObject("data").getJSONObject(key);

                    if(data.getBoolean("exists")){
                        double value = data.getDouble("amount");
                        // A used code makes the entry unusable and resets its validated flag, so
                        // entering 18 characters again triggers a new check.
                        if(data.getInt("is_used") == 1){
                            coupons.get(position).setIs_usable(0);
                            Utils.showToast(activity, activity.getString(R.string.coupon_used));
                            coupons.get(position).setHas_been_validated(0);
                            coupons.get(position).setSerial_with_price(coupon);
                        }else{
                            // A code that is already usable among WebPayment.account_coupons is
                            // refused, so one voucher is not counted twice. The entry then keeps
                            // its earlier state.
                            if(!isContainedInAccountVouchers(coupon)){
                                String coupon_month = data.getString("month").concat("/").concat(data.getString("year"));
                                // For a code ending in ABCD, month M, year Y and amount 10, the
                                // text becomes "... ABCD", nine spaces, "M/Y", nine spaces, then
                                // "10" followed by the euro symbol that Currency returns.
                                final String coupon_show = "... ".concat(coupon.substring(coupon.length()-4, coupon.length())
                                        .concat("         ").concat(coupon_month).concat("         ").concat(data.getString("amount")
                                                .concat(Currency.getInstance("EUR").getSymbol())));
                                couponET.setText(coupon_show);
                                coupons.get(position).setIs_usable(1);
                                coupons.get(position).setHas_been_validated(1);
                                coupons.get(position).setSerial(coupon);
                                coupons.get(position).setSerial_with_price(coupon_show);
                                coupons.get(position).setValue(value);
                            }else{
                                Utils.showToast(activity, activity.getString(R.string.coupon_selected_in_account));
                            }
                            // The total is recomputed whether or not the code was accepted.
                            updateButtonPrice();
                        }
                        // The amount is stored in every branch where the code exists, including
                        // the used and duplicate ones. It counts toward the total only while
                        // is_usable is 1.
                        coupons.get(position).setValue(value);
                    }else{
                        // The value 2 marks a code the server did not find; onBindViewHolder
                        // leaves such rows editable.
                        coupons.get(position).setIs_usable(2);
                        Utils.showToast(activity, activity.getString(R.string.coupon_not_found));
                        coupons.get(position).setHas_been_validated(0);
                        coupons.get(position).setSerial_with_price(coupon);
                    }
                    // Rebinds only the checked row, which sets its text from serial_with_price.
                    // The guard above keeps that setText from starting another check.
                    notifyItemChanged(position);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        };
        // The typed code is appended as the vouchers query parameter.
        get.execute(MainActivity.MAIN_URL + "&c=b.vouchers&op=check&vouchers=" + coupon);
    }

    /**
     * Sums the values of entries with is_usable 1. For example, usable entries of 10 and 5 plus a
     * used one of 20 give 15, shown in brackets after the add_coupons label.
     */
    private void updateButtonPrice(){
        double price = 0.0;
        for(TheCoupons coupon: coupons){
            if(coupon.getIs_usable() == 1){
                price = price + coupon.getValue();
            }
        }
        add_coupon.setText(activity.getString(R.string.add_coupons).concat(" (").concat(Utils.getFormattedPrice(price, true)).concat(") "));
    }

    /**
     * Within this class, serial is set only when a code is accepted, so any entry not yet accepted
     * counts as empty here.
     */
    private boolean hasEmptyET(){
        for(TheCoupons coupon: coupons){
            if(coupon.getSerial() == null)
                return true;
        }
        return false;
    }

    /**
     * Matches the exact serial against the account vouchers held in WebPayment, counting only
     * those with is_usable 1.
     */
    private boolean isContainedInAccountVouchers(String coupon){
        for(TheCoupons account_coupon: WebPayment.account_coupons){
            if(account_coupon.getSerial().equals(coupon) && account_coupon.getIs_usable() == 1){
                return true;
            }
        }
        return false;
    }

}
