/*
 * Mutable record of one audio track. The constructor sets the id, display fields, file path, album
 * art, album and a position index. Setters cover title, artist, sort order, duration, genre and
 * folder. Sort order, duration, genre and folder have no getters here, so this class only writes
 * them.
 */
package com.zalsanex.musicplayer.x2player.model;

public class Track {
    long songId;
    String title;
    String artist;
    String path;
    String album;
    String albumArt;
    /**
     * Position index comes only from the constructor and is read back through getIndex; nothing
     * here changes it later.
     */
    int index;
    private String sortOrder;
    String genre;
    /**
     * Stays "1000" until setDuration replaces it.
     */
    private String duration = "1000";

    public void setFolder(String folder) {
        this.folder = folder;
    }

    String folder;

    public Track(long songId, String title, String artist, String path, String albumArt, int index, String album) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.albumArt = albumArt;
        this.index = index;
        this.album = album;
    }

    public int getIndex() {
        return index;
    }


    public String getAlbumArt() {
        return albumArt;
    }

    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }

    public void setSortOrder(String order) {
        sortOrder = order;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }
}
