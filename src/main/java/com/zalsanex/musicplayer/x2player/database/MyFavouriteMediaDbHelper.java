/*
 * Opens MyFavouriteMedia.db at schema version 1, with one table, my_favourite_media, holding the
 * favourite songs keyed by song_id. Any version change, up or down, drops that table and recreates
 * it empty.
 */
package com.zalsanex.musicplayer.x2player.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyFavouriteMediaDbHelper extends SQLiteOpenHelper {

    public MyFavouriteMediaDbHelper(Context context) {
        super(context, "MyFavouriteMedia.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // song_id is the primary key, so a song can be stored only once, and a plain insert of a
        // duplicate fails.
        sqLiteDatabase.execSQL("CREATE TABLE my_favourite_media (_id INTEGER ,song_id LONG PRIMARY KEY,title TEXT,artist TEXT,path TEXT,duration TEXT,album_art TEXT,ind INTEGER,album TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS my_favourite_media");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
