/*
 * A dialog that lists discount labels and reports the chosen row back to its host. newInstance
 * packs the passenger index and labels into the arguments, and onCreateView reads them and wires a
 * DiscountsAdapter whose callback is this fragment. onDiscountCategorySelected forwards the
 * passenger index and row position to the host activity, then closes the dialog.
 */
package gr.peldero.passenger.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Adapters.DiscountsAdapter;
import gr.peldero.passenger.R;

import java.util.ArrayList;

/**
 * Lists the discount categories for one passenger; the chosen index (an index of Names.discounts)
 * goes to the host activity through IDiscountCategory.
 */
public class DiscountsFragment extends DialogFragment implements DiscountsAdapter.ISelectDiscountCategory {

    private static final String ARG_PASSENGER_INDEX = "passenger_index";
    private static final String ARG_DISCOUNT_LABELS = "discount_labels";

    private IDiscountCategory iDiscountCategory;
    private int passengerIndex;

    public static DiscountsFragment newInstance(int passengerIndex, ArrayList<String> discountLabels) {
        Bundle args = new Bundle();
        args.putInt(ARG_PASSENGER_INDEX, passengerIndex);
        args.putStringArrayList(ARG_DISCOUNT_LABELS, discountLabels);
        DiscountsFragment fragment = new DiscountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement IDiscountCategory; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        iDiscountCategory = (IDiscountCategory) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discounts, container, false);

        // Kept in a field because the selection callback arrives later and must know which
        // passenger the choice is for.
        passengerIndex = getArguments().getInt(ARG_PASSENGER_INDEX);
        ArrayList<String> discountLabels = getArguments().getStringArrayList(ARG_DISCOUNT_LABELS);

        RecyclerView discountsList = view.findViewById(R.id.discountsList);
        discountsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reports row positions, which are indexes into discountLabels. The host reads
        // them as discount indexes, so the labels must follow that order.
        discountsList.setAdapter(new DiscountsAdapter(discountLabels, this));

        return view;
    }

    @Override
    public void onDiscountCategorySelected(int position) {
        // The host is told first, then the dialog closes.
        iDiscountCategory.setDiscountCategoryIndex(passengerIndex, position);
        dismiss();
    }

    /**
     * index is the passenger the dialog was opened for; discountIndex is the tapped row.
     */
    public interface IDiscountCategory {
        void setDiscountCategoryIndex(int index, int discountIndex);
    }
}
