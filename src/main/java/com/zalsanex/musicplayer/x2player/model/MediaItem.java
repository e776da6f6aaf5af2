/*
 * Plain holder of an id, title, artist and a track count kept as a string; albumArt has a getter,
 * but nothing in this class assigns it, so it stays null.
 */
package com.zalsanex.musicplayer.x2player.model;

public class MediaItem {
    long id;
    String title;
    String artist;
    String trackCount;
    String albumArt;

    public String getAlbumArt() {
        return albumArt;
    }

    public MediaItem(long id, String title, String artist, String trackCount) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.trackCount = trackCount;
    }

    public String getArtist() {
        return artist;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
