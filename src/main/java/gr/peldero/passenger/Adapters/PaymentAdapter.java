/*
 * Shows four fixed payment-method tiles and records which ones are selected in a static boolean
 * array indexed by position. Tiles 0 to 2 exclude one another, while tile 3 can be selected
 * alongside any of them. Tapping a selected tile deselects it. Each tap refreshes all tiles, and
 * binding picks each tile's image by position and highlights the selected ones.
 */
package gr.peldero.passenger.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.R;
import gr.peldero.passenger.SquareLayout;

import java.util.Locale;

public class PaymentAdapter extends RecyclerView.Adapter <PaymentAdapter.Holder> {

    private Activity activity;
    /**
     * Index i holds the selection state of tile i, so the array length must match getItemCount.
     * Because it is static, the selection outlives any one adapter and can be read from other
     * classes.
     */
    public static boolean[] checkedOptions = {false, false, false, false};

    public PaymentAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.payment_row, parent, false));
    }

    public class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;
        SquareLayout constraint;

        public Holder(final View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.payment_image);
            constraint = itemView.findViewById(R.id.constraint);

            itemView.setOnClickListener(v->{


                // Example: with tiles 0 and 3 selected, tapping tile 1 clears tiles 0 to 2 and
                // then sets 1, giving {false, true, false, true}. Tapping tile 3 leaves tiles 0 to
                // 2 untouched, and tapping an already selected tile only clears that tile.
                if(checkedOptions[getLayoutPosition()]){
                    checkedOptions[getLayoutPosition()] = false;
                } else {
                    if(getLayoutPosition() != 3){
                        for(int i=0; i<3; i++) {
                            checkedOptions[i] = false;
                        }
                    }
                    checkedOptions[getLayoutPosition()] = true;
                }

                // A whole-list refresh is needed because one tap can change up to three tiles.
                notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {

        if(position == 0){
            h.imageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.alpha_hor));
        }else if(position == 1){
            h.imageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.masterpass_hor));
        }else if(position == 2){
            h.imageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.paypal_hor));
        }else if(position == 3){
            // Tile 3 uses the Greek image when the default locale language is "el" and the English
            // image for any other language.
            if (Locale.getDefault().getLanguage().equals("el")) {
                h.imageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.coupons_hor_el));
            } else {
                h.imageView.setBackground(ContextCompat.getDrawable(activity, R.drawable.coupons_hor_en));
            }
        }

        // Selected tiles get the light_blue background; all others are made transparent, which
        // resets reused views.
        if(checkedOptions[position]) {
            h.constraint.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue));
        }else{
            h.constraint.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    public int getItemCount() {
        // The fixed count of four has to stay in step with the checkedOptions length and the
        // position branches in onBindViewHolder.
        return 4;
    }

}
