package com.dormetor.app.adapters;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows can be dragged vertically. The start and end indexes are reported once, after the drop.
 */
public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

    /**
     * The callback which will be called on on drag or stop drag
     */
    private ActionCompletionContract contract;

    /**
     * Flag to get if the view is on draging status
     */
    private boolean mStart;

    /**
     * The original position before starting drag the view
     */
    private int originalPosition;

    /**
     * The new position after drag completed
     */
    private int newPosition;

    /**
     * The moved view for scaling view helper
     */
    private View movedView;

    public SwipeAndDragHelper(ActionCompletionContract contract) {
        this.contract = contract;
    }

    /**
     * Scales the moved view
     * @param scale The scale factor
     */
    private void scaleView(float scale) {
        movedView.setScaleX(scale);
        movedView.setScaleY(scale);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // movedView is assigned here. onSelectedChanged relies on this having run for the dragged
        // holder.
        movedView = viewHolder.itemView;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Only the first onMove of a drag records the start index. Later moves arrive one step at
        // a time.
        if(!mStart){
            originalPosition = viewHolder.getAdapterPosition();
        }

        mStart = true;
        int fromPosition = viewHolder.getAdapterPosition();
        newPosition = target.getAdapterPosition();

        // Called for every step of the drag. The adapter must move the item each time so that
        // adapter positions stay in step. Returning true accepts the move.
        contract.onViewMoved(fromPosition, newPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        contract.onViewSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts only when startDrag is called explicitly.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is off, so user swipes never reach onSwiped even though swipe flags are set.
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        switch (actionState) {
            case ItemTouchHelper.ACTION_STATE_DRAG:
                scaleView(0.9f);
                movedView.setAlpha(0.5f);
                break;
            // In the idle state the viewHolder argument is null, so the stored movedView is used
            // instead.
            case ItemTouchHelper.ACTION_STATE_IDLE:
                scaleView(1f);
                movedView.setAlpha(1.0f);
                // Fires only if at least one move happened, so picking an item up and dropping it
                // in place reports nothing.
                if(mStart){
                    mStart = false;
                    contract.onIndexChanged(movedView,originalPosition, newPosition);
                }
                break;
        }
    }

    public interface ActionCompletionContract{

        /**
         * Callback for when the dragged view moves over another position, called from onMove
         * @param fromPosition the current view position
         * @param toPosition the target view position
         */
        public void onViewMoved(int fromPosition, int toPosition);

        /**
         * The callback which will be called when view stop drag = onSelectedChanged, then new and start
         * indexes are passed to onIndexChanged
         * @param view the moved view
         * @param viewPosition the view position before start draging
         * @param targetPosition the view stoped draging in position
         */
        public void onIndexChanged(View view, int viewPosition, int targetPosition);
        public void onViewSwiped(int position);
    }
}
