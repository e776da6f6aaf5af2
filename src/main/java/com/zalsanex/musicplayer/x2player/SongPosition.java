package com.zalsanex.musicplayer.x2player;

import com.zalsanex.musicplayer.x2player.model.Song;

/**
 * Pairs a song with an integer position; both are fixed at construction and read-only.
 */
public class SongPosition {
    private Song song;
    private int position;
    private int extra;
    public SongPosition(Song song, int position) {
        this.song = song;
        this.position = position;
        this.extra = extra;
    }

    public Song getSong() {
        return song;
    }

    public int getPosition() {
        return position;
    }
}
