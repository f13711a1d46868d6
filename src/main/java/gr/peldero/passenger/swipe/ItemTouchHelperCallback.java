/*
 * Lets the user swipe list rows left to dismiss them, with drag-to-reorder turned off and the
 * first row kept fixed. The drawing and selection callbacks do not move the whole row. Each one
 * hands the row's inner card view, from getCv2, to the default UI helper, so only that card
 * slides. A finished swipe goes to the listener given at construction, which decides what
 * dismissal means.
 */
package gr.peldero.passenger.swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import gr.peldero.passenger.Names;

public class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    private ItemTouchHelperListener itemTouchHelperListener;

    public ItemTouchHelperCallback(ItemTouchHelperListener itemTouchHelperListener) {
        // No drag directions; LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        this.itemTouchHelperListener = itemTouchHelperListener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The row at adapter position 0 gets no movement flags, so it can never be swiped; every
        // other row uses the LEFT swipe set in the constructor.
        if (viewHolder.getAdapterPosition() == 0)
            return 0;
        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when the gesture ends, so only a real selection
        // reaches the card view.
        if (viewHolder != null) {
            // Every callback casts to PassengerNViewHolder, so any row that can be swiped must use
            // that holder type.
            CardView cardView = ((Names.NamesAdapter.PassengerNViewHolder) viewHolder).getCv2();
            getDefaultUIUtil().onSelected(cardView);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        CardView cardView = ((Names.NamesAdapter.PassengerNViewHolder)viewHolder).getCv2();
        getDefaultUIUtil().onDrawOver(c, recyclerView, cardView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        CardView cardView = ((Names.NamesAdapter.PassengerNViewHolder)viewHolder).getCv2();
        getDefaultUIUtil().clearView(cardView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        CardView cardView = ((Names.NamesAdapter.PassengerNViewHolder)viewHolder).getCv2();
        getDefaultUIUtil().onDraw(c, recyclerView, cardView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is read when the swipe completes and is passed with the holder;
        // this class does not change the adapter itself.
        itemTouchHelperListener.onItemDismiss(viewHolder, viewHolder.getAdapterPosition());
    }
}
