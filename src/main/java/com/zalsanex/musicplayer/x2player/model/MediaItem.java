package com.zalsanex.musicplayer.x2player.model;

/**
 * Nothing in this class assigns albumArt, so getAlbumArt returns null unless code in the same
 * package sets the field.
 */
public class MediaItem {
    long album;
    String title;
    String artist;
    String path;
    String albumArt;

    public String getAlbumArt() {
        return albumArt;
    }

    public MediaItem(long album, String title, String artist, String path) {
        this.album = album;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    public String getArtist() {
        return artist;
    }

    public long getSongId() {
        return album;
    }

    public String getTitle() {
        return title;
    }
}
