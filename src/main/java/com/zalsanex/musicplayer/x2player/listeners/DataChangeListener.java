/*
 * Single callback telling a listener that shown data has changed.
 */
package com.zalsanex.musicplayer.x2player.listeners;

public interface DataChangeListener {
   void onDataChanged();
}
