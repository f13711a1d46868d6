package gr.peldero.passenger.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.POJOS.TheCoupons;
import gr.peldero.passenger.R;
import gr.peldero.passenger.Utils;
import gr.peldero.passenger.WebPayment;

import java.util.ArrayList;

/**
 * Lists the account's coupons as checkboxes and keeps the submit button's label showing the sum of
 * the selected ones. The list sits in a static field, so every instance reads the list given to
 * the most recent constructor.
 */
public class AccountCouponsAdapter extends RecyclerView.Adapter<AccountCouponsAdapter.Holder>{
    private Activity activity;
    public static ArrayList<TheCoupons> coupons;
    private Button add_coupons;

    public AccountCouponsAdapter(Activity activity, ArrayList<TheCoupons> coupons, Button submit){
        this.activity = activity;
        AccountCouponsAdapter.coupons = coupons;
        this.add_coupons = submit;

        // Sets the button label from the coupons already marked usable, before any checkbox is
        // tapped.
        calcTotalPrice();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.checkbox_row, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TheCoupons coupons_obj = coupons.get(position);
        String serial = coupons_obj.getSerial();
        // The serial needs at least 4 characters or substring throws; "ABC12345" shows as "...
        // 2345".
        String last4digits = "... ".concat(serial.substring(serial.length() - 4, serial.length()));
        String text = last4digits.concat("     ").concat(coupons_obj.getExpire_date().concat("     ").concat(Utils.getFormattedPrice(coupons_obj.getValue(), true)));
        holder.checkBox.setText(text);

        // Check if the coupon is checked or not
        if (coupons_obj.getIs_usable() == 1)
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);

        // Check if the coupon should be hidden
        if (shouldHideCoupon(serial))
            holder.checkBox.setVisibility(View.GONE);
        else
            holder.checkBox.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public class Holder extends RecyclerView.ViewHolder{
        CheckBox checkBox;

        public Holder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);

            // The click flips the stored is_usable flag first, so the total and the rebound row
            // both read the new state.
            checkBox.setOnClickListener(view -> {
                // If the coupon is selected, set the usable variable to 1, else to 0
                if (checkBox.isChecked())
                    coupons.get(getLayoutPosition()).setIs_usable(1);
                else
                    coupons.get(getLayoutPosition()).setIs_usable(0);

                calcTotalPrice();
                notifyItemChanged(getLayoutPosition());
            });

        }

    }

    /**
     * Function to calculate the total price of all the selected coupons in order
     * to show it to the button
     */
    private void calcTotalPrice(){
        double total = 0;

        for (TheCoupons coupon : coupons){
            if (coupon.getIs_usable() == 1)
                total += coupon.getValue();
        }
        // Hidden coupons still count here when usable, since only getIs_usable is checked. The
        // label reads as the add_coupons string, then the total in brackets, then a space.
        add_coupons.setText(activity.getString(R.string.add_coupons).concat(" (").concat(Utils.getFormattedPrice(total, true)).concat(") "));
    }

    /**
     * Function to check if a coupon should be hidden
     * @param serial The serial code of the coupon
     * @return TRUE => If the coupon was already added manually and should be hidden | FALSE => Else
     */
    private boolean shouldHideCoupon(String serial){

        boolean hide_coupon = false;

        // WebPayment.manual_coupons must be non-null here. A coupon whose serial was already
        // entered manually is hidden so it is not listed twice.
        for (TheCoupons coupon : WebPayment.manual_coupons){
            if (coupon.getSerial().equals(serial)) {
                hide_coupon = true;
                break;
            }
        }

        return hide_coupon;
    }
}
