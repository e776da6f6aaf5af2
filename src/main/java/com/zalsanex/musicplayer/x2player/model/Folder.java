package com.zalsanex.musicplayer.x2player.model;

/**
 * One playlist row: its id (-1 for the built-in lists), name, art and song count.
 */
public class Folder {
    long id;
    String name;
    String albumArt;
    String songCount;

    public Folder(long id, String name, String albumArt, String songCount) {
        this.id = id;
        this.name = name;
        this.albumArt = albumArt;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getSongCount() {
        return songCount;
    }
}
