package com.zalsanex.musicplayer.x2player.listeners;

import android.view.View;

import com.zalsanex.musicplayer.x2player.model.Track;

/**
 * Callbacks for actions on a single track in a list.
 */
public interface SongListener {
    void onItemClicked(View view, Track track);

    void onItemPlayed(Track track);

    void onItemAdded(Track track);

    void onItemRemoved(Track track);
}
