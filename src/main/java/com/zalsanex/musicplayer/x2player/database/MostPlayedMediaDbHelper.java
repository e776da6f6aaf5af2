/*
 * Opens MostPlayedMedia.db at schema version 1 with one table, most_played_media, holding a
 * per-song play_count and display fields. Any version change, up or down, drops and recreates that
 * table, which discards the stored counts.
 */
package com.zalsanex.musicplayer.x2player.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MostPlayedMediaDbHelper extends SQLiteOpenHelper {
    public MostPlayedMediaDbHelper(Context context) {
        super(context, "MostPlayedMedia.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when left out, and nothing stops the
        // same song_id from appearing in several rows.
        sqLiteDatabase.execSQL("CREATE TABLE most_played_media (_id INTEGER PRIMARY KEY,song_id LONG,play_count INTEGER,title TEXT,artist TEXT,path TEXT,duration TEXT,album_art TEXT,ind INTEGER,album TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS most_played_media");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
