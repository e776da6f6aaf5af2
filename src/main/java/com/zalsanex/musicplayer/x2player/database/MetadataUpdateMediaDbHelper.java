/*
 * Opens MetadataUpdateMedia.db at schema version 1, holding one table, matadata_update_media,
 * keyed by song_id. Any schema version change, up or down, drops that table and recreates it
 * empty.
 */
package com.zalsanex.musicplayer.x2player.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MetadataUpdateMediaDbHelper extends SQLiteOpenHelper {

    public MetadataUpdateMediaDbHelper(Context context) {
        super(context, "MetadataUpdateMedia.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // song_id is the primary key, so a plain insert of a song already stored fails, while _id
        // carries no uniqueness rule.
        sqLiteDatabase.execSQL("CREATE TABLE matadata_update_media (_id INTEGER ,song_id LONG PRIMARY KEY ,title TEXT,artist TEXT,path TEXT,album_art TEXT,album TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS matadata_update_media");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path, so the stored rows are lost.
        onUpgrade(db, oldVersion, newVersion);
    }
}
