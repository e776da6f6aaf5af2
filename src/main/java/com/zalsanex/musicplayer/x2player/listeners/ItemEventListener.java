package com.zalsanex.musicplayer.x2player.listeners;

/**
 * Positions are adapter positions.
 */
public interface ItemEventListener {
    void onItemInserted(int position);
    void onItemRemoved(int position);
    void onItemChanged(int position);
}
