/*
 * Shows a list of discount label strings in a RecyclerView, one text row each, and reports a tap
 * on a row's text to the caller through the ISelectDiscountCategory callback, passing that row's
 * position. The list and the callback both come from the constructor and are read at bind time, so
 * the rows reflect the caller's list as it is when each row is bound.
 */
package gr.peldero.passenger.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.R;

import java.util.ArrayList;

public class DiscountsAdapter extends RecyclerView.Adapter<DiscountsAdapter.ViewHolder> {

    private ArrayList<String> discounts;
    private ISelectDiscountCategory iSelectDiscountCategory;


    /**
     * The list is held by reference, not copied, so the caller's later changes to it are what
     * getItemCount and onBindViewHolder read.
     */
    public DiscountsAdapter(ArrayList<String> discounts, ISelectDiscountCategory iSelectDiscountCategory) {
        this.discounts = discounts;
        this.iSelectDiscountCategory = iSelectDiscountCategory;
    }

    @NonNull
    @Override
    public DiscountsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_discounts_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiscountsAdapter.ViewHolder holder, final int position) {
        final String discount = discounts.get(position);
        holder.discountRowText.setText(discount);
        // The lambda captures the position the row was bound with rather than looking it up at tap
        // time, so the reported index matches the list only while rows are rebound after any
        // change to it.
        holder.discountRowText.setOnClickListener(discountTV-> iSelectDiscountCategory.onDiscountCategorySelected(position));
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView discountRowText;

        public ViewHolder(View itemView) {
            super(itemView);
            discountRowText = itemView.findViewById(R.id.discount_row_text);
        }
    }

    /**
     * The caller implements this to learn which discount was tapped; the int is the adapter
     * position, which is also the index in the caller's list.
     */
    public interface ISelectDiscountCategory{
        void onDiscountCategorySelected(int position);
    }
}
