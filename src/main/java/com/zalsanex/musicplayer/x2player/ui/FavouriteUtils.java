package com.zalsanex.musicplayer.x2player.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.model.Song;

public class FavouriteUtils {
    /**
     * Returns true when at least one row in my_favourite_media has this song_id.
     */
    public static boolean isFavourite(Context context, long currentId) {
        MyFavouriteMediaDbHelper dbHelper = new MyFavouriteMediaDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"_id", "song_id"};
        Cursor cursor = db.query(
                "my_favourite_media",  // The table to query
                columns,            // The columns to return
                "song_id = ?",                             // The columns for the WHERE clause
                new String[]{String.valueOf(currentId)},                          // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                null                                 // The sort order
        );
        int count = cursor.getCount();
        cursor.close();
        dbHelper.close();
        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns 1 when a row was inserted, -1 when the insert failed, and 0 when a row with the
     * looked-up id already exists. PlayerState.playlistQueue must hold an entry at
     * currentPosition, or get throws.
     */
    public static int addFavouriteIfAbsent(Context context, Song song, MyFavouriteMediaDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"_id", "song_id"};
        Cursor cursor = db.query(
                "my_favourite_media",  // The table to query
                columns,            // The columns to return
                "song_id = ?",                             // The columns for the WHERE clause
                new String[]{String.valueOf(PlayerState.playlistQueue.get(PlayerState.currentPosition).getSongId())},                          // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                null                                 // The sort order
        );
        int count = cursor.getCount();
        cursor.close();
        if (count == 0)
            return insertFavourite(song, dbHelper);
        return 0;
    }

    /**
     * Returns 1 only when insert gives a row id. It returns -1 when insert reports -1 or throws,
     * and the exception is logged, not rethrown.
     */
    private static int insertFavourite(Song song, MyFavouriteMediaDbHelper dbHelper) {
        int success = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values;
            values = new ContentValues();
            values.put("song_id", song.getSongId());
            values.put("title", song.getTitle());
            values.put("artist", song.getArtist());
            values.put("path", song.getPath());
            values.put("duration", song.getDuration());
            values.put("album_art", song.getAlbumArt());
            values.put("ind", song.getIndex());
            values.put("album", song.getAlbum());
            long newRowId = db.insert("my_favourite_media", null, values);
            if (newRowId != -1) {
                success = 1;
            }
        } catch (Exception e) {
            Log.d("FavListUtils", e.getMessage());
        }
        return success;
    }
}
