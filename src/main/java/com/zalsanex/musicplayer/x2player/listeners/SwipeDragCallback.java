package com.zalsanex.musicplayer.x2player.listeners;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Forwards ItemTouchHelper drags and swipes to an ItemTouchListener and fades items as they are
 * swiped.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener touchListener;

    public SwipeDragCallback(ItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids allow drag in all four directions and no swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // START and END follow the layout direction, so swipes work in right-to-left layouts too.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Items are only moved across rows of the same view type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        touchListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened whatever the listener returned.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder source, int fromPos) {
        // The second argument is the swipe direction from ItemTouchHelper; the position is read
        // from the holder.
        touchListener.onItemSwiped(source.getAdapterPosition(), source);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder source, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / source.itemView.getWidth();
            source.itemView.setAlpha(alpha);
            // The translation is set here because super is not called for swipes.
            source.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, source, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Called when the ViewHolder swiped or dragged by the ItemTouchHelper is changed.
     * <p/>
     * If you override this method, you should call super.
     *
     * @param source     The new ViewHolder that is being swiped or dragged. Might be null if
     *                   it is cleared.
     * @param actionState One of {@link ItemTouchHelper#ACTION_STATE_IDLE},
     *                   {@link ItemTouchHelper#ACTION_STATE_SWIPE} or {@link ItemTouchHelper#ACTION_STATE_DRAG}.
     * @see #clearView(RecyclerView, RecyclerView.ViewHolder)
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder source, int actionState) {
        // At idle the holder is null, which instanceof also guards against.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (source instanceof ItemStateListener) {
                ItemStateListener itemViewHolder = (ItemStateListener) source;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(source, actionState);
    }



    /**
     * Called by the ItemTouchHelper when the user interaction with an element is over and it
     * also completed its animation.
     * <p/>
     * This is a good place to clear all changes on the View that was done in
     * {@link Callback#onSelectedChanged(RecyclerView.ViewHolder, int)},
     * {@link Callback#onChildDraw(Canvas, RecyclerView, RecyclerView.ViewHolder, float, float, int, boolean)} or
     * {@link Callback#onChildDrawOver(Canvas, RecyclerView, RecyclerView.ViewHolder, float, float, int, boolean)}.
     *
     * @see #onSelectedChanged(RecyclerView.ViewHolder, int)
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder source) {
        super.clearView(recyclerView, source);
        // Undo the fade from onChildDraw so a recycled row is fully opaque.
        source.itemView.setAlpha(1);

        if (source instanceof ItemStateListener) {
            ItemStateListener itemViewHolder = (ItemStateListener) source;
            itemViewHolder.onItemCleared();
        }

    }


}
