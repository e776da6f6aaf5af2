package com.zalsanex.musicplayer.x2player.listeners;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchListener {

    /**
     * SwipeDragCallback ignores the returned value.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position, RecyclerView.ViewHolder holder);  // done only for swipe along layout horizontal direction

}
