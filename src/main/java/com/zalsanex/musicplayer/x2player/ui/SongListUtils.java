/*
 * Builds the app's song list from the MediaStore audio table, sorted by title. Preference flags
 * can drop short tracks, files whose path mentions ringtones, and repeated titles. Each kept song
 * then gets its title, album, artist and art replaced by any row saved for its id in a local
 * metadata-update database. Loading also sets currentIndex to the list position of the saved
 * playing song and stores the list size in PlayerState.librarySize. The other helpers show album
 * art through Picasso or Glide, or straight from a Song's bitmap. They also read tags or embedded
 * pictures from a MediaMetadataRetriever, with fallback values on failure.
 */
package com.zalsanex.musicplayer.x2player.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.MainActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.database.MetadataUpdateMediaDbHelper;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.ArrayList;

public class SongListUtils {


    /**
     * Created on the first applyMetadataUpdates call and shared by every later call, across all
     * contexts.
     */
    public static MetadataUpdateMediaDbHelper dbHelper;
    /**
     * loadSongs only ever sets this and never resets it, so it keeps its earlier value when the
     * saved song id is not found.
     */
    public static int currentIndex = -1;

    public static ArrayList<Song> loadSongs(Context context, SharedPreferences prefs)
    {
        ArrayList<Song> songs = new ArrayList<>();
        //Make a cursor to get info about music from MediaStore
        Cursor myCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null,
                MediaStore.Audio.Media.TITLE+" ASC");
        // A null cursor or empty result gives an empty list, and librarySize is then set to 0.
        if (myCursor != null && myCursor.moveToFirst()) {
            //get columns needed to pull data
            int idColumn = myCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColumn = myCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.TITLE);
            int artistColumn = myCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ARTIST);
            int pathColumn = myCursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
            int durationColumn = myCursor
                    .getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int dateAdded = myCursor.getColumnIndex(android.provider.MediaStore.Audio.Media
                    .DATE_ADDED);

            int yearAdded = myCursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);

            // Position the next kept song will take in the list. It advances only for songs that
            // are added, so it always equals the list index.
            int counter = 0;
            final boolean less60 = prefs.getBoolean("less_than_60", false);
            final boolean isRingtone = prefs.getBoolean("ringtone", false);
            final boolean removeDuplicate = prefs.getBoolean("duplicate", false);;
            boolean isDuplicate;
            int lessThan60Counter = 0, ringtoneCounter = 0, duplicateCounter = 0;
            long playingID=-1;
            // Id of the song saved as playing; -1 means none was saved.
            playingID = prefs.getLong("a_id", -1);

            //add songs to list
            do {
                long thisId = myCursor.getLong(idColumn);
                String thisTitle = myCursor.getString(titleColumn);

                String thisArtist = myCursor.getString(artistColumn);

                String thisPath = myCursor.getString(pathColumn);

                String duration = myCursor.getString(durationColumn);

                String dateAddedcol = myCursor.getString(dateAdded);

                String yearAdd = myCursor.getString(yearAdded);

                // a failure in any of the filters below keeps the song in the list
                try
                {
                    //remove less than 60 sec
                    if (less60 && ((Long.parseLong(duration) / 1000) < 60))
                    {
                        // Duration is in milliseconds and is cut by integer division: 59999 ms
                        // gives 59 and is dropped, 60000 ms gives 60 and is kept. The parse runs
                        // only with this filter on; then a missing or non-numeric duration throws,
                        // and the ringtone and duplicate checks are skipped for that song.
                        lessThan60Counter++;
                        Log.d("SongListUtils", "getSongList: song duration <60 found");
                        continue;
                    }

                    //remove ringtones
                    if (isRingtone && thisPath.toLowerCase().contains("ringtone"))
                    {
                        ringtoneCounter++;
                        Log.d("SongListUtils", "getSongList: Ringtone found");
                        continue;
                    }

                    // remove duplicates

                    // check for duplicate
                    isDuplicate = false;
                    // Titles are compared with songs already kept, so the first one in title order
                    // survives. Earlier songs already carry their overridden titles, while the
                    // current song still has its raw MediaStore title. The scan is linear, so a
                    // full load is quadratic in the number of songs.
                    if (removeDuplicate)
                    {
                        for (int i = 0; i < songs.size(); i++)
                        {
                            Song song = songs.get(i);
                            if (song.getTitle().equals(thisTitle))
                            {
                                isDuplicate = true;
                                break;
                            }
                        }

                        if (isDuplicate)
                        {
                            Log.d("SongListUtils", "getSongList: Duplicate song found");
                            duplicateCounter++;
                            continue;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }


                // The album and album id column indexes are looked up again on every row rather
                // than once before the loop.
                String thisAlbum = myCursor.getString(myCursor.getColumnIndex(MediaStore.Audio
                        .AudioColumns.ALBUM));
                long albumID = myCursor.getLong(myCursor.getColumnIndex(MediaStore.Audio
                        .AudioColumns.ALBUM_ID));

                final Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);

                Song song = new Song(thisId, thisTitle, thisArtist,
                        thisPath, duration, albumArtUri.toString(), counter, thisAlbum);
                song.setDateAdded(dateAddedcol);

                if (yearAdd!=null)
                    song.setYear(yearAdd);

                // Runs after the Song is fully built so that a stored row can overwrite its
                // fields. It costs one database query per kept song.
                applyMetadataUpdates(song, context);

                songs.add(song);

                // thisId is the raw MediaStore id, and counter is the index this song was just
                // given.
                if (playingID!=-1 && thisId==playingID)
                {
                    currentIndex = counter;
                }

                counter++;

            } while (myCursor.moveToNext());
        }
        if(myCursor!=null){
            myCursor.close();
        }
        PlayerState.librarySize = songs.size();
        return songs;
    }

    /**
     * Queries matadata_update_media for rows whose song_id equals the song's id, and each row
     * found overwrites the title, album, artist and album art. If several rows match, the last one
     * read wins. Any exception during the query is logged, and the song keeps whatever fields were
     * already set.
     */
    public static void applyMetadataUpdates(Song song, Context context)
    {
        if (dbHelper ==null)
            dbHelper = new MetadataUpdateMediaDbHelper(context);
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        String [] projection = new String[] {"title"
                , "album"
                , "artist"
                , "song_id"
                ,"album_art"};


        String selection = "song_id = ?";
        // The id is bound as a string argument to the ? placeholder rather than joined into the
        // SQL text.
        String[] selectionArgs = {String.valueOf(song.getId())};

        try
        {
            Cursor c = db.query(
                    "matadata_update_media",  // The table to query
                    projection,            // The columns to return
                    selection,            // The columns for the WHERE clause
                    selectionArgs,        // The values for the WHERE clause
                    null,                 // don't group the rows
                    null,                 // don't filter by row groups
                    null                 // The sort order
            );

            if (c!=null && c.getCount()>0)
            {
                c.moveToFirst();
                do
                {
                    //Get the index of each column
                    int title = c.getColumnIndex("title");
                    int album = c.getColumnIndex("album");
                    int artist= c.getColumnIndex("artist");
                    int artwork = c.getColumnIndex("album_art");

                    String t = c.getString(title);
                    String a = c.getString(album);
                    String ar = c.getString(artist);
                    String aa = c.getString(artwork);


                    // All four setters run even when a stored column is null, so a null in the row
                    // replaces the song's value with null.
                    song.setTitle(t);
                    song.setAlbum(a);
                    song.setArtist(ar);
                    song.setAlbumArt(aa);

                    Log.d("SongListUtils", "existInMatadataUpdateTable: "+t+" "+a+" "+ar);
                }
                while(c.moveToNext());
            }

            if (c!=null)
                c.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * With no bitmap on the Song, Picasso loads the album-art URI string asynchronously and shows
     * the vector track icon until the load finishes. Otherwise the bitmap is set at once.
     */
    public static void showAlbumArt(final Context context , Song audio, final ImageView albumArt)
    {
        if (audio.getBitmap()==null)
        {

            Picasso.with(context)
                    .load(audio.getAlbumArt())
                    .placeholder(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_track_, null))
                    .into(albumArt);
        }
        else
        {
            albumArt.setImageBitmap(audio.getBitmap());
        }
    }

    public static void showAlbumArtFallback(final Context context , Song audio, final ImageView albumArt)
    {
        if (audio.getBitmap()==null)
        {

            // Differs from showAlbumArt only in the resource passed to placeholder.
            Picasso.with(context)
                    .load(audio.getAlbumArt())
                    .placeholder(R.mipmap.ic_launcher)
                    .into(albumArt);
        }
        else
        {
            albumArt.setImageBitmap(audio.getBitmap());
        }
    }

    public static void showAlbumArtGlide(final Context context , Song audio, final ImageView albumArt)
    {
        if (audio.getBitmap()==null)
        {
            // Both the disk and memory caches are skipped, so every call reloads the art from its
            // source rather than reusing a cached copy of the same URI.
            Glide.with(context).load(audio.getAlbumArt()).placeholder(VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_track_, null))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(albumArt);
        }
        else
        {
            // ColorStateList uses the first entry whose states match. An enabled view therefore
            // gets the transparent tint, which SRC_ATOP lays over the art without hiding it, and a
            // disabled one gets red.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
                    new int[] {-android.R.attr.state_checked}, // unchecked
                    new int[] { android.R.attr.state_pressed}  // pressed
            };

            // Colors pair with the states above by position.
            int[] colors = new int[] {
                    Color.TRANSPARENT,
                    Color.RED,
                    Color.GREEN,
                    Color.BLUE
            };

            // Image tint lists need API 21; on older devices the bitmap is shown untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                albumArt.setImageTintList(new ColorStateList(states, colors));
                albumArt.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
            }

            albumArt.setImageBitmap(audio.getBitmap());
        }
    }

    /**
     * Returns what the retriever gives, which can be null when the tag is absent. Only when
     * extraction throws do the four known tags get defaults; a failed duration gives "0", and any
     * other tag gives an empty string.
     */
    public static String extractTag(MediaMetadataRetriever mmr, int tag) {
        String tagValue ="";
        try {
            tagValue=mmr.extractMetadata(tag);
        } catch (Exception e) {
            e.printStackTrace();
            switch (tag){

                case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                    tagValue="Unknown Album";
                    break;
                case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                    tagValue="Unknown Artist";
                    break;
                case MediaMetadataRetriever.METADATA_KEY_TITLE:
                    tagValue="Unknown Title";
                    break;
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    tagValue="0";
                    break;
            }

        }

        return tagValue;
    }

    /**
     * With no embedded picture, data is null, so reading its length throws and the launcher icon
     * is decoded instead. Bytes that do not form an image make decodeByteArray return null without
     * throwing, so null can still be returned.
     */
    public static Bitmap decodeEmbeddedPicture(MainActivity context , MediaMetadataRetriever mmr) {
        Bitmap b;
        try {
            byte[] data = mmr.getEmbeddedPicture();
            b=BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            b= BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        }

        return b;

    }

}
