package com.zalsanex.musicplayer.x2player.model;

/**
 * One album row of the media library; the song count is kept as the text the library gives.
 */
public class AlbumItem {
    long id;
    String albumName;
    String artistName;
    String albumArt;
    String count;

    public AlbumItem(long id, String albumName, String artistName, String albumArt, String count) {
        this.id = id;
        this.albumName = albumName;
        this.artistName = artistName;
        this.albumArt = albumArt;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }
}
