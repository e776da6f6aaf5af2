/*
 * Pairs a song with an integer position; both are set at construction and have no setters.
 */
package com.zalsanex.musicplayer.x2player;

import com.zalsanex.musicplayer.x2player.model.Song;

public class SongPosition {
    private Song song;
    private int position;
    public SongPosition(Song song, int position) {
        this.song = song;
        this.position = position;
    }

    public Song getSong() {
        return song;
    }

    public int getPosition() {
        return position;
    }
}
