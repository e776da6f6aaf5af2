package com.zalsanex.musicplayer.x2player.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song of the device's media library. The parcel carries every field the constructor takes;
 * date added and year are kept on this instance only.
 */
public class Song implements Parcelable {
    long id;
    String title;
    String artist;
    String path;
    String duration;
    String albumArt;
    int index;
    String album;
    String dateAdded;
    String year;
    Bitmap bitmap;

    public Song(long id, String title, String artist, String path, String duration, String albumArt, int index, String album) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.albumArt = albumArt;
        this.index = index;
        this.album = album;
    }

    protected Song(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeString(albumArt);
        dest.writeInt(index);
        dest.writeString(album);
    }

    public long getId() {
        return id;
    }

    public long getSongId() {
        return id;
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

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    /**
     * The duration in milliseconds, as the media library gives it.
     */
    public String getDuration() {
        return duration;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    public String getAlbumArtUri() {
        return albumArt;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return index;
    }

    public String getSubtitle() {
        return artist;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
