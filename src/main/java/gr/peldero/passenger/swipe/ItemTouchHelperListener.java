/*
 * Receives a row that was swiped away, with its adapter position.
 */
package gr.peldero.passenger.swipe;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperListener {

    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position);

}
