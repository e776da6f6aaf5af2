/*
 * Row holders implement this; SwipeDragCallback calls it on pickup and release.
 */
package com.zalsanex.musicplayer.x2player.listeners;

public interface ItemStateListener {
    void onItemSelected();
    void onItemCleared();
}
