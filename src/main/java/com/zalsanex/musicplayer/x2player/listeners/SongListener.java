package com.zalsanex.musicplayer.x2player.listeners;

import android.view.View;

import com.zalsanex.musicplayer.x2player.model.Track;

/**
 * Callbacks for taps on a search result: a song row, its more button, an album or an artist row.
 */
public interface SongListener {
    void onMoreClick(View view, Track track);

    void onAlbumClick(Track track);

    void onArtistClick(Track track);

    void onSongClick(Track track);
}
