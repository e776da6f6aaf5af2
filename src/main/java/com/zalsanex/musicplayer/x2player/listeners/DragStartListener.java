/*
 * Callback asking the listener to start dragging the given row holder.
 */
package com.zalsanex.musicplayer.x2player.listeners;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
