/*
 * Stand-in for the device's media library (MediaStore, authority "media"), which is part of the
 * Android host and absent under Robolectric. A small SQLite database answers the audio URIs the
 * app uses: media (with selections), albums, artists, genres and their members, playlists and
 * their members, and album art. Songs go in through ContentResolver.insert on the media URI, as
 * the device's scanner would put them; an inserted "genre" value files the song under that genre.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, GENRE_MEMBERS = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, PLAYLIST_MEMBERS = 9, ALBUM_ART = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper has no file name, so this library lives in memory and starts empty each time
        // the provider is created, where the device's MediaStore keeps its rows on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                        + " artist_id INTEGER, album TEXT, album_id INTEGER, _data TEXT, duration INTEGER,"
                        + " date_added INTEGER, year INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT DEFAULT 'audio/mpeg')");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genre_map (audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, album_key,"
                        + " (SELECT _data FROM album_art WHERE album_art.album_id = a.album_id) AS album_art,"
                        + " count(*) AS numsongs FROM (SELECT *, lower(album) AS album_key FROM audio) a GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key,"
                        + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genre_id FROM audio"
                        + " JOIN genre_map ON audio._id = genre_map.audio_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, audio_id, playlist_id, play_order,"
                        + " title, artist, artist_id, album, album_id, _data, duration, date_added, year, is_music, mime_type"
                        + " FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = selection;
        String[] args = selectionArgs;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case MEDIA_ID:
                table = "audio";
                where = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                where = and(selection, "genre_id = " + parentId(uri));
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case PLAYLIST_ID:
                table = "playlists";
                where = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members";
                where = and(selection, "playlist_id = " + parentId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case MEDIA: {
                String genre = row.getAsString("genre");
                row.remove("genre");
                String albumArt = row.getAsString("album_art");
                row.remove("album_art");
                row.put("album_id", keyOf(db, "album", row.getAsString("album")));
                row.put("artist_id", keyOf(db, "artist", row.getAsString("artist")));
                if (!row.containsKey("date_added")) {
                    row.put("date_added", System.currentTimeMillis() / 1000);
                }
                long id = db.insert("audio", null, row);
                if (albumArt != null) {
                    ContentValues art = new ContentValues();
                    art.put("album_id", row.getAsLong("album_id"));
                    art.put("_data", albumArt);
                    db.insertWithOnConflict("album_art", null, art, SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (genre != null) {
                    ContentValues name = new ContentValues();
                    name.put("name", genre);
                    db.insertWithOnConflict("genres", null, name, SQLiteDatabase.CONFLICT_IGNORE);
                    ContentValues member = new ContentValues();
                    member.put("audio_id", id);
                    member.put("genre_id", keyOfGenre(db, genre));
                    db.insert("genre_map", null, member);
                }
                return changed(ContentUris.withAppendedId(uri, id));
            }
            case PLAYLISTS:
                if (!row.containsKey("date_added")) {
                    row.put("date_added", System.currentTimeMillis() / 1000);
                }
                return changed(ContentUris.withAppendedId(uri, db.insert("playlists", null, row)));
            case PLAYLIST_MEMBERS:
                row.put("playlist_id", parentId(uri));
                return changed(ContentUris.withAppendedId(uri, db.insert("playlist_map", null, row)));
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        // Only the media, playlists and playlist-members URIs can delete here; the device's
        // MediaStore also deletes a single song or playlist through its id URI.
        switch (MATCHER.match(uri)) {
            case MEDIA:
                count = db.delete("audio", selection, selectionArgs);
                db.delete("playlist_map", "audio_id NOT IN (SELECT _id FROM audio)", null);
                db.delete("genre_map", "audio_id NOT IN (SELECT _id FROM audio)", null);
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                db.delete("playlist_map", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_map", and(selection, "playlist_id = " + parentId(uri)), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws, so renaming a playlist or moving a playlist member fails here, both
        // of which the device's MediaStore allows.
        throw new UnsupportedOperationException("Update not supported on " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, where the device's MediaStore names directory and
        // item types for its audio URIs.
        return null;
    }

    /**
     * The art file stored for an album, as the device's album-art URI serves it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor cursor = helper.getReadableDatabase().query("album_art", new String[]{"_data"}, "album_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    private Uri changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    private static long parentId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    // Songs of one album (or artist) share the id of the first song that named it.
    private static long keyOf(SQLiteDatabase db, String column, String name) {
        Cursor cursor = db.query("audio", new String[]{column + "_id"}, column + " IS ?", new String[]{name}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        Cursor max = db.rawQuery("SELECT ifnull(max(" + column + "_id), 0) + 1 FROM audio", null);
        try {
            max.moveToFirst();
            return max.getLong(0);
        } finally {
            max.close();
        }
    }

    private static long keyOfGenre(SQLiteDatabase db, String genre) {
        Cursor cursor = db.query("genres", new String[]{"_id"}, "name = ?", new String[]{genre}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
