/*
 * Callbacks for a list row being clicked, applied or deleted, by position.
 */
package com.zalsanex.musicplayer.x2player.listeners;

public interface ItemEventListener {
    void onItemClick(int position);
    void onApplyClick(int position);
    void onItemDeleted(int position);
}
